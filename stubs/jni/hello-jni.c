/*
 * Stand-in for the app's missing native library "hello-jni" (com.quaderen.util.Jni).
 * It holds only the natives that the code calls (j1, j3, j4, j5) and returns each argument
 * unchanged: it decodes nothing and puts no plain text in place of the scrambled literals.
 */
#include <jni.h>

static jstring same(JNIEnv *env, jobject self, jstring s) { (void) env; (void) self; return s; }

JNIEXPORT jstring JNICALL Java_com_quaderen_util_Jni_j1(JNIEnv *env, jobject self, jstring s) { return same(env, self, s); }
JNIEXPORT jstring JNICALL Java_com_quaderen_util_Jni_j3(JNIEnv *env, jobject self, jstring s) { return same(env, self, s); }
JNIEXPORT jstring JNICALL Java_com_quaderen_util_Jni_j4(JNIEnv *env, jobject self, jstring s) { return same(env, self, s); }
JNIEXPORT jstring JNICALL Java_com_quaderen_util_Jni_j5(JNIEnv *env, jobject self, jstring s) { return same(env, self, s); }

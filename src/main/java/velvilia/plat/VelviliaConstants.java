/*
 * Holds a key computed once through Jni.j1 when the class loads, plus a version string.
 */
package velvilia.plat;

import com.quaderen.util.Jni;

public class VelviliaConstants {

	public static final String velviliaKey = Jni.getInstance().j1("f%L2xqHfRBds3JWj2yt0z*Z#");

	public static final String MP_LIBRARY_VERSION_NUMBER = "1.2";
}

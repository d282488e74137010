/*
 * Log-level helpers format their text as tag:message and all funnel into the three-argument SLOG,
 * whose body is empty. Each call therefore costs only string building, plus stack trace rendering
 * for the Throwable forms. The class also builds length-capped log tags and picks the documents
 * directory name according to the platform level.
 */
package velvilia.plat.lib;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 记录程序中的log信息；目前不做任何输出，如有需要，可以在SLOG中做修改
 */
public class LogUtils {

    private LogUtils() {
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(final String tag, final String message) {
        SLOG(tag + ":" + message);
    }

    /**
     * The Throwable overloads emit the message and the rendered stack trace as two separate SLOG
     * calls.
     */
    public static void LOGD(final String tag, final String message, final Throwable cause) {
        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void LOGV(final String tag, final String message) {
        SLOG(tag + ":" + message);
    }

    public static void LOGV(final String tag, final String message, final Throwable cause) {
        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void LOGI(final String tag, final String message) {
        SLOG(tag + ":" + message);
    }

    public static void LOGI(final String tag, final String message, final Throwable cause) {
        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void LOGW(final String tag, final String message) {
        SLOG(tag + ":" + message);
    }

    public static void LOGW(final String tag, final String message, final Throwable cause) {
        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void LOGE(final String tag, final String message) {
        SLOG(tag + ":" + message);
    }

    public static void LOGE(final String tag, final String message, final Throwable cause) {
        SLOG(tag + ":" + message);
        SLOG(cause);
    }

    public static void SLOG(String info) {
        SLOG(info, true, null);
    }

    public static void SLOG(Throwable e) {
        SLOG(stackTraceMessage(e), true, null);
    }

    /**
     * 日志输出入口，目前为空实现
     */
    public static void SLOG(String info, boolean isAppend, String filename) {
    }

    private static final String LOG_PREFIX = "mituolib_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 30;

    /**
     * 构建日志tag
     * 
     * @param str
     * @return String
     */
    public static String makeLogTag(String str) {
        // The prefix is 9 characters long, so names longer than 21 are cut to their first 20. For
        // example, VelviliaAppItemAdapter (22 characters) becomes the prefix plus
        // VelviliaAppItemAdapt, 29 characters in all, while DownloadReceiver (16) is kept whole.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    /**
     * 获取异常的具体信息
     * 
     * @param e
     * @return String
     */
    public static String stackTraceMessage(Throwable e) {
        // Prints the full trace, causes included, into an in-memory buffer, and closing the writer
        // flushes it before the buffer is read. A null e throws NullPointerException.
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer, false);
        e.printStackTrace(out);
        out.close();
        String faultMessage = writer.getBuffer().toString();
        return faultMessage;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getDirectoryDocument() {
        final boolean atLeastKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // Environment.DIRECTORY_DOCUMENTS exists only from KitKat on, so older devices get the
        // literal folder name. TargetApi keeps lint from flagging the guarded reference.
        if (atLeastKitKat) {
            return Environment.DIRECTORY_DOCUMENTS;
        } else {
            return "Documents";
        }
    }

}

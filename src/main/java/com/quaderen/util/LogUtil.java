/*
 * Static wrappers over android.util.Log, one per level. String.valueOf turns a null message into
 * the text "null" before it is logged.
 */
package com.quaderen.util;

import android.util.Log;

/**
 * The app's log helper, written to android.util.Log. A message may be null (it is often
 * e.getMessage()).
 */
public class LogUtil {

	private LogUtil() {
	}

	public static String getTag(Class cls) {
		// The simple name, for example "SrvMonitor" for SrvMonitor.class.
		return cls.getSimpleName();
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable cause) {
		Log.e(tag, String.valueOf(msg), cause);
	}
}

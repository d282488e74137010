/*
 * Wraps android.util.Base64. NO_WRAP keeps the encoded text free of line breaks, so it can go into
 * a JSON string unchanged.
 */
package com.quaderen.util;

import android.util.Base64;

/**
 * Text form of binary data for JSON: Base64 on one line.
 */
public class CodecUtil {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** Line breaks in the text are skipped; a malformed text throws IllegalArgumentException. */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}

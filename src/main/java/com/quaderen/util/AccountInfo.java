/*
 * Wraps the "account" preferences file that holds account and session values. Writers use
 * commit(), which writes synchronously. Every call builds a new instance over the same file, so
 * values are written through the static puts and read through getAccount(context). A key must be
 * read with the same type it was written with, or SharedPreferences throws ClassCastException.
 */
package com.quaderen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The account the server hands out and the running session, kept in the private "account"
 * preferences: static writers, and readers on an instance that reads the file on each call, so a
 * value put just before is seen at once. Missing strings read as "", numbers as 0, als as false.
 */
public class AccountInfo {
	private final SharedPreferences prefs;

	private AccountInfo(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		prefs = context.getSharedPreferences("account", 0);
	}

	public static AccountInfo getAccount(Context context) {
		return new AccountInfo(context);
	}

	public static void putString(Context context, String key, String value) {
		getAccount(context).prefs.edit().putString(key, value).commit();
	}

	public static void putInt(Context context, String key, int value) {
		getAccount(context).prefs.edit().putInt(key, value).commit();
	}

	public static void putLong(Context context, String key, long value) {
		getAccount(context).prefs.edit().putLong(key, value).commit();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getAccount(context).prefs.edit().putBoolean(key, value).commit();
	}

	public String getUid() {
		return prefs.getString("uid", "");
	}

	public boolean hasUid() {
		// True only for a non-empty uid. An empty string stored through putString counts as no
		// uid.
		return !TextUtils.isEmpty(getUid());
	}

	public String getToken() {
		return prefs.getString("tk", "");
	}

	/** The secret the device login returns; the next device login is signed with it. */
	public String getSecret() {
		return prefs.getString("sec", "");
	}

	public String getSessionId() {
		return prefs.getString("sid", "");
	}

	/** The minutes balance "pt". */
	public int getPoints() {
		return prefs.getInt("pt", 0);
	}

	/** The coin balance "cb". */
	public int getCoins() {
		return prefs.getInt("cb", 0);
	}

	public boolean isAutoLogin() {
		return prefs.getBoolean("als", false);
	}

	/** The PING interval "val", in seconds. */
	public int getPingInterval() {
		return prefs.getInt("val", 0);
	}

	public long getRxBytes() {
		return prefs.getLong("rxBytes", 0L);
	}

	public long getTxBytes() {
		return prefs.getLong("txBytes", 0L);
	}

	/** The session's length "exp", in seconds. */
	public int getSessionLength() {
		return prefs.getInt("exp", 0);
	}

	/** When the session began, "expTime" (SystemClock.elapsedRealtime()). */
	public long getSessionStart() {
		// A value of 0 means no start was stored, and WifiAppUtils.refreshConnection treats it
		// that way.
		return prefs.getLong("expTime", 0L);
	}
}

/*
 * Thin static wrappers over the private SharedPreferences file "mtPrefrences", which every method
 * opens anew. Each getter supplies a fixed default for a missing key, and each writer commits
 * synchronously. Pending installs are kept as entries whose key is "package:adId" and whose value
 * is the string "doing". Two readers scan the whole map for these entries: one finds the ad id for
 * a single package, the other gathers all ad ids.
 */
package velvilia.plat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

import velvilia.plat.lib.LogUtils;

public class VelviliaPreferences {
	private static final String logTag = LogUtils.makeLogTag(VelviliaPreferences.class);

	/**
	 * A missing key reads as the empty string, which callers test with TextUtils.isEmpty.
	 */
	public static String getString2(Context paramContext, String paramString) {
		return paramContext.getSharedPreferences("mtPrefrences", 0).getString(
				paramString, "");
	}

	public static void putInt(Context paramContext, String paramString,
			int paramInt) {
		SharedPreferences.Editor localEditor = paramContext
				.getSharedPreferences("mtPrefrences", 0).edit();
		localEditor.putInt(paramString, paramInt);
		localEditor.commit();
	}

	public static void putString(Context paramContext, String paramString1,
			String paramString2) {
		SharedPreferences.Editor localEditor = paramContext
				.getSharedPreferences("mtPrefrences", 0).edit();
		localEditor.putString(paramString1, paramString2);
		localEditor.commit();
	}

	/**
	 * A missing key reads as -1, so a stored -1 cannot be told apart from no value.
	 */
	public static int getInt2(Context paramContext, String paramString) {
		return paramContext
				.getSharedPreferences("mtPrefrences", 0).getInt(
						paramString, -1);
	}

	/**
	 * Returns the result of commit, which is true when the change was written to storage.
	 */
	public static boolean remove(Context paramContext,
			String paramString) {
		SharedPreferences.Editor localEditor = paramContext
				.getSharedPreferences("mtPrefrences", 0).edit();
		localEditor.remove(paramString);
		return localEditor.commit();
	}

	// keys of pending installs look like "package:adId" with the value "doing"
	public static long getInstallingAdId(Context paramContext,
			String paramString) {
		Iterator localIterator = paramContext
				.getSharedPreferences("mtPrefrences", 0).getAll().entrySet()
				.iterator();
		long adId = -1L;
		// The first matching entry wins; if one package has several "doing" keys, which one is
		// found depends on the map's iteration order.
		while (localIterator.hasNext()) {
			Map.Entry localEntry = (Map.Entry) localIterator.next();
			if (!"doing".equals(localEntry.getValue()))
				continue;
			try {
				String str = (String) localEntry.getKey();
				// Only the part before the first ':' is compared. For example, "com.a:1500" gives
				// package "com.a" and ad id 1500.
				if (!paramString.equals(str.split(":")[0]))
					continue;
				// A key with no ':' makes index 1 throw, and a non-numeric id makes parseLong
				// throw. Both are logged and the scan goes on, leaving -1 if nothing else matches.
				adId = Long.parseLong(str.split(":")[1]);
				break;
			} catch (Exception localException) {
				LogUtils.LOGE(logTag, localException.getMessage(),
						localException);
			}
		}
		return adId;
	}

	/**
	 * Collects the ad id part of every "doing" key as a string, in the map's unspecified iteration
	 * order.
	 */
	public static JSONArray getInstallingAdIds(Context paramContext) {
		Iterator localIterator = paramContext
				.getSharedPreferences("mtPrefrences", 0).getAll().entrySet()
				.iterator();
		JSONArray localJSONArray = new JSONArray();
		while (localIterator.hasNext()) {
			Map.Entry localEntry = (Map.Entry) localIterator.next();
			if (!"doing".equals(localEntry.getValue()))
				continue;
			try {
				// A key without ':' throws here, and that entry is logged and skipped.
				String str = ((String) localEntry.getKey()).split(":")[1];
				// An empty ad id part, as in "com.a::x", is skipped rather than added.
				if (TextUtils.isEmpty(str))
					continue;
				localJSONArray.put(str);
			} catch (Exception localException) {
				LogUtils.LOGE(logTag, localException.getMessage(),
						localException);
			}
		}
		return localJSONArray;
	}

	/**
	 * A missing key reads as false.
	 */
	public static boolean getBoolean(Context paramContext, String key) {
		return paramContext.getSharedPreferences("mtPrefrences", 0).getBoolean(
				key, false);
	}

	public static void putBoolean(Context paramContext, String key, boolean value) {
		SharedPreferences.Editor localEditor = paramContext
				.getSharedPreferences("mtPrefrences", 0).edit();
		localEditor.putBoolean(key, value);
		localEditor.commit();
	}

	public static long getLong(Context paramContext, String key) {
		// As with getInt2, a missing key gives -1.
		return paramContext.getSharedPreferences("mtPrefrences", 0).getLong(
				key, -1L);
	}

	public static void putLong(Context paramContext, String key, long value) {
		SharedPreferences.Editor localEditor = paramContext
				.getSharedPreferences("mtPrefrences", 0).edit();
		localEditor.putLong(key, value);
		localEditor.commit();
	}
}

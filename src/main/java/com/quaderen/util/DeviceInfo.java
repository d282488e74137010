/*
 * Gathers device facts into static fields and prepares the download folder. initDeviceInfo must
 * run before the getters, which return null until it does.
 */
package com.quaderen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

import velvilia.plat.util.VelviliaPreferences;

/**
 * The app's storage folder and the facts about the device that the server calls send.
 */
public class DeviceInfo {
	private static String deviceId;
	private static String model;
	private static String osVersion;
	private static String appVersion;

	/**
	 * Makes the download folder "quaderen" under the app's external files folder (the internal one
	 * when no external storage is mounted) and stores the base path as "download_path" through
	 * VelviliaPreferences (the "mtPrefrences" file).
	 */
	public static void prepareSdcardDirs(Context context) {
		File base = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is not available.
		if (base == null) {
			base = context.getFilesDir();
		}
		new File(base, "quaderen").mkdirs();
		// The stored path is the base folder itself, not the "quaderen" folder inside it.
		VelviliaPreferences.putString(context, "download_path", base.getAbsolutePath());
	}

	/**
	 * Reads the device facts. The device id is ANDROID_ID, or, where the device
	 * has none, a random id kept under "device_id" in the default preferences.
	 */
	public static synchronized void initDeviceInfo(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			id = prefs.getString("device_id", "");
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
				// Stored at once, so every later call returns the same random id. The method is
				// synchronized, so two first calls cannot each create and store a different id.
				prefs.edit().putString("device_id", id).commit();
			}
		}
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package leaves the version as "" rather than null.
			appVersion = "";
		}
		model = Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
		deviceId = id;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static String getModel() {
		return model;
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static String getAppVersion() {
		return appVersion;
	}
}

package velvilia.plat.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that hosts the SDK's current detail page (weakly, so it can go away).
 */
public class ActivityHelper {
	private static WeakReference<Activity> host;

	public static void add(Activity activity) {
		host = new WeakReference<Activity>(activity);
	}

	public static void setup(Activity activity) {
		add(activity);
	}
}

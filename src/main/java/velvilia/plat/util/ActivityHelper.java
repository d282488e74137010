/*
 * A no-op hook: add accepts the host activity and keeps no reference to it.
 */
package velvilia.plat.util;

import android.app.Activity;

/**
 * Called by the SDK's detail pages with their host activity. Nothing in the SDK asks for that
 * activity again, so the pages' call needs nothing here.
 */
public class ActivityHelper {
	public static void add(Activity activity) {
	}
}

/*
 * Keeps one process-wide stack of activities, with synchronized adds and removes. Removal uses
 * equals, so removing an activity that is not in the stack does nothing.
 */
package com.quaderen.util;

import android.app.Activity;

import java.util.Stack;

/**
 * The app's live activities, in the order they were created; each one is added in onCreate and
 * removed in onDestroy.
 */
public class ActivityStack {
	private static final ActivityStack instance = new ActivityStack();

	private final Stack<Activity> activities = new Stack<Activity>();

	public static ActivityStack getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.push(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}
}

/*
 * Shared setup for Robolectric tests that drive the real app. Each test gets a new PortalServer
 * and ApiServer, with the app's preferences pointed at them, and the servers stop after background
 * work has drained. Helpers start the home screen, open the task list, build an APK with aapt and
 * capture toasts. All waiting goes through idleUntil, which idles the main looper with short
 * sleeps, because RoboGuice tasks run on a real pool and post their results back to that looper.
 */
package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import roboguice.util.SafeAsyncTask;

/** The app against ApiServer and PortalServer on loopback, started from its launcher. */
abstract class AppTestBase {
	SuperWifiApplication app;
	PortalServer portal;
	ApiServer api;
	/** RoboGuice's pool: its tasks wait there until the main thread has run their callbacks. */
	private final ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(SafeAsyncTask.class, "DEFAULT_EXECUTOR");
	/**
	 * The number of pool tasks already in flight when the test began. idleTasks waits only for the
	 * ones added since. For example, with 2 leftovers and 3 new tasks it waits until at most 2
	 * remain.
	 */
	private long busyBefore;

	@Before
	public void startServers() throws Exception {
		// Submitted minus completed gives the tasks that are queued or running. ThreadPoolExecutor
		// reports both counts only approximately.
		busyBefore = pool.getTaskCount() - pool.getCompletedTaskCount();
		app = (SuperWifiApplication) RuntimeEnvironment.getApplication();
		portal = new PortalServer();
		api = new ApiServer(portal.url());
		// commit writes synchronously, so the app reads the test servers' URLs as soon as it
		// starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_server", api.url())
				.putString("probe_url", portal.probeUrl()).commit();
	}

	@After
	public void stopServers() throws Exception {
		// none of this test's tasks may wait on the reset looper, or post into the next test
		idleTasks();
		api.stop();
		portal.stop();
	}

	/** SuperWifi, then the FragmentChangeActivity it opens. */
	FragmentChangeActivity startHome() {
		SuperWifi launcher = Robolectric.buildActivity(SuperWifi.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(FragmentChangeActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(FragmentChangeActivity.class, next).setup().get();
	}

	/** Runs the main looper until the condition holds (tasks run on RoboGuice's pool). */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 1000 rounds of idling plus a 20 ms sleep each allow roughly 20 seconds or more before
		// the test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs the main looper until the tasks started since the test began have ended. */
	void idleTasks() throws Exception {
		// the pause lets a task just taken from the queue show as running
		idleUntil(() -> {
			Thread.sleep(20);
			return pool.getTaskCount() - pool.getCompletedTaskCount() <= busyBefore;
		});
	}

	/** Logs in, then opens the task list as the menu does; returns it with the server's rows. */
	AppsFragment openApps(FragmentChangeActivity home) throws Exception {
		// The task list needs the login to have finished first.
		idleUntil(() -> app.isLoggedInOnly());
		AppsFragment apps = new AppsFragment();
		Bundle args = new Bundle();
		args.putString("titleId", app.getString(R.string.menu_get_score));
		apps.setArguments(args);
		home.switchContent(apps);
		// The API server serves two task rows, and the list is ready only once both are in the
		// adapter.
		idleUntil(() -> apps.getListAdapter() != null && apps.getListAdapter().getCount() == 2);
		return apps;
	}

	/** An APK of the package made with aapt, written to dir/name (the host's file, made at test time). */
	static File apk(File dir, String name, String packageName) throws Exception {
		File src = new File(dir, packageName);
		src.mkdirs();
		File manifest = new File(src, "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ packageName + "\"/>").getBytes(StandardCharsets.UTF_8));
		File apk = new File(dir, name);
		// aapt must be on the PATH and the framework resources must be at that path. A non-zero
		// exit fails the test, and inheritIO shows aapt's output.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-F", apk.getPath(),
				"-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start().waitFor());
		return apk;
	}

	/** Runs action, then the main looper until a toast shows; returns the toast's text. */
	static String toastAfter(Runnable action) throws Exception {
		// Counting before the action means an earlier toast cannot satisfy the wait.
		int shown = ShadowToast.shownToastCount();
		action.run();
		idleUntil(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}
}

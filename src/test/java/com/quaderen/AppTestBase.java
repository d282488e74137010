package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app against ApiServer and PortalServer on loopback, started from its launcher. */
abstract class AppTestBase {
	SuperWifiApplication app;
	PortalServer portal;
	ApiServer api;

	@Before
	public void startServers() throws Exception {
		app = (SuperWifiApplication) RuntimeEnvironment.getApplication();
		portal = new PortalServer();
		api = new ApiServer(portal.url());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_server", api.url())
				.putString("probe_url", portal.probeUrl()).commit();
	}

	@After
	public void stopServers() {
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
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}

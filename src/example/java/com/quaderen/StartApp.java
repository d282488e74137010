package com.quaderen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric against ApiServer and PortalServer on loopback and prints its
 * screen: each visible view with its class, id name and text. Run with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		PortalServer portal = new PortalServer();
		ApiServer api = new ApiServer(portal.url());
		try {
			SuperWifiApplication app = (SuperWifiApplication) RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_server", api.url())
					.putString("probe_url", portal.probeUrl()).commit();
			System.out.println("ApiServer " + api.url() + ", PortalServer " + portal.url());

			SuperWifi launcher = Robolectric.buildActivity(SuperWifi.class).setup().get();
			Intent next = shadowOf(launcher).getNextStartedActivity();
			FragmentChangeActivity home = Robolectric.buildActivity(FragmentChangeActivity.class, next).setup().get();
			// the start-up tasks: device login, update check, then the notice
			for (int i = 0; i < 1000 && !(app.isLoggedInOnly() && ShadowDialog.getLatestDialog() != null); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			System.out.println("== " + home.getClass().getSimpleName());
			print(home.getWindow().getDecorView(), 0);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView(), 0);
			}
		} finally {
			api.stop();
			portal.stop();
		}
	}

	/** Prints each visible view under view: class, id name and text (VelviliaExample uses it too). */
	public static void print(View view, int depth) {
		if (!view.isShown()) {
			return;
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			line.append("  ");
		}
		line.append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), depth + 1);
			}
		}
	}
}

/*
 * Robolectric tests of what the app does when it first opens, each run through startHome with the
 * app and api objects that AppTestBase provides. They check the home fragments and the menu
 * toggle, then the start-up login in three cases: a reachable server, no network, and a stopped
 * server. The sent helper lets idleUntil wait for a login result broadcast.
 */
package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	/**
	 * True once any broadcast that the app's shadow recorded has this action. The recorded list
	 * keeps every broadcast sent during the test, so one sent earlier in the same test also
	 * counts.
	 */
	private boolean sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launcherOpensHomeWithTheMenuBehind() {
		FragmentChangeActivity home = startHome();
		Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(content instanceof WifiInfoFragment);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);
		assertFalse(home.getSlidingMenu().isMenuShowing());

		// The same button opens and closes the menu, so two clicks bring it back to closed.
		home.findViewById(R.id.btnMenu).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		home.findViewById(R.id.btnMenu).performClick();
		assertFalse(home.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void startUpLoginStoresTheAccountAndTheNextStartShowsIt() throws Exception {
		FragmentChangeActivity home = startHome();
		assertEquals(app.getString(R.string.app_name), ((TextView) home.findViewById(R.id.txtTitle)).getText());
		idleUntil(() -> sent("quaderen.intent.action.login.SUCCESS"));
		assertTrue(app.isLoggedInOnly());
		String uid = api.account(DeviceInfo.getDeviceId()).getString("uid");
		assertEquals(uid, AccountInfo.getAccount(app).getUid());
		assertEquals(api.account(DeviceInfo.getDeviceId()).getString("tk"), AccountInfo.getAccount(app).getToken());
		assertEquals(60, AccountInfo.getAccount(app).getPoints());

		// The second start reads the stored account, so the title changes from the app name to the
		// wifi_uid text that holds the uid.
		FragmentChangeActivity next = startHome();
		assertEquals(app.getString(R.string.wifi_uid, uid), ((TextView) next.findViewById(R.id.txtTitle)).getText());
	}

	@Test
	public void startWithoutANetworkAsksTheServerNothing() {
		// A null active network means the app sees no connection, so neither the login nor the
		// update check may have run.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FragmentChangeActivity home = startHome();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WifiInfoFragment);
		assertFalse(app.isLoggedIn());
		assertFalse(app.isCheckUpdate());
	}

	@Test
	public void startWithTheServerDownFailsTheLoginQuietly() throws Exception {
		// With the api fake stopped before the start, the login request fails and the app reports
		// it with the FAIL broadcast.
		api.stop();
		startHome();
		idleUntil(() -> sent("quaderen.intent.action.login.FAIL"));
		assertFalse(app.isLoggedIn());
		assertFalse(AccountInfo.getAccount(app).hasUid());
	}
}

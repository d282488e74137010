/*
 * Tests the online session after the app has connected to the portal Wi-Fi. Helpers shared with
 * WifiTestBase connect through the merged WifiManager shadow, and the main looper's clock drives
 * the countdown, the per-minute charge and the PING alarm. The tests end sessions by forget, by
 * the countdown running out and by losing Wi-Fi. They check what the replacement servers record:
 * the portal's online accounts, the back end's session state, pings, "aout" and the uploaded
 * details. They also cover an open network, the home-key notification and restoring a session
 * saved before the app started.
 */
package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.TextView;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.DeviceInfo;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTestBase.MergingWifiManager.class)
public class SessionTest extends WifiTestBase {

	/**
	 * Reads a text view from the fragment now in the content frame.
	 */
	private String text(FragmentChangeActivity home, int id) {
		return ((TextView) content(home).getView().findViewById(id)).getText().toString();
	}

	/**
	 * Counts every logout broadcast sent so far, so a difference shows whether another one went
	 * out.
	 */
	private int logouts() {
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			n += "android.net.wifi.SUPER_WIFI_STATE_LOGOUT".equals(intent.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void sessionScreenShowsTimePointsAndSignalAndLowersThePoints() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sc_app", "sc_app").commit();
		FragmentChangeActivity home = homeWithCmcc();
		// The balance is set on the server before connecting, because the session starts from it.
		api.account(DeviceInfo.getDeviceId()).put("pt", 90);
		connect(home);
		assertEquals(app.getString(R.string.signal_good), text(home, R.id.signal));
		assertTrue(text(home, R.id.remaining_time).contains("90分钟"));

		// One minute later the uptime reads 0:01:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(Html.fromHtml(String.format(app.getString(R.string.uptime), "0:01:00")).toString(),
				text(home, R.id.signal_status));
		// each full minute online comes off the 90 kept at session start, past the hour too
		assertEquals(89, AccountInfo.getAccount(app).getPoints());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
		// After 3600 s more, 61 minutes have passed in all, so 90 − 61 = 29.
		assertEquals(29, AccountInfo.getAccount(app).getPoints());

		// The start-tasks button opens the task list.
		content(home).getView().findViewById(R.id.start_tasks).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(home) instanceof AppsFragment);
	}

	@Test
	public void forgetEndsTheSessionLogsOutOfThePortalAndGoesHome() throws Exception {
		FragmentChangeActivity home = connected();
		String sid = AccountInfo.getAccount(app).getSessionId();
		String account = api.session(sid).getString("n");
		content(home).getView().findViewById(R.id.forget).performClick();
		// The number of logout broadcasts is taken right after the forget, so the refused second
		// logout can be told apart.
		int sent = logouts();
		// a second logout while this one runs is refused
		app.logout(home, true);
		assertEquals(sent, logouts());

		// The session ends with the home screen back and no configured network.
		idleUntil(() -> content(home) instanceof WifiInfoFragment && wifi.getConfiguredNetworks().isEmpty());
		assertFalse(portal.isOnline(account));
		assertEquals("ended", api.session(sid).getString("state"));
		assertFalse(app.isCountingDown());
		// The stored session id is emptied.
		assertEquals("", AccountInfo.getAccount(app).getSessionId());
	}

	@Test
	public void aRefusedSessionBeginLogsOutOfThePortalAndDropsItsLogoutUrl() throws Exception {
		FragmentChangeActivity home = homeWithCmcc();
		home.findViewById(R.id.signal_button).performClick();
		// One configured network means the connect has started but Wi-Fi is not yet up.
		idleUntil(() -> wifi.getConfiguredNetworks().size() == 1);
		// the back end refuses abegin for a session that is no longer pending
		JSONObject session = api.session(AccountInfo.getAccount(app).getSessionId()).put("state", "ended");
		wifiConnected("CMCC");
		// The refused begin removes the configured network again.
		idleUntil(() -> wifi.getConfiguredNetworks().isEmpty());
		assertFalse(portal.isOnline(session.getString("n")));
		// The saved cmcc_lurl is cleared after the portal logout.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("cmcc_lurl", ""));
	}

	@Test
	public void countdownEndLogsOut() throws Exception {
		FragmentChangeActivity home = homeWithCmcc();
		// one minute left: a 60 s session
		api.account(DeviceInfo.getDeviceId()).put("pt", 1);
		connect(home);
		String sid = AccountInfo.getAccount(app).getSessionId();
		String account = api.session(sid).getString("n");
		assertTrue(portal.isOnline(account));
		// The session end, the return home and the portal logout all follow the countdown, so each
		// is waited for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		idleUntil(() -> "ended".equals(api.session(sid).getString("state")));
		idleUntil(() -> content(home) instanceof WifiInfoFragment);
		// and off the portal with the saved logout address
		idleUntil(() -> !portal.isOnline(account));
	}

	@Test
	public void losingWifiEndsTheSessionAndTheNextOneLogsTheOldAccountOut() throws Exception {
		FragmentChangeActivity home = connected();
		String first = AccountInfo.getAccount(app).getSessionId();
		// the PING alarm reaches the back end with the session id
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Firing the next scheduled alarm sends one PING.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idleUntil(() -> api.session(first).getInt("pings") == 1);

		// Passing null reports Wi-Fi as lost.
		wifiConnected(null);
		idleUntil(() -> content(home) instanceof WifiInfoFragment);
		assertFalse(app.isCountingDown());
		// Losing Wi-Fi ends the session only in the app; the back end still has it open.
		assertEquals("open", api.session(first).getString("state"));
		// the portal drops the login of a device that left
		((Map<?, ?>) ReflectionHelpers.getField(portal, "online")).clear();

		// the back end ends the forgotten session and hands it out in aout; ajobs come with the CMCC login
		scan("CMCC");
		// Clearing the started services leaves only those that the new connect starts for
		// runStartedServices.
		shadowOf(app).clearStartedServices();
		connect(home);
		runStartedServices();
		// The new session's "aout" handed the first session out for logout, and one detail job was
		// uploaded.
		assertTrue(api.accountsOut.containsKey(first));
		assertEquals("ended", api.session(first).getString("state"));
		assertEquals(1, api.details.size());
	}

	@Test
	public void anOpenNetworkStartsTheOpenEndedCountdown() throws Exception {
		// With the portal open no login is needed, and the countdown then has no end.
		portal.open = true;
		FragmentChangeActivity home = connected();
		// isBaiduError is set for this case, and the uptime uses uptime_baidu from 0:00:00.
		assertTrue(app.isBaiduError());
		assertEquals(Html.fromHtml(String.format(app.getString(R.string.uptime_baidu), "0:00:00")).toString(),
				text(home, R.id.signal_status));
		// a logout of the open-ended session drops the saved network and closes its dialog
		int dialogs = ShadowDialog.getShownDialogs().size();
		app.logout(home, true);
		idleUntil(() -> wifi.getConfiguredNetworks().isEmpty());
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		// That new dialog is closed by the time the network is gone.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void homeDuringASessionShowsTheOngoingNotificationOnce() throws Exception {
		connected();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A close-dialogs broadcast with reason "homekey" stands for the home key.
		Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
		app.sendBroadcast(home);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(notifications).size());
		notifications.cancelAll();
		// After the first notification is cancelled, a second home key shows none.
		app.sendBroadcast(home);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aSessionStillRunningWhenTheAppStartsGetsItsCountdownBack() throws Exception {
		wifiConnected("CMCC");
		// The clock moves 20 minutes first so that the expTime 600 s back, set below, is still a
		// positive elapsed time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		AccountInfo.putString(app, "sid", "s9");
		AccountInfo.putInt(app, "exp", 3600);
		// The session began 600 s ago and is 3600 s long, so it is still running when the home
		// screen starts.
		AccountInfo.putLong(app, "expTime", SystemClock.elapsedRealtime() - 600 * 1000L);
		FragmentChangeActivity home = startHome();
		assertTrue(content(home) instanceof WifiConnectFragment);
		// The restored countdown's uptime is the 600 s since expTime, shown as 0:10:00.
		assertEquals(Html.fromHtml(String.format(app.getString(R.string.uptime), "0:10:00")).toString(),
				text(home, R.id.signal_status));
	}
}

/*
 * Drives the connect flow against the test servers through WifiTestBase's WifiManager shadow. It
 * covers the signal display after scans, the whole chain from the connect button to a counting
 * session, and three failures: a rejected portal login, a hand-out refused for an old version, and
 * no operator network left at connect time. Each test starts from homeWithCmcc, triggers one step,
 * and then waits with idleUntil until the UI, the started services or the servers show its effect.
 */
package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaderen.faillog.FailLogStore;
import com.quaderen.util.AccountInfo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import velvilia.plat.util.VelviliaPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTestBase.MergingWifiManager.class)
public class ConnectTest extends WifiTestBase {

	@Test
	public void scanShowsSignalGoodWeakNoneOrWifiOff() throws Exception {
		FragmentChangeActivity home = homeWithCmcc();
		assertEquals(app.getString(R.string.signal_good), ((TextView) home.findViewById(R.id.signal)).getText().toString());

		// A signal level of 0.1 makes the next CMCC scan count as weak.
		ShadowWifiManager.setSignalLevelInPercent(0.1f);
		scan("CMCC");
		Button signal = (Button) home.findViewById(R.id.signal_button);
		idleUntil(() -> app.getString(R.string.wifi_refresh).equals(signal.getText().toString()));
		assertEquals(app.getString(R.string.signal_weak), ((TextView) home.findViewById(R.id.signal)).getText().toString());

		// A scan with only Starbucks has no operator network, so the no-signal layout appears.
		scan("Starbucks");
		idleUntil(() -> home.findViewById(R.id.layout_no_signal).getVisibility() == View.VISIBLE);
		Button noSignal = (Button) home.findViewById(R.id.no_signal_button);
		assertEquals(app.getString(R.string.wifi_refresh), noSignal.getText().toString());

		// With wifi off, the no-signal button offers to open wifi instead of refreshing.
		wifi.setWifiEnabled(false);
		scan();
		idleUntil(() -> app.getString(R.string.wifi_open).equals(noSignal.getText().toString()));
	}

	@Test
	public void startConnectRunsTheWholeChainToTheSessionScreen() throws Exception {
		FragmentChangeActivity home = homeWithCmcc();
		// the device login runs again when needed, and a stored fail log is uploaded first
		app.setLoginState(SuperWifiApplication.LoginState.UNKNOWN);
		app.logEvent("s0", "wifi_failed", "", 30);
		// Clearing first means peekNextStartedService sees only services the click started.
		shadowOf(app).clearStartedServices();
		home.findViewById(R.id.signal_button).performClick();
		idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
		// The click only queues services; the test runs them itself, after which the API server
		// holds exactly one uploaded log.
		runStartedServices();
		// The stored fail log was uploaded before the connect went on.
		assertEquals(1, api.logs.size());
		idleUntil(() -> wifi.getConfiguredNetworks().size() == 1);
		wifiConnected("CMCC");
		idleUntil(() -> content(home) instanceof WifiConnectFragment);

		assertTrue(app.isCountingDown());
		assertTrue(app.isLoggedInOnly());
		assertNotNull(app.locationJson);
		AccountInfo account = AccountInfo.getAccount(app);
		JSONObject session = api.session(account.getSessionId());
		assertEquals("open", session.getString("state"));
		assertEquals(app.locationJson.toString(), session.getString("loc"));
		// Session length 3600 and 60 points are the values the test servers hand out.
		assertEquals(3600, account.getSessionLength());
		assertEquals(60, account.getPoints());
		assertTrue(portal.isOnline(session.getString("n")));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm ping = alarms.peekNextScheduledAlarm();
		// 300 * 1000 = 300000 ms, a ping every five minutes.
		assertEquals(300 * 1000L, ping.getIntervalMs());
		// The alarm's saved intent must carry the current session id as "sid".
		Intent alarm = shadowOf(ping.operation).getSavedIntent();
		assertEquals("quaderen.intent.action.PING", alarm.getAction());
		assertEquals(account.getSessionId(), alarm.getStringExtra("sid"));
	}

	@Test
	public void aWrongPortalPasswordFailsTheLoginAndClearsTheNetwork() throws Exception {
		// Reflection reaches the portal's accounts, and changing the stored "p" value makes the
		// portal reject the app's login.
		JSONObject accounts = ReflectionHelpers.getField(portal, "accounts");
		accounts.getJSONArray("cmcc").getJSONObject(0).put("p", "changed");
		FragmentChangeActivity home = homeWithCmcc();
		home.findViewById(R.id.signal_button).performClick();
		idleUntil(() -> wifi.getConfiguredNetworks().size() == 1);
		wifiConnected("CMCC");
		idleUntil(() -> app.getString(R.string.login_failed_message).equals(ShadowToast.getTextOfLatestToast()));
		// After the failed login the configured network is removed, a fail log is stored and no
		// countdown runs.
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		assertTrue(FailLogStore.getCount(app) > 0);
		assertTrue(!app.isCountingDown());
	}

	@Test
	public void aRefusedHandOutForAnOldVersionRunsTheUpdateCheck() throws Exception {
		FragmentChangeActivity home = homeWithCmcc();
		// Setting min and code to 2 makes the server treat the app's version as too old and refuse
		// the hand-out.
		api.version().put("min", 2).put("code", 2);
		home.findViewById(R.id.signal_button).performClick();
		idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("updateDialog") != null);
		// the server's refusal (a warning) shows its message in a dialog
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& "版本过低，请更新后再试".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		DialogFragment update = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("updateDialog");
		// The cancel button of the update dialog is gone, so the update cannot be dismissed.
		assertEquals(View.GONE, update.getDialog().findViewById(R.id.cancelBtnUpdate).getVisibility());
	}

	@Test
	public void noOperatorNetworkLeftAtConnectTimeFailsTheConnect() throws Exception {
		FragmentChangeActivity home = homeWithCmcc();
		// Emptying the scan results before the click leaves no operator network when the connect
		// starts.
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		home.findViewById(R.id.signal_button).performClick();
		idleUntil(() -> app.getString(R.string.connect_failed_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!app.isCountingDown());
	}
}

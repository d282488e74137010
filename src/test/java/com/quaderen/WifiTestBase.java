/*
 * Shared Wi-Fi setup for Robolectric tests of the connection flow. Before each test, setUpWifi
 * fetches the Wi-Fi and connectivity managers, skips the first-run guide, queues a network
 * location fix and fixes the signal level. The helpers build on each other: homeWithCmcc logs in
 * and scans, connect clicks the signal button, runs any started services, waits for the saved
 * network and reports the join, and connected does both. scan and wifiConnected set the shadows
 * first and then send the broadcast the app reacts to.
 */
package com.quaderen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's Wi-Fi, connectivity and location, driven through Robolectric's shadows. Test classes
 * use @Config(shadows = WifiTestBase.MergingWifiManager.class).
 */
abstract class WifiTestBase extends AppTestBase {
	/**
	 * Like Android, updateNetwork changes only the fields the update sets; Robolectric's shadow
	 * replaces the saved network with the update, losing its SSID.
	 */
	@Implements(WifiManager.class)
	public static class MergingWifiManager extends ShadowWifiManager {
		/**
		 * Only an update without an SSID is merged: the saved network takes the new priority and
		 * is passed on in place of the update. An update that has an SSID, or whose id is not
		 * saved, reaches the shadow unchanged.
		 */
		@Implementation
		@Override
		protected int updateNetwork(WifiConfiguration config) {
			WifiConfiguration saved = getWifiConfiguration(config.networkId);
			if (saved != null && config.SSID == null) {
				saved.priority = config.priority;
				config = saved;
			}
			return super.updateNetwork(config);
		}
	}

	/**
	 * Set by setUpWifi before each test. The helpers drive both through their shadows.
	 */
	WifiManager wifi;
	ConnectivityManager connectivity;

	@Before
	public void setUpWifi() {
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// past the first-run guide
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ft_token", "ft_token").commit();
		BDLocation fix = new BDLocation();
		fix.setLocType(BDLocation.TypeNetWorkLocation);
		// Queues the fix that the location client hands out next.
		LocationClient.setNextLocation(fix);
		// a good signal (the level is static in the shadow)
		ShadowWifiManager.setSignalLevelInPercent(1f);
	}

	static Fragment content(FragmentChangeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Home after the start-up login, showing a good CMCC signal. */
	FragmentChangeActivity homeWithCmcc() throws Exception {
		FragmentChangeActivity home = startHome();
		// Login comes first, then the scan. The helper returns only when the signal button's text
		// equals start_connect.
		idleUntil(() -> app.isLoggedInOnly());
		scan("CMCC");
		idleUntil(() -> app.getString(R.string.start_connect)
				.equals(((TextView) home.findViewById(R.id.signal_button)).getText().toString()));
		return home;
	}

	/** start_connect (with the fail-log upload when logs wait), the device joining CMCC, the session screen. */
	FragmentChangeActivity connect(FragmentChangeActivity home) throws Exception {
		home.findViewById(R.id.signal_button).performClick();
		// The click either starts a service or saves the network directly. Waiting for either one
		// avoids waiting forever when no service starts.
		idleUntil(() -> shadowOf(app).peekNextStartedService() != null || wifi.getConfiguredNetworks().size() == 1);
		// IntentServices do not run by themselves here, so the queued ones are run in place. With
		// none queued, this call does nothing.
		runStartedServices();
		idleUntil(() -> wifi.getConfiguredNetworks().size() == 1);
		// The join is reported only once exactly one network is saved.
		wifiConnected("CMCC");
		// Waiting for the view as well lets callers look up the session screen's views right away.
		idleUntil(() -> content(home) instanceof WifiConnectFragment && content(home).getView() != null);
		return home;
	}

	FragmentChangeActivity connected() throws Exception {
		return connect(homeWithCmcc());
	}

	/** Runs the IntentServices started so far, each with its intent. */
	void runStartedServices() {
		Intent intent;
		// Takes the recorded starts in order until none are left, including starts made while a
		// service runs. Intents for any other class are dropped without running.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(LogUploadService.class.getName())) {
				Robolectric.buildIntentService(LogUploadService.class, intent).create().handleIntent();
			} else if (name.equals(MyIntentService.class.getName())) {
				Robolectric.buildIntentService(MyIntentService.class, intent).create().handleIntent();
			} else if (name.equals(DetailIntentService.class.getName())) {
				Robolectric.buildIntentService(DetailIntentService.class, intent).create().handleIntent();
			}
		}
	}

	/** A scan that finds these SSIDs (none: an empty scan). */
	void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			// The result's index is appended, so each result gets its own BSSID; the third one
			// gets 00:11:22:33:44:02.
			r.BSSID = "00:11:22:33:44:0" + results.size();
			r.capabilities = "[ESS]";
			r.level = -50;
			results.add(r);
		}
		shadowOf(wifi).setScanResults(results);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** The device joins (or, with null, leaves) a Wi-Fi network. */
	void wifiConnected(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The detailed state is looked up by the coarse state's name, so CONNECTED and
		// DISCONNECTED map to the detailed states of the same name.
		NetworkInfo.State state = ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		// The factory has no parameter for the type name, so it is set by reflection; getTypeName
		// then returns WIFI.
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
		}
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		// Both the per-type info and the active info are set, so either lookup sees the same state
		// before the broadcast.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}

package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.BaseResult;
import com.quaderen.util.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PortalClientTest {
	private Application app;
	private PortalServer portal;
	private ApiServer api;
	private PortalClient client;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		portal = new PortalServer();
		api = new ApiServer(portal.url());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_server", api.url())
				.putString("probe_url", portal.probeUrl()).commit();
		DeviceInfo.initDeviceInfo(app);
		client = RoboGuice.getInjector(app).getInstance(PortalClient.class);
	}

	@After
	public void tearDown() {
		api.stop();
		portal.stop();
	}

	/** The device login as LoginTask stores it. */
	private JSONObject login() throws Exception {
		BaseResult br = client.login();
		assertTrue(br.handleResult(null, "9,0"));
		JSONObject j = new JSONObject(br.getData());
		for (String key : new String[] { "sec", "uid", "tk" }) {
			AccountInfo.putString(app, key, j.getString(key));
		}
		AccountInfo.putInt(app, "pt", j.getInt("pt"));
		return j;
	}

	private static JSONArray cmcc() throws Exception {
		return new JSONArray().put(new JSONObject().put("id", 3).put("ssid", "CMCC").put("bssid", "00:11").put("rssi", 3));
	}

	@Test
	public void deviceLoginIsSignedWithTheStoredAccount() throws Exception {
		JSONObject first = login();
		assertEquals(60, first.getInt("pt"));
		// the next login of this device is signed with its uid, tk and sec and gets the same account
		assertEquals(first.getString("uid"), login().getString("uid"));

		AccountInfo.putString(app, "sec", "not-the-secret");
		BaseResult refused = client.login();
		assertFalse(refused.handleResult(null, "9,0"));
		assertEquals("e01", refused.getErrorCode());
	}

	@Test
	public void accountPortalLoginSessionAndPortalLogout() throws Exception {
		login();
		BaseResult aget = client.requestAccess(cmcc());
		assertTrue(aget.handleResult(null, "8,0"));
		JSONObject a = new JSONObject(aget.getData());
		assertEquals("CMCC", a.getString("w"));
		assertEquals(3600, a.getInt("exp"));
		AccountInfo.putString(app, "sid", a.getString("sid"));

		BaseResult login = client.cmccLogin(a.getString("n"), a.getString("p"), a.getString("lurl"));
		assertTrue(login.isOk());
		assertTrue(portal.isOnline(a.getString("n")));
		// field 5 is the portal's detail address, kept by the app as "sl"
		assertEquals(portal.url() + "/cmcc/detail", login.getData().split("[|]", -1)[5]);
		assertEquals(portal.probeUrl(), login.getRedirectUrl());
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(login.getUrl(), pre.getString("cmcc_lurl", ""));
		assertTrue(pre.getString("cmcc_cookie", "").startsWith("psid="));
		// logged in, the probe shows the internet: a second login finds the network open
		assertEquals("baidu_error", client.cmccLogin(a.getString("n"), a.getString("p"), a.getString("lurl")).getErrorType());

		BaseResult begin = client.beginSession(login.getData(), login.getUrl(), login.getRedirectUrl());
		assertTrue(begin.handleResult(null, "7,0"));
		JSONObject b = new JSONObject(begin.getData());
		assertEquals(a.getString("sid"), b.getString("sid"));
		assertEquals(a.getString("n"), b.getJSONArray("ajobs").getJSONObject(0).getString("account"));

		BaseResult end = client.endSession(a.getString("sid"), System.currentTimeMillis());
		assertTrue(end.isOk());
		assertEquals(59, new JSONObject(end.getData()).getInt("pt"));

		assertTrue(client.cmccLogout(login.getUrl()).isOk());
		assertFalse(portal.isOnline(a.getString("n")));
		BaseResult again = client.cmccLogout(login.getUrl());
		assertFalse(again.isOk());
		assertEquals("offline_res_error", again.getErrorType());
	}

	@Test
	public void wrongPortalPasswordAndOutdatedVersionAreRefused() throws Exception {
		login();
		JSONObject a = new JSONObject(client.requestAccess(cmcc()).getData());
		BaseResult login = client.cmccLogin(a.getString("n"), "wrong", a.getString("lurl"));
		assertFalse(login.isOk());
		assertEquals("login_failed", login.getErrorType());
		assertFalse(portal.isOnline(a.getString("n")));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("cmcc_lurl", ""));

		api.version().put("min", 2);
		BaseResult aget = client.requestAccess(cmcc());
		Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
		assertFalse(aget.handleResult(activity, "8,0"));
		assertEquals("e05", aget.getErrorCode());
		// the server's refusal is a warning: its message shows in a dialog
		assertTrue(aget.isShowError());
		assertEquals("版本过低，请更新后再试",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void installRewardIsPaidOnceAndCheckinsFollowTheStatus() throws Exception {
		login();
		JSONObject task = new JSONObject(client.getTasks().getData()).getJSONObject("tasks").getJSONArray("task")
				.getJSONObject(0);
		assertEquals(0, task.getInt("a_status"));

		JSONObject paid = new JSONObject(client.reportVerifiedInstall(101, "com.example.jizhang").getData());
		assertEquals(0, paid.getInt("before"));
		assertEquals(25, paid.getInt("min"));
		assertEquals(30, paid.getJSONObject("tasks").getJSONObject("task").getInt("a_status"));
		assertNotEquals("", paid.getJSONObject("tasks").getJSONObject("task").getString("install_at"));
		JSONObject again = new JSONObject(client.reportVerifiedInstall(101, "com.example.jizhang").getData());
		assertEquals(1, again.getInt("before"));
		assertEquals(0, again.getInt("min"));

		// no check-in is open before a day has passed
		assertEquals(1, new JSONObject(client.reportInstall(101, "com.example.jizhang").getData()).getInt("before"));
		api.advance(24L * 3600 * 1000);
		JSONObject checkin = new JSONObject(client.reportInstall(101, "com.example.jizhang").getData());
		assertEquals(0, checkin.getInt("before"));
		assertEquals(10, checkin.getInt("min"));
		assertEquals(40, checkin.getJSONObject("tasks").getJSONObject("task").getInt("a_status"));
		assertEquals(95, new JSONObject(client.getBalance().getData()).getInt("pt"));
	}

	@Test
	public void serverDownGivesAnUnparsedResult() throws Exception {
		api.stop();
		BaseResult br = client.login();
		assertFalse(br.isSuccess());
		assertFalse(br.handleResult(null, "9,0"));
		assertFalse(client.isConnected());
	}
}

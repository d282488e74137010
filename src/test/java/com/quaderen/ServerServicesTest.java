/*
 * Runs each background service once, synchronously, against the portal and API replacement
 * servers. setUp points the app's preferences at both servers, logs in through PortalClient and
 * stores the uid and tk it returns; tearDown stops the servers. portalLogin asks the API for an
 * access account for one SSID and logs it in at the portal, which the logout and detail tests
 * need. Each test calls onHandleIntent directly and then checks what the servers received, the
 * stored state and the broadcasts sent.
 */
package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quaderen.faillog.FailLog;
import com.quaderen.faillog.FailLogStore;
import com.quaderen.util.AccountInfo;
import com.quaderen.util.BaseResult;
import com.quaderen.util.DeviceInfo;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;
import velvilia.plat.util.VelviliaPreferences;

/** The services, each doing its one job against the replacement servers (the PING alarm: SessionTest). */
@RunWith(RobolectricTestRunner.class)
public class ServerServicesTest {
	private Application app;
	/**
	 * The portal server; its address is handed to ApiServer.
	 */
	private PortalServer portal;
	private ApiServer api;
	/**
	 * Injected through RoboGuice, so the services use the same client setup.
	 */
	private PortalClient client;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		portal = new PortalServer();
		api = new ApiServer(portal.url());
		// commit writes at once, so the client built just below reads the servers' addresses.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_server", api.url())
				.putString("probe_url", portal.probeUrl()).commit();
		DeviceInfo.initDeviceInfo(app);
		client = RoboGuice.getInjector(app).getInstance(PortalClient.class);
		// Later requests authenticate with the uid and tk from this login.
		JSONObject j = new JSONObject(client.login().getData());
		AccountInfo.putString(app, "uid", j.getString("uid"));
		AccountInfo.putString(app, "tk", j.getString("tk"));
	}

	@After
	public void tearDown() {
		api.stop();
		portal.stop();
	}

	/** A portal login of an account handed out for CMCC or ChinaNet; returns {n, p, sid, lurl (logout), data}. */
	private JSONObject portalLogin(String ssid) throws Exception {
		// A scan result of one access point with only the given SSID.
		JSONArray aps = new JSONArray().put(new JSONObject().put("ssid", ssid));
		JSONObject a = new JSONObject(client.requestAccess(aps).getData());
		// The session id is stored before the portal login.
		AccountInfo.putString(app, "sid", a.getString("sid"));
		// The SSID chooses the portal login: "CMCC" uses cmccLogin, any other value chinanetLogin.
		BaseResult login = "CMCC".equals(ssid) ? client.cmccLogin(a.getString("n"), a.getString("p"), a.getString("lurl"))
				: client.chinanetLogin(a.getString("n"), a.getString("p"), a.getString("lurl"));
		// lurl is replaced by the logout address the login returned, and data holds the login's
		// data string.
		return a.put("lurl", login.getUrl()).put("data", login.getData());
	}

	private List<Intent> broadcasts() {
		return shadowOf(app).getBroadcastIntents();
	}

	/**
	 * Every log has the same fields except the text, which is stored as the password and reaches
	 * the server as "fstr".
	 */
	private static FailLog log(String text) {
		FailLog log = new FailLog();
		log.setSsid("s1");
		log.setEncryptType("login_failed");
		log.setPassword(text);
		log.setType(30);
		log.setRedirectUrl("");
		return log;
	}

	@Test
	public void logUploadSendsTheStoredLogsThenDone() {
		FailLogStore.insertLog(app, log("first"));
		FailLogStore.insertLog(app, log("second"));
		// onHandleIntent runs on the test thread, so the upload is done when it returns.
		Robolectric.buildIntentService(LogUploadService.class).create().get().onHandleIntent(new Intent());
		assertEquals(2, api.logs.size());
		assertEquals("second", api.logs.get(1).optString("fstr"));
		// Uploaded logs are removed from the store.
		assertEquals(0L, FailLogStore.getCount(app));
		assertEquals("quaderen.intent.action.uploadlog.Done", broadcasts().get(0).getAction());

		// the server down: the logs stay for the next upload and the connect flow still goes on
		api.stop();
		FailLogStore.insertLog(app, log("third"));
		Robolectric.buildIntentService(LogUploadService.class).create().get().onHandleIntent(new Intent());
		assertEquals(1L, FailLogStore.getCount(app));
		assertEquals(2, broadcasts().size());
	}

	@Test
	public void srvMonitorStoresTheServerBalances() {
		// A verified install on the server changes the balance that SrvMonitor fetches and stores.
		client.reportVerifiedInstall(102, "com.example.tianqi");
		Robolectric.buildIntentService(SrvMonitor.class).create().get().onHandleIntent(new Intent());
		assertEquals(70, AccountInfo.getAccount(app).getPoints());
		assertEquals("quaderen.intent.action.point.SUCCESS", broadcasts().get(0).getAction());
	}

	@Test
	public void aoutLogsTheAccountOffThePortalAndReports() throws Exception {
		JSONObject a = portalLogin("CMCC");
		// The service takes the session id as "aid" and the portal logout address as "lurl".
		Intent intent = new Intent().putExtra("aid", a.getString("sid")).putExtra("lurl", a.getString("lurl"));
		Robolectric.buildIntentService(MyIntentService.class).create().get().onHandleIntent(intent);
		// The first run logs the account off the portal and reports TRUE for the session.
		assertFalse(portal.isOnline(a.getString("n")));
		assertEquals(Boolean.TRUE, api.accountsOut.get(a.getString("sid")));
		// already off the portal: the refused logout is reported as such
		Robolectric.buildIntentService(MyIntentService.class).create().get().onHandleIntent(intent);
		// The second run finds the account already off, and the server records FALSE.
		assertEquals(Boolean.FALSE, api.accountsOut.get(a.getString("sid")));
	}

	@Test
	public void ajobsUploadsTheAccountsUsageFromTheDetailAddress() throws Exception {
		JSONObject a = portalLogin("CMCC");
		// The account is logged off first; the detail service then logs in again with n and p.
		client.cmccLogout(a.getString("lurl"));
		// The -1 limit keeps trailing empty fields, so index 5 exists even when it is empty.
		VelviliaPreferences.putString(app, "sl", a.getString("data").split("[|]", -1)[5]);
		// the day of the login itself, so that a run over midnight still asks for it
		Calendar login = Calendar.getInstance();
		// The portal's first history entry holds the login time in milliseconds as its second
		// element.
		login.setTimeInMillis((Long) ((List<Object[]>) ReflectionHelpers.getField(portal, "history")).get(0)[1]);
		// The month gets +1 because Calendar months start at 0; "s" 1 and "e" the login day ask
		// for the days from the 1st to the login day.
		Intent intent = new Intent().putExtra("id", "j7").putExtra("n", a.getString("n")).putExtra("p", a.getString("p"))
				.putExtra("y", login.get(Calendar.YEAR)).putExtra("m", login.get(Calendar.MONTH) + 1).putExtra("s", 1)
				.putExtra("e", login.get(Calendar.DAY_OF_MONTH));
		Robolectric.buildIntentService(DetailIntentService.class).create().get().onHandleIntent(intent);
		// The server received the usage uploaded under job id j7.
		assertTrue(api.details.get("j7").contains("cmcccs|detail_res|0|1"));
		// a ChinaNet session gets no ajobs job, though its login data fills field 5 too
		JSONObject c = portalLogin("ChinaNet");
		assertFalse(c.getString("data").split("[|]", -1)[5].isEmpty());
		// The session begun for this login has no "ajobs" key.
		assertFalse(new JSONObject(client.beginSession(c.getString("data"), c.getString("lurl"), "").getData()).has("ajobs"));
	}
}

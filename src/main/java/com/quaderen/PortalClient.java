package com.quaderen;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.app.net.response.HttpResponse;
import com.app.net.task.http.HttpClient;
import com.quaderen.faillog.FailLog;
import com.quaderen.portal.PortalForm;
import com.quaderen.portal.PortalParser;
import com.quaderen.portal.PortalReply;
import com.quaderen.util.AccountInfo;
import com.quaderen.util.BaseResult;
import com.quaderen.util.DeviceInfo;
import com.quaderen.util.LogUtil;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velvilia.plat.util.VelviliaPreferences;

/**
 * The app's client of its back end and of the CMCC / ChinaNet captive portals.
 * <p>
 * Back end: the base URL is the default preference "api_server" (default {@link #DEFAULT_API_SERVER}).
 * Every call posts a form with vk, ck, tk, uk (the account), dk (the device) and vc (the app's version
 * code) to a path under /u/v1.0/ or /app/v1.0/ and returns the server's envelope
 * {isok, data | err, etype, msg} as a BaseResult; a request that fails returns an unparsed ("ex:")
 * BaseResult, which handleResult reports as a network error.
 * <p>
 * Portals: the probe URL is the default preference "probe_url" (default {@link #DEFAULT_PROBE_URL}). A
 * login reads the portal's login page (cmcccs|login_req and its form), sends the form with USER and
 * PWD, and reads the cmcccs|login_res fields (field 2 "0" is success) and the WISPr reply. On success
 * the data is the cmcccs line, the url the portal's logout URL and the redirect URL the WISPr next
 * URL; the logout URL and the portal's cookie are kept under "cmcc_lurl"/"cmcc_cookie" or
 * "chinanet_lurl"/"chinanet_cookie".
 */
public class PortalClient {
	private static final String logTag = LogUtil.getTag(PortalClient.class);

	public static final String DEFAULT_API_SERVER = "http://api.quaderen.example";

	public static final String DEFAULT_PROBE_URL = "http://www.baidu.com/";

	@Inject
	Application context;

	@Inject
	HttpClient httpClient;

	public String getBaseUrl() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("api_server", DEFAULT_API_SERVER);
	}

	/**
	 * The device login. It is signed with the device id and the account the last login stored
	 * (uk, tk and the secret sec).
	 */
	public BaseResult login() throws Exception {
		AccountInfo account = AccountInfo.getAccount(context);
		String ts = String.valueOf(System.currentTimeMillis());
		String sign = md5(DeviceInfo.getDeviceId() + account.getUid() + account.getToken() + ts + account.getSecret());
		return request("/u/v1.0/login", "md", DeviceInfo.getModel(), "os", DeviceInfo.getOsVersion(), "av",
				DeviceInfo.getAppVersion(), "ts", ts, "sign", sign);
	}

	public BaseResult checkUpdate(String pos) {
		return request("/app/v1.0/update", "pos", pos);
	}

	/** Sends the version of the notice last dismissed with "不再提醒" (dlg_nv). */
	public BaseResult getNotice() {
		return request("/app/v1.0/notice", "nv", VelviliaPreferences.getString2(context, "dlg_nv"));
	}

	/** Whether the back end can be reached. */
	public boolean isConnected() {
		return request("/app/v1.0/alive").isOk();
	}

	/** Asks for a portal account for one of the access points ({id, ssid, bssid, rssi}) and hands on the location fix. */
	public BaseResult requestAccess(JSONArray accessPoints) {
		JSONObject location = ((SuperWifiApplication) context).locationJson;
		return request("/u/v1.0/aget", "aps", accessPoints.toString(), "loc", location == null ? "" : location.toString());
	}

	/** Starts the session "sid" after the portal login (its data, logout URL and redirect URL). */
	public BaseResult beginSession(String data, String lurl, String rurl) {
		return request("/u/v1.0/abegin", "sid", AccountInfo.getAccount(context).getSessionId(), "data", data, "lurl",
				lurl, "rurl", rurl);
	}

	/** The session's keep-alive, sent by the PING alarm. */
	public BaseResult ping(String sessionId) {
		return request("/u/v1.0/aping", "sid", sessionId);
	}

	public BaseResult endSession(String sessionId, long nowMillis) {
		return request("/u/v1.0/aend", "sid", sessionId, "t", String.valueOf(nowMillis));
	}

	/** The balances: pt (minutes) and cb (coins). */
	public BaseResult getBalance() {
		return request("/u/v1.0/balance");
	}

	/** The earn-time tasks with this device's status, as tasks.task[]. */
	public BaseResult getTasks() {
		return request("/u/v1.0/tasks");
	}

	/** The install reward of a task; before is 1 when it was paid already. */
	public BaseResult reportVerifiedInstall(long taskId, String packageName) {
		return request("/u/v1.0/task_install", "id", String.valueOf(taskId), "pkg", packageName);
	}

	/** The check-in reward that the task's status opens; before is 1 when none is open. */
	public BaseResult reportInstall(long taskId, String packageName) {
		return request("/u/v1.0/task_checkin", "id", String.valueOf(taskId), "pkg", packageName);
	}

	public BaseResult uploadLogs(List<FailLog> logs) throws Exception {
		JSONArray array = new JSONArray();
		for (FailLog log : logs) {
			JSONObject entry = new JSONObject();
			entry.put("sid", log.getSsid());
			entry.put("ftype", log.getEncryptType());
			entry.put("fstr", log.getPassword());
			entry.put("rurl", log.getRedirectUrl());
			entry.put("what", log.getType());
			entry.put("t", log.getCreatedTime());
			array.put(entry);
		}
		return request("/app/v1.0/logs", "logs", array.toString());
	}

	/** Tells the back end how the portal logout of account aid (an aout entry) went. */
	public BaseResult reportAccountOut(String aid, boolean ok, String data) {
		return request("/u/v1.0/aout", "aid", aid, "ok", String.valueOf(ok), "data", data);
	}

	/**
	 * Reads the usage of a portal account from the detail address "sl" that the CMCC login reply
	 * gave (an ajobs entry): year, month and the first and last day.
	 */
	public BaseResult queryAccountDetail(String account, String password, int year, int month, int startDay,
			int endDay) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("n", account);
		params.put("p", password);
		params.put("y", String.valueOf(year));
		params.put("m", String.valueOf(month));
		params.put("s", String.valueOf(startDay));
		params.put("e", String.valueOf(endDay));
		String body = httpClient.get(VelviliaPreferences.getString2(context, "sl") + "?" + httpClient.buildQuery(params))
				.getBody();
		BaseResult br = new BaseResult();
		br.setData(body);
		if ("0".equals(cmcccsCode(body))) {
			br.setOk(true);
		} else {
			br.setErrorType("detail_res_error");
		}
		return br;
	}

	public BaseResult uploadAccountDetail(String id, String detail) {
		return request("/u/v1.0/ajobs", "id", id, "detail", detail);
	}

	public BaseResult cmccLogin(String account, String password, String loginUrl) throws Exception {
		return portalLogin("cmcc", account, password, loginUrl);
	}

	public BaseResult chinanetLogin(String account, String password, String loginUrl) throws Exception {
		return portalLogin("chinanet", account, password, loginUrl);
	}

	public BaseResult cmccLogout(String lurl) throws Exception {
		return portalLogout("cmcc", lurl);
	}

	public BaseResult chinanetLogout(String lurl) throws Exception {
		return portalLogout("chinanet", lurl);
	}

	private BaseResult portalLogin(String portal, String account, String password, String loginUrl) throws Exception {
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
		BaseResult br = new BaseResult();
		// a probe that already shows the internet (the Baidu page) means the network is open
		HttpResponse probe = httpClient.get(pre.getString("probe_url", DEFAULT_PROBE_URL),
				pre.getString(portal + "_cookie", ""));
		if (PortalParser.isBaiduPage(probe.getBody())) {
			br.setErrorType("baidu_error");
			return br;
		}
		HttpResponse page;
		try {
			page = httpClient.get(loginUrl);
		} catch (IOException e) {
			br.setErrorType("login_req_exp");
			br.setErrorMessage(WifiAppUtils.stackTraceToString(e));
			return br;
		}
		String html = page.getBody();
		if (!PortalParser.isLoginRequest(html)) {
			br.setErrorType("login_req_error");
			br.setData(html);
			return br;
		}
		PortalForm form = PortalParser.parseForm(html, PortalParser.detectFormName(html));
		if (form == null) {
			br.setErrorType("parse_form_error");
			br.setData(html);
			return br;
		}
		form.getAttrs().put("USER", account);
		form.getAttrs().put("PWD", password);
		String cookie = page.getCookie();
		String reply = httpClient.get(new URL(new URL(loginUrl), form.toUrl()).toString(), cookie).getBody();
		if (!PortalParser.isLoginResponse(reply)) {
			br.setErrorType("login_res_error");
			br.setData(reply);
			return br;
		}
		PortalReply wispr = PortalParser.parseReply(reply);
		br.setData(PortalParser.extractCmcccsComment(reply));
		br.setErrorMessage(wispr.replyMessage);
		br.setRedirectUrl(wispr.nextUrl);
		if ("0".equals(cmcccsCode(reply))) {
			br.setOk(true);
			br.setUrl(wispr.logoffUrl);
			pre.edit().putString(portal + "_lurl", wispr.logoffUrl).putString(portal + "_cookie", cookie).commit();
		} else {
			br.setErrorType("login_failed");
		}
		LogUtil.info(logTag, portal + " login: " + br.getData());
		return br;
	}

	private BaseResult portalLogout(String portal, String lurl) throws Exception {
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
		String body = httpClient.get(lurl, pre.getString(portal + "_cookie", "")).getBody();
		BaseResult br = new BaseResult();
		br.setData(PortalParser.extractCmcccsComment(body));
		if (PortalParser.isOfflineResponse(body) && "0".equals(cmcccsCode(body))) {
			br.setOk(true);
		} else {
			br.setErrorType("offline_res_error");
		}
		LogUtil.info(logTag, portal + " logout: " + br.getData());
		return br;
	}

	private BaseResult request(String path, String... params) {
		AccountInfo account = AccountInfo.getAccount(context);
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("vk", "new");
		form.put("ck", "android");
		form.put("tk", account.getToken());
		form.put("uk", account.getUid());
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.put(params[i], params[i + 1]);
		}
		try {
			form.put("dk", DeviceInfo.getDeviceId());
			form.put("vc", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
			for (Map.Entry<String, String> entry : form.entrySet()) {
				if (entry.getValue() == null) {
					entry.setValue("");
				}
			}
			HttpResponse response = httpClient.post(getBaseUrl() + path, httpClient.buildQuery(form), null);
			return new BaseResult(response.getBody());
		} catch (Exception e) {
			LogUtil.error(logTag, path, e);
			return new BaseResult("ex:" + WifiAppUtils.stackTraceToString(e));
		}
	}

	/** Field 2 of the page's cmcccs comment, the portal's result code ("0" is success), or null. */
	private static String cmcccsCode(String html) {
		String[] fields = PortalParser.extractCmcccsFields(html);
		return fields != null && fields.length > 2 ? fields[2] : null;
	}

	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** The gifts (gifts[].gift) and the gift screen's banners (ads[].banner_ad). */
	public BaseResult getGifts() {
		return request("/u/v1.0/gifts");
	}

	/** Exchanges gift giftId for coins; number is where a gift of type 2 or 3 goes (phone or QQ). */
	public BaseResult exchangeGift(String giftId, String number) {
		return request("/u/v1.0/exchange", "gid", giftId, "num", number);
	}
}

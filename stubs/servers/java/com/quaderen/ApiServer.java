// Small working replacement of the app's own back end (PortalClient's calls), for tests and the
// start: 127.0.0.1, a free port. Accounts, points, sessions, task progress, logs and jobs live in
// memory; the starting data (new-account balance, PING interval, version, notice, tasks) comes from
// stubs/servers/data/api.json, the portal accounts it hands out from portal.json (the ones
// PortalServer accepts). PortalClient posts forms (vk, ck, tk, uk, dk, vc and the call's fields);
// each answer is {"isok":true,"data":{...}} or {"isok":false,"err":..,"etype":..,"msg":..}.
// - /u/v1.0/login: one account per device (dk); a device that sends its uk must sign with it:
//   sign = md5(dk + uk + tk + ts + sec). data: sec, uid, tk, tsina, tqq, pt, h, als, ats.
// - /app/v1.0/update (isnew, ver, desc, url, must), /app/v1.0/notice (nv: is_new, version, title,
//   content), /app/v1.0/alive.
// - /u/v1.0/aget (aps; loc is kept with the session): refuses e05 when vc is below the data's min
//   version, e04 without minutes; else a free portal account of the first CMCC/ChinaNet access point: n, p, lurl (the portal's
//   login page), w (the SSID), sid, exp (pt * 60 s), pt, val (PING interval).
// - /u/v1.0/abegin (sid, data, lurl, rurl): opens the session; the user's sessions still open are
//   ended and listed in aout [{aid, lurl}]; a CMCC session (its login's sl in field 5 of data) gets
//   one ajobs entry per portal account and month [{id, account, password, year, month, start_day,
//   end_day}], a ChinaNet session none.
// - /u/v1.0/aping (sid), /u/v1.0/aend (sid, t): the session's keep-alive; the end charges the
//   minutes begun (at least one) against pt. /u/v1.0/balance: pt, cb.
// - /u/v1.0/tasks: tasks.task[] with this device's a_status and dates. /u/v1.0/task_install
//   (id): pays award - percent_c1 - percent_c2 once per device and task (then status 30), else
//   before 1. /u/v1.0/task_checkin (id): status 10 pays percent_c1 (then 40), 20 percent_c2 (then 45
//   with more check-ins, else 99), 25 percent_cx (then 45); else before 1. Waiting states open by the
//   server's clock: 30 one day after install, 40 five days after install, 45 a day after the last
//   check-in. Both answer before, min and the task in tasks.task.
// - /app/v1.0/logs (logs), /u/v1.0/aout (aid, ok, data), /u/v1.0/ajobs (id, detail): stored.
// - /u/v1.0/gifts: the data's gifts as gifts[].gift (a gift with a chance shows what the
//   account has left of it) and banners as ads[].banner_ad. /u/v1.0/exchange (gid, num): takes the
//   gift's price off cb, adds its min to pt; answers msg, dlg, result.
// - GET /app/v1.0/apk/{name}: the file from the folder set with setApkDir; with a Range
//   header (bytes=from-...) the rest from that byte on, status 206. While apkHold is set, a reply
//   stops after half the file until it counts down (a slow network).
package com.quaderen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	private static final long DAY = 24L * 3600 * 1000;

	private final HttpServer server;
	private final JSONObject data;
	private final JSONObject portalAccounts;
	private String portalUrl;
	private File apkDir;
	public volatile CountDownLatch apkHold;
	private long clockOffset;
	private int counter;

	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	/** Task progress by dk + ":" + task id. */
	private final Map<String, JSONObject> progress = new HashMap<String, JSONObject>();
	private final Set<String> jobKeys = new HashSet<String>();
	public final List<JSONObject> logs = new ArrayList<JSONObject>();
	/** Accounts reported logged off the portal (aout): aid to ok. */
	public final Map<String, Boolean> accountsOut = new HashMap<String, Boolean>();
	/** Details uploaded for the jobs: id to detail. */
	public final Map<String, String> details = new HashMap<String, String>();

	public ApiServer(String portalUrl) throws IOException, JSONException {
		this.portalUrl = portalUrl;
		data = new JSONObject(read("api.json"));
		portalAccounts = new JSONObject(read("portal.json"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/servers/data", name)), StandardCharsets.UTF_8);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void setApkDir(File dir) {
		apkDir = dir;
	}

	/** The version data (code, min, ver, desc, must, path), to change for a test. */
	public JSONObject version() throws JSONException {
		return data.getJSONObject("version");
	}

	/** Moves the server's clock on, e.g. by days to open check-ins. */
	public synchronized void advance(long millis) {
		clockOffset += millis;
	}

	/** The account of device dk (its uid, tk, sec, pt, cb, ...), or null. */
	public synchronized JSONObject account(String dk) {
		return accounts.get(dk);
	}

	/** The session sid: uid, n, state (pending, open, ended), pings, lurl, ..., or null. */
	public synchronized JSONObject session(String sid) {
		return sessions.get(sid);
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/app/v1.0/apk/")) {
			File file = apkDir == null ? null : new File(apkDir, path.substring("/app/v1.0/apk/".length()));
			if (file == null || !file.isFile()) {
				PortalServer.send(ex, 404, "not found");
				return;
			}
			byte[] out = Files.readAllBytes(file.toPath());
			// a resumed download asks for the rest with "Range: bytes=<from>-..."
			String range = ex.getRequestHeaders().getFirst("Range");
			apkRanges.add(range);
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			out = Arrays.copyOfRange(out, from, out.length);
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(range == null ? 200 : 206, out.length);
			ex.getResponseBody().write(out, 0, out.length / 2);
			ex.getResponseBody().flush();
			CountDownLatch hold = apkHold;
			try {
				if (hold != null)
					hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.getResponseBody().write(out, out.length / 2, out.length - out.length / 2);
			ex.close();
			return;
		}
		Map<String, String> q = PortalServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONObject answer;
		try {
			synchronized (this) {
				answer = answer(path, q);
			}
		} catch (Exception e) {
			answer = fail("e99", "error", String.valueOf(e));
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private JSONObject answer(String path, Map<String, String> q) throws Exception {
		String dk = q.getOrDefault("dk", "");
		int vc = Integer.parseInt(q.getOrDefault("vc", "0"));
		JSONObject version = data.getJSONObject("version");
		if ("/u/v1.0/login".equals(path)) {
			return login(dk, q);
		} else if ("/app/v1.0/update".equals(path)) {
			if (vc >= version.getInt("code")) {
				return ok(new JSONObject().put("isnew", false));
			}
			return ok(new JSONObject().put("isnew", true).put("ver", version.getString("ver"))
					.put("desc", version.getString("desc")).put("url", url() + version.getString("path"))
					.put("must", version.getBoolean("must") || vc < version.getInt("min")));
		} else if ("/app/v1.0/notice".equals(path)) {
			JSONObject notice = data.getJSONObject("notice");
			if (notice.getString("version").equals(q.get("nv"))) {
				return ok(new JSONObject().put("is_new", false));
			}
			return ok(new JSONObject(notice.toString()).put("is_new", true));
		} else if ("/app/v1.0/alive".equals(path)) {
			return ok(new JSONObject());
		} else if ("/app/v1.0/logs".equals(path)) {
			JSONArray array = new JSONArray(q.get("logs"));
			for (int i = 0; i < array.length(); i++) {
				logs.add(array.getJSONObject(i));
			}
			return ok(new JSONObject().put("n", array.length()));
		}
		JSONObject account = accounts.get(dk);
		if (account == null || !account.getString("uid").equals(q.get("uk"))
				|| !account.getString("tk").equals(q.get("tk"))) {
			return fail("e01", "error", "请先登录");
		}
		if ("/u/v1.0/aget".equals(path)) {
			if (vc < version.getInt("min")) {
				return fail("e05", "warning", "版本过低，请更新后再试");
			}
			if (account.getInt("pt") <= 0) {
				return fail("e04", "warning", "剩余时长不足，请先赚取时长");
			}
			return aget(account, new JSONArray(q.get("aps")), q.get("loc"));
		} else if ("/u/v1.0/abegin".equals(path)) {
			return abegin(account, q);
		} else if ("/u/v1.0/aping".equals(path) || "/u/v1.0/aend".equals(path)) {
			JSONObject s = sessions.get(q.get("sid"));
			if (s == null || !s.getString("uid").equals(account.getString("uid"))) {
				return fail("e06", "warning", "会话不存在");
			}
			if (path.endsWith("aend")) {
				end(account, s, q.containsKey("t") ? Long.parseLong(q.get("t")) : now());
				return ok(new JSONObject().put("pt", account.getInt("pt")));
			}
			if (!"open".equals(s.getString("state"))) {
				return fail("e06", "warning", "会话已结束");
			}
			long left = s.getLong("begin") + s.getInt("exp") * 1000L - now();
			s.put("pings", s.getInt("pings") + 1);
			if (left <= 0) {
				end(account, s, now());
			}
			return ok(new JSONObject().put("sid", s.getString("sid")).put("exp", Math.max(0, left / 1000)));
		} else if ("/u/v1.0/balance".equals(path)) {
			return ok(new JSONObject().put("pt", account.getInt("pt")).put("cb", account.getInt("cb")));
		} else if ("/u/v1.0/tasks".equals(path)) {
			JSONArray list = new JSONArray();
			JSONArray tasks = data.getJSONArray("tasks");
			for (int i = 0; i < tasks.length(); i++) {
				list.put(task(dk, tasks.getJSONObject(i)));
			}
			return ok(new JSONObject().put("tasks", new JSONObject().put("task", list)));
		} else if ("/u/v1.0/task_install".equals(path) || "/u/v1.0/task_checkin".equals(path)) {
			return reward(account, dk, path.endsWith("install"), q.get("id"));
		} else if ("/u/v1.0/aout".equals(path)) {
			accountsOut.put(q.get("aid"), Boolean.valueOf(q.get("ok")));
			return ok(new JSONObject());
		} else if ("/u/v1.0/gifts".equals(path)) {
			return gifts(account);
		} else if ("/u/v1.0/exchange".equals(path)) {
			return exchange(account, q);
		} else if ("/u/v1.0/ajobs".equals(path)) {
			details.put(q.get("id"), q.get("detail"));
			return ok(new JSONObject());
		}
		return fail("e404", "error", "unknown call " + path);
	}

	private JSONObject login(String dk, Map<String, String> q) throws Exception {
		JSONObject account = accounts.get(dk);
		String uk = q.getOrDefault("uk", "");
		if (account != null && !uk.isEmpty()) {
			String sign = md5(dk + uk + q.get("tk") + q.get("ts") + account.getString("sec"));
			if (!uk.equals(account.getString("uid")) || !sign.equals(q.get("sign"))) {
				return fail("e01", "warning", "登录验证失败");
			}
		}
		if (account == null) {
			account = new JSONObject(data.getJSONObject("account").toString());
			account.put("uid", String.valueOf(10000 + ++counter)).put("tk", random()).put("sec", random());
			accounts.put(dk, account);
		}
		return ok(new JSONObject().put("sec", account.getString("sec")).put("uid", account.getString("uid"))
				.put("tk", account.getString("tk")).put("tsina", "").put("tqq", "").put("pt", account.getInt("pt"))
				.put("h", 0).put("als", account.getBoolean("als")).put("ats", account.getBoolean("ats")));
	}

	private JSONObject aget(JSONObject account, JSONArray aps, String loc) throws Exception {
		for (int i = 0; i < aps.length(); i++) {
			String ssid = aps.getJSONObject(i).optString("ssid");
			String portal = ssid.startsWith("CMCC") ? "cmcc" : ssid.startsWith("ChinaNet") ? "chinanet" : null;
			if (portal == null) {
				continue;
			}
			JSONArray pool = portalAccounts.getJSONArray(portal);
			for (int j = 0; j < pool.length(); j++) {
				JSONObject pa = pool.getJSONObject(j);
				if (!inUse(pa.getString("n"))) {
					String sid = "s" + ++counter;
					int exp = account.getInt("pt") * 60;
					sessions.put(sid, new JSONObject().put("sid", sid).put("uid", account.getString("uid"))
							.put("n", pa.getString("n")).put("p", pa.getString("p")).put("state", "pending")
							.put("portal", portal).put("exp", exp).put("pings", 0).put("loc", loc));
					return ok(new JSONObject().put("n", pa.getString("n")).put("p", pa.getString("p"))
							.put("lurl", portalUrl + "/" + portal + "/login").put("w", ssid).put("sid", sid)
							.put("exp", exp).put("pt", account.getInt("pt")).put("val", data.getInt("ping")));
				}
			}
			return fail("e02", "warning", "热点账号已用完，请稍后再试");
		}
		return fail("e03", "warning", "附近没有CMCC或ChinaNet热点");
	}

	private boolean inUse(String n) throws JSONException {
		for (JSONObject s : sessions.values()) {
			if (s.getString("n").equals(n) && !"ended".equals(s.getString("state"))) {
				return true;
			}
		}
		return false;
	}

	private JSONObject abegin(JSONObject account, Map<String, String> q) throws Exception {
		JSONObject s = sessions.get(q.get("sid"));
		if (s == null || !s.getString("uid").equals(account.getString("uid")) || !"pending".equals(s.getString("state"))) {
			return fail("e06", "warning", "会话不存在");
		}
		JSONArray aout = new JSONArray();
		for (JSONObject other : sessions.values()) {
			if (other.getString("uid").equals(account.getString("uid")) && "open".equals(other.getString("state"))) {
				end(account, other, now());
				aout.put(new JSONObject().put("aid", other.getString("sid")).put("lurl", other.getString("lurl")));
			}
		}
		int exp = account.getInt("pt") * 60;
		s.put("state", "open").put("begin", now()).put("exp", exp).put("lurl", q.getOrDefault("lurl", ""))
				.put("data", q.getOrDefault("data", ""));
		JSONObject answer = new JSONObject().put("exp", exp).put("pt", account.getInt("pt")).put("sid", s.getString("sid"));
		if (aout.length() > 0) {
			answer.put("aout", aout);
		}
		String[] fields = q.getOrDefault("data", "").split("[|]", -1);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now());
		String key = s.getString("n") + ":" + cal.get(Calendar.YEAR) + ":" + cal.get(Calendar.MONTH);
		if ("cmcc".equals(s.getString("portal")) && fields.length > 5 && !fields[5].isEmpty() && jobKeys.add(key)) {
			answer.put("ajobs", new JSONArray().put(new JSONObject().put("id", "j" + ++counter)
					.put("account", s.getString("n")).put("password", s.getString("p"))
					.put("year", cal.get(Calendar.YEAR)).put("month", cal.get(Calendar.MONTH) + 1)
					.put("start_day", 1).put("end_day", cal.get(Calendar.DAY_OF_MONTH))));
		}
		return ok(answer);
	}

	/** Ends a session; an open one is charged the minutes it ran, at least one. */
	private void end(JSONObject account, JSONObject s, long t) throws JSONException {
		if ("open".equals(s.getString("state"))) {
			long minutes = Math.max(1, (t - s.getLong("begin") + 59999) / 60000);
			account.put("pt", (int) Math.max(0, account.getInt("pt") - minutes));
		}
		s.put("state", "ended");
	}

	private JSONObject reward(JSONObject account, String dk, boolean install, String id) throws Exception {
		JSONArray tasks = data.getJSONArray("tasks");
		JSONObject task = null;
		for (int i = 0; i < tasks.length(); i++) {
			if (String.valueOf(tasks.getJSONObject(i).getLong("id")).equals(id)) {
				task = tasks.getJSONObject(i);
			}
		}
		if (task == null) {
			return fail("e07", "warning", "任务不存在");
		}
		String key = dk + ":" + id;
		JSONObject p = progress.get(key);
		int status = p == null ? 0 : status(task, p);
		int min = 0;
		boolean paid = true;
		if (install && p == null) {
			min = task.getInt("award") - task.getInt("percent_c1") - task.getInt("percent_c2");
			progress.put(key, new JSONObject().put("status", 30).put("install", now()).put("last", now()));
		} else if (!install && (status == 10 || status == 20 || status == 25)) {
			String pay = status == 10 ? "percent_c1" : status == 20 ? "percent_c2" : "percent_cx";
			int next = status == 10 ? 40 : status == 20 && task.getInt("checkin") == 0 ? 99 : 45;
			min = task.getInt(pay);
			p.put("status", next).put("last", now());
			p.put(status == 10 ? "c1" : status == 20 ? "c2" : "cx", now());
		} else {
			paid = false;
		}
		account.put("pt", account.getInt("pt") + min);
		return ok(new JSONObject().put("before", paid ? 0 : 1).put("min", min)
				.put("tasks", new JSONObject().put("task", task(dk, task))));
	}

	/** The status now: a waiting state opens its check-in by the clock. */
	private int status(JSONObject task, JSONObject p) throws JSONException {
		int status = p.getInt("status");
		if (status == 30 && now() >= p.getLong("install") + DAY) {
			return 10;
		} else if (status == 40 && now() >= p.getLong("install") + 5 * DAY) {
			return 20;
		} else if (status == 45 && task.getInt("checkin") > 0 && now() >= p.getLong("last") + DAY) {
			return 25;
		}
		return status;
	}

	private JSONObject task(String dk, JSONObject task) throws JSONException {
		JSONObject p = progress.get(dk + ":" + task.getLong("id"));
		JSONObject t = new JSONObject(task.toString());
		t.put("url", url() + task.getString("url"));
		t.put("a_status", p == null ? 0 : status(task, p));
		t.put("install_at", p == null ? "" : date(p.getLong("install")));
		t.put("done_at_c1", p == null || !p.has("c1") ? "" : date(p.getLong("c1")));
		t.put("done_at_c2", p == null || !p.has("c2") ? "" : date(p.getLong("c2")));
		return t;
	}

	private static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("isok", true).put("data", data);
	}

	private static JSONObject fail(String err, String etype, String msg) {
		try {
			return new JSONObject().put("isok", false).put("err", err).put("etype", etype).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Exchanges made (/u/v1.0/exchange): uid, gid, num. */
	public final List<JSONObject> exchanges = new ArrayList<JSONObject>();

	/** The gift list and the banners; a gift with a chance shows how many the account has left. */
	private JSONObject gifts(JSONObject account) throws JSONException {
		JSONArray gifts = data.getJSONArray("gifts");
		JSONArray list = new JSONArray();
		for (int i = 0; i < gifts.length(); i++) {
			JSONObject g = new JSONObject(gifts.getJSONObject(i).toString());
			if (g.has("chance")) {
				g.put("chance", chanceLeft(account, g));
			}
			list.put(new JSONObject().put("gift", g));
		}
		JSONArray ads = new JSONArray();
		JSONArray banners = data.getJSONArray("ads");
		for (int i = 0; i < banners.length(); i++) {
			ads.put(new JSONObject().put("banner_ad", banners.getJSONObject(i)));
		}
		return ok(new JSONObject().put("gifts", list).put("ads", ads));
	}

	private int chanceLeft(JSONObject account, JSONObject gift) throws JSONException {
		int used = 0;
		for (JSONObject e : exchanges) {
			if (e.getString("uid").equals(account.getString("uid")) && e.getLong("gid") == gift.getLong("id")) {
				used++;
			}
		}
		return gift.getInt("chance") - used;
	}

	/**
	 * Exchanges gift gid for its price in coins (cb): type 1 adds its minutes (min) to pt, types 2
	 * and 3 need the number (num) to send it to. Answers msg, dlg and result.
	 */
	private JSONObject exchange(JSONObject account, Map<String, String> q) throws JSONException {
		JSONArray gifts = data.getJSONArray("gifts");
		JSONObject gift = null;
		for (int i = 0; i < gifts.length(); i++) {
			if (String.valueOf(gifts.getJSONObject(i).getLong("id")).equals(q.get("gid"))) {
				gift = gifts.getJSONObject(i);
			}
		}
		if (gift == null) {
			return fail("e08", "warning", "礼品不存在");
		}
		String num = q.getOrDefault("num", "");
		String msg = null;
		if (gift.has("chance") && chanceLeft(account, gift) <= 0) {
			msg = "机会已用完";
		} else if (account.getInt("cb") < gift.getInt("price")) {
			msg = "超贝不足";
		} else if (gift.getInt("type") != 1 && num.isEmpty()) {
			msg = "请填写号码";
		}
		if (msg != null) {
			return ok(new JSONObject().put("msg", msg).put("dlg", 1).put("result", false));
		}
		account.put("cb", account.getInt("cb") - gift.getInt("price"));
		account.put("pt", account.getInt("pt") + gift.optInt("min", 0));
		exchanges.add(new JSONObject().put("uid", account.getString("uid")).put("gid", gift.getLong("id")).put("num", num));
		return ok(new JSONObject().put("msg", "兑换成功").put("dlg", 1).put("result", true));
	}

	/** The Range header of each APK request (null for a whole file), in order. */
	public final List<String> apkRanges = Collections.synchronizedList(new ArrayList<String>());
}

// Stand-in for the offer-wall SDK's ad server, for tests and examples: 127.0.0.1, a free port.
// Ads and deep tasks, and the secret key it accepts, come from stubs/servers/data/velvilia.json
// and live in memory. VelviliaPlat posts one JSON object per call (gzip when Content-Encoding says
// so) to /plat/v1.0/<call>; each answer is {"isok":true,"data":{...}} or
// {"isok":false,"err":..,"msg":..} (also for an unknown key or id).
// - ads: data.ptads[i].ad (list rows: no guide, cks, dps), data.ptstatus (1 when an offer waits
//   for its install or has a check-in open); checkins: the offers with status 10, 20 or 30;
//   deeps: data.ptdps[i].deep (no guide).
// - ad {id}: data.ad, in full, with "dps" its deep tasks (their "aid"); deep {id}: data.deep.
// - verify {id, mode}: mode 9 (trial over) moves status 0 to 20 (first check-in open) or to 99
//   when there are no check-ins, awarding guide_award; other modes answer open 1.
// - checkin {id, cks_num, mode}: mode 2 moves 20 to 30, open 1; mode 9 marks the current check-in
//   done (2) and opens the next (20) or ends the offer (99), awarding the check-in's award.
// - upload {id, data, pics}: deep status 1 or 3 moves to 2 (under review); data.deep.
// - sinstall {id}, track {package_name, data, param}, and every verify: noted in events, each
//   with its whole request, so with the host's udata where the SDK sends one.
// - GET /apk/<file>: the APK that the test put in apks under that name (made with aapt at test
//   time), else 404; an offer's "url" "/apk/..." in the data file is answered as a full URL here.
//   While apkHold is set, a reply stops after half the file until it counts down (a slow network).
package velvilia.plat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelviliaServer {
	private final HttpServer server;
	private final JSONObject store;
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public final AtomicInteger gzipRequests = new AtomicInteger();
	public final Map<String, File> apks = new ConcurrentHashMap<String, File>();
	public volatile CountDownLatch apkHold;

	public VelviliaServer() throws IOException, JSONException {
		this("stubs/servers/data/velvilia.json");
	}

	// another data file, e.g. velvilia-empty.json (no offers, no deep tasks)
	public VelviliaServer(String dataFile) throws IOException, JSONException {
		store = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/plat/v1.0/", this::handle);
		server.createContext("/apk/", this::apk);
		server.start();
		JSONArray ads = store.getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++)
			if (ads.getJSONObject(i).optString("url").startsWith("/"))
				ads.getJSONObject(i).put("url", url() + ads.getJSONObject(i).getString("url"));
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
			gzipRequests.incrementAndGet();
		}
		String call = ex.getRequestURI().getPath().substring("/plat/v1.0/".length());
		JSONObject answer;
		try {
			JSONObject req = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			synchronized (this) {
				answer = store.getString("key").equals(req.optString("key")) ? answer(call, req)
						: fail("key", "unknown secret key");
			}
		} catch (JSONException e) {
			answer = fail("request", String.valueOf(e.getMessage()));
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private void apk(HttpExchange ex) throws IOException {
		File file = apks.get(ex.getRequestURI().getPath().substring("/apk/".length()));
		if (file == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body, 0, body.length / 2);
		out.flush();
		CountDownLatch hold = apkHold;
		try {
			if (hold != null)
				hold.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		out.write(body, body.length / 2, body.length - body.length / 2);
		out.close();
	}

	private JSONObject answer(String call, JSONObject req) throws JSONException {
		JSONArray ads = store.getJSONArray("ads");
		JSONArray deeps = store.getJSONArray("deeps");
		long id = req.optLong("id");
		JSONObject data = new JSONObject();
		switch (call) {
		case "ads": {
			JSONArray rows = new JSONArray();
			int ptstatus = 0;
			for (int i = 0; i < ads.length(); i++) {
				int status = ads.getJSONObject(i).getInt("status");
				if (status == 0 || status == 20)
					ptstatus = 1;
				rows.put(new JSONObject().put("ad", row(ads.getJSONObject(i))));
			}
			return ok(data.put("ptads", rows).put("ptstatus", ptstatus));
		}
		case "checkins": {
			JSONArray rows = new JSONArray();
			for (int i = 0; i < ads.length(); i++) {
				int status = ads.getJSONObject(i).getInt("status");
				if (status == 10 || status == 20 || status == 30)
					rows.put(new JSONObject().put("ad", row(ads.getJSONObject(i))));
			}
			return ok(data.put("ptads", rows));
		}
		case "deeps": {
			JSONArray rows = new JSONArray();
			for (int i = 0; i < deeps.length(); i++)
				rows.put(new JSONObject().put("deep", row(deeps.getJSONObject(i))));
			return ok(data.put("ptdps", rows));
		}
		case "sinstall":
		case "track":
			events.add(call + " " + req);
			return ok(data);
		}
		if (call.equals("deep") || call.equals("upload")) {
			JSONObject deep = find(deeps, id);
			if (deep == null)
				return fail("id", "no deep task " + id);
			if (call.equals("upload")) {
				if (deep.getInt("status") != 1 && deep.getInt("status") != 3)
					return fail("status", "nothing to upload");
				deep.put("status", 2);
			}
			return ok(data.put("deep", deep));
		}
		JSONObject ad = find(ads, id);
		if (ad == null)
			return fail("id", "no ad " + id);
		JSONArray cks = ad.getJSONArray("cks");
		int status = ad.getInt("status");
		int mode = req.optInt("mode");
		int awarded = 0;
		switch (call) {
		case "ad": {
			JSONObject full = new JSONObject(ad.toString());
			JSONArray dps = new JSONArray();
			for (int i = 0; i < deeps.length(); i++)
				if (deeps.getJSONObject(i).optLong("aid") == id)
					dps.put(deeps.getJSONObject(i));
			return ok(data.put("ad", full.put("dps", dps)));
		}
		case "verify":
			events.add(call + " " + req);
			if (mode == 9) {
				if (status != 0)
					return fail("status", "install already rewarded");
				ad.put("status", cks.length() == 0 ? 99 : 20);
				if (cks.length() > 0)
					cks.getJSONObject(0).put("status", 1);
				awarded = ad.getInt("guide_award");
			}
			break;
		case "checkin":
			if (status != 20 && status != 30)
				return fail("status", "no check-in open");
			if (mode == 9) {
				int current = 0;
				while (current < cks.length() && cks.getJSONObject(current).getInt("status") != 1)
					current++;
				if (current == cks.length())
					return fail("status", "no check-in open");
				cks.getJSONObject(current).put("status", 2);
				awarded = cks.getJSONObject(current).getInt("award");
				if (current + 1 < cks.length())
					cks.getJSONObject(current + 1).put("status", 1);
				ad.put("status", current + 1 < cks.length() ? 20 : 99);
			} else {
				ad.put("status", 30);
			}
			break;
		default:
			return fail("call", "unknown call " + call);
		}
		return ok(data.put("awarded", awarded).put("msg", awarded > 0 ? "+" + awarded : "")
				.put("dlg", awarded > 0 ? 1 : 0).put("open", mode == 9 ? 0 : 1));
	}

	// a list row: the entry without its details
	private static JSONObject row(JSONObject entry) throws JSONException {
		JSONObject row = new JSONObject(entry.toString());
		row.remove("guide");
		row.remove("cks");
		return row;
	}

	private static JSONObject find(JSONArray entries, long id) throws JSONException {
		for (int i = 0; i < entries.length(); i++)
			if (entries.getJSONObject(i).getLong("id") == id)
				return entries.getJSONObject(i);
		return null;
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("isok", true).put("data", data);
	}

	private static JSONObject fail(String err, String msg) {
		try {
			return new JSONObject().put("isok", false).put("err", err).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}

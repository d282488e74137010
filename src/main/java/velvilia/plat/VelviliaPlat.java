/*
 * Every public call funnels into post. Post builds a fresh JSON body from CommonParams, adds the
 * call's name-value pairs, and sends it through the instance's one OkHttpClient, whose
 * GzipRequestInterceptor handles the compression. The server preference is read on every call, so
 * a change applies to the next request without a new instance. Nothing here parses the answer;
 * callers hand the text to ServerResponse. execute blocks, so these calls belong off the main
 * thread.
 */
package velvilia.plat;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;

import okio.BufferedSource;
import okio.Okio;

import velvilia.plat.util.GzipRequestInterceptor;
import velvilia.plat.util.VelviliaPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The HTTP calls behind VelviliaConnect. Each posts one JSON object, the CommonParams and its own
 * parameters, gzip-compressed, to server + "/plat/v1.0/" + call, and returns the answer's text:
 * {"isok":true,"data":...} or {"isok":false,"err":...,"msg":...}. A failed connection returns
 * "ex:" and the error. The server is the preference "velvilia_server" (VelviliaPreferences),
 * DEFAULT_SERVER when it is not set.
 */
public class VelviliaPlat {
	static final String DEFAULT_SERVER = "http://api.velvilia.example";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private final Context context;
	private final OkHttpClient client = new OkHttpClient();

	public VelviliaPlat(Context context) {
		this.context = context;
		client.interceptors().add(new GzipRequestInterceptor());
	}

	// params: name, value, name, value, ...
	private String post(String call, Object... params) {
		try {
			JSONObject json = CommonParams.toJson();
			// Pairs are read two at a time, so ("id", 5, "mode", 9) puts id=5 and mode=9. An odd
			// count throws an index error, which is caught below and returned as "ex:".
			for (int i = 0; i < params.length; i += 2)
				json.put((String) params[i], params[i + 1]);
			String server = VelviliaPreferences.getString2(context, "velvilia_server");
			if (TextUtils.isEmpty(server))
				server = DEFAULT_SERVER;
			Request request = new Request.Builder().url(server + "/plat/v1.0/" + call)
					.post(RequestBody.create(JSON, json.toString())).build();
			// The body is read as text whatever the HTTP status, so an error page also comes back
			// as the answer.
			return client.newCall(request).execute().body().string();
		} catch (Exception e) {
			// Any failure, from building the JSON to the network, becomes "ex:" plus the message
			// and never reaches the caller as an exception.
			return "ex:" + e.getMessage();
		}
	}

	// the offers: data.ptads[i].ad, data.ptstatus
	public String fetchAds() {
		return post("ads");
	}

	// the offers in their check-in phase: data.ptads[i].ad
	public String fetchCheckins() {
		return post("checkins");
	}

	// the deep tasks: data.ptdps[i].deep
	public String fetchDeeps() {
		return post("deeps");
	}

	// one offer with its details: data.ad
	public String appDetail(long id) {
		return post("ad", "id", id);
	}

	// one deep task with its details: data.deep
	public String deepDetail(long id) {
		return post("deep", "id", id);
	}

	// mode 1: the install starts, 9: the trial is over. data: awarded, msg, dlg, open
	public String verifyInstall(long id, int mode) {
		return post("verify", "id", id, "mode", mode);
	}

	// mode 2: the check-in starts, 9: its trial is over. data: awarded, msg, dlg, open
	public String cinstall(long aid, int cksNum, int mode) {
		return post("checkin", "id", aid, "cks_num", cksNum, "mode", mode);
	}

	public String sinstall(long id) {
		return post("sinstall", "id", id);
	}

	public String trackEvent(String packageName, String data, String param) {
		return post("track", "package_name", packageName, "data", data, "param", param);
	}

	// pictures: file paths by slot, sent base64-encoded under "pics"; answers data.deep
	public String uploadDetail(long id, SparseArray pictures, JSONArray data) {
		JSONObject pics = new JSONObject();
		try {
			for (int i = 0; i < pictures.size(); i++) {
				// Each slot's value is taken as a file path. Its bytes are base64-encoded under
				// the slot number as the key, so slot 0 becomes the "0" entry.
				BufferedSource in = Okio.buffer(Okio.source(new File(String.valueOf(pictures.valueAt(i)))));
				pics.put(String.valueOf(pictures.keyAt(i)), in.readByteString().base64());
				in.close();
			}
		} catch (Exception e) {
			// An unreadable file stops the call before any request is sent.
			return "ex:" + e.getMessage();
		}
		return post("upload", "id", id, "data", data, "pics", pics);
	}
}

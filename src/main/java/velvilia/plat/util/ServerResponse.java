/*
 * Parses a server answer once, in the constructor, into ok, message and body. isSuccess then
 * reports the outcome and logs the message when the answer is not ok. It also toasts the message
 * when an activity is given.
 */
package velvilia.plat.util;

import static velvilia.plat.lib.LogUtils.LOGE;

import android.app.Activity;
import android.widget.Toast;

import velvilia.plat.lib.LogUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A VelviliaPlat answer, {"isok":..,"msg":..,"data":..}. body is the data as text. An answer that
 * is no JSON object (e.g. "ex:" after a failed connection) counts as not ok.
 */
public class ServerResponse {
	private static final String logTag = LogUtils.makeLogTag(ServerResponse.class);
	private boolean ok;
	private String message;
	public String body;

	public ServerResponse(String raw) {
		try {
			// A null raw value, text that is not JSON, or a JSON value that is not an object all
			// throw here. For example, an array fails the cast. Every case ends in the catch.
			JSONObject rootObj = (JSONObject) new JSONTokener(raw.trim()).nextValue();
			ok = rootObj.optBoolean("isok", false);
			message = rootObj.optString("msg", "");
			body = rootObj.optString("data", "");
		} catch (Exception e) {
			// On failure ok stays false and body stays null rather than "". The whole raw text
			// becomes the message.
			message = raw;
		}
	}

	// logs a failure; with an activity it is also shown
	public boolean isSuccess(Activity activity, String where) {
		if (!ok) {
			LOGE(logTag, where + ": " + message);
			if (activity != null)
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
		return ok;
	}
}

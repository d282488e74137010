/*
 * CommonParams keeps the context, key and channel in static fields set by init and turns them into
 * the JSON object sent with each call. init must run before toJson, because toJson reads the
 * package name from the stored context.
 */
package velvilia.plat;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters every VelviliaPlat call sends: the host's secret key and channel (manifest
 * meta-data VELVILIA_SECRETKEY and VELVILIA_CHANNEL, or requestConnect's overrides), the host
 * package and the host's user data (VelviliaConnect.setUdata; left out while none is set).
 */
public class CommonParams {
	private static Context context;
	private static String secretKey;
	private static String channelId;

	public static void init(Context appContext, String key, String channel) {
		context = appContext;
		secretKey = key;
		channelId = channel;
	}

	/**
	 * Builds a new object on each call, so keys a caller adds never carry into later calls.
	 */
	static JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("key", secretKey);
		json.put("channel", channelId);
		json.put("package", context.getPackageName());
		json.putOpt("udata", VelviliaConnect.getUdata());
		return json;
	}
}

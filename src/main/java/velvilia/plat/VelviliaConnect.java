/*
 * A static entry point to the Velvilia platform. requestConnect(Activity) reads the key and
 * channel from manifest meta-data and must run before anything else. When the receiver is
 * declared, it starts LocalService and DownloadService, cancels one notification, passes the key
 * and channel to CommonParams through the private constructor, and creates the VelviliaPlat that
 * every request method delegates to. If the receiver is not declared, only error logs are written
 * and instance and platform stay null. udata is a static string slot that this class only stores
 * and returns.
 */
package velvilia.plat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import velvilia.plat.downloads.DownloadService;
import velvilia.plat.util.VelviliaUtil;

import org.json.JSONArray;

public final class VelviliaConnect {
	/**
	 * Replaced on every successful requestConnect, together with platform.
	 */
	private static VelviliaConnect instance = null;
	private static String udata;
	private static VelviliaPlat platform = null;

	private VelviliaConnect(final Context context, final String secretKey,
			final String channelId) {
		CommonParams.init(context.getApplicationContext(), secretKey, channelId);
	}

	/**
	 * Static, unlike the other requests, so it works without getInstance() but still needs
	 * platform to be set.
	 */
	public static String uploadDetail(long id,
			SparseArray pictures, JSONArray data) {
		return platform.uploadDetail(id, pictures, data);
	}

	/**
	 * Returns null after logging when requestConnect has not yet succeeded.
	 */
	public static VelviliaConnect getInstance() {
		if (instance == null) {
			Log.e("VelviliaConnect", "----------------------------------------");
			Log.e("VelviliaConnect", "ERROR -- call requestConnect before any other Velvilia methods");
			Log.e("VelviliaConnect", "----------------------------------------");
		}
		return instance;
	}

	public static String getUdata() {
		return udata;
	}

	public static void requestConnect(Activity activity) {
		// Missing meta-data values fall back to empty strings.
		final String baseKey = VelviliaUtil.getMetaValue(activity, "VELVILIA_SECRETKEY", "");
		final String baseChannelId = VelviliaUtil.getMetaValue(activity, "VELVILIA_CHANNEL",
				"");

		requestConnect(activity, baseKey, baseChannelId);
	}

	public static void requestConnect(Activity activity,
			final String overrideKey, final String overrideChannelId) {
		// Initialisation happens only when the receiver is declared; otherwise only the error
		// banner below is logged.
		if (VelviliaUtil.isReceiverDeclared(activity)) {
			activity.startService(new Intent(activity.getApplicationContext(),
					LocalService.class));
			NotificationManager mNotificationManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears any notification shown under the VELVILIA_TAG_POINT_NOTIFY_ID id.
			mNotificationManager.cancel(R.id.VELVILIA_TAG_POINT_NOTIFY_ID);
			activity.startService(new Intent(activity.getApplicationContext(),
					DownloadService.class));
			// CommonParams.init runs inside this constructor, before VelviliaPlat is built.
			instance = new VelviliaConnect(activity.getApplicationContext(),
					overrideKey, overrideChannelId);
			platform = new VelviliaPlat(
					activity.getApplicationContext());
		} else {
			Log.e("VelviliaConnect", "----------------------------------------");
			Log.e("VelviliaConnect",
					"ERROR --  java.lang.RuntimeException: Unable to instantiate receiver velvilia.plat.receiver.AppStatusReceiver: java.lang.ClassNotFoundException: velvilia.plat.receiver.AppStatusReceiver");
			Log.e("VelviliaConnect", "ERROR --  AndroidManifest.xml?");
			Log.e("VelviliaConnect", "----------------------------------------");
		}
	}

	public static void setUdata(String data) {
		udata = data;
	}

	/**
	 * Each request method returns the string produced by the matching VelviliaPlat call.
	 */
	public final String appDetail(long id) {
		return platform.appDetail(id);
	}

	public final String cinstall(long aid, int cksNum, int mode) {
		return platform.cinstall(aid, cksNum, mode);
	}

	public final String deepDetail(long id) {
		return platform.deepDetail(id);
	}

	public final String fetchAds() {
		return platform.fetchAds();
	}

	public final String fetchCheckins() {
		return platform.fetchCheckins();
	}

	public final String fetchDeeps() {
		return platform.fetchDeeps();
	}

	public final String sinstall(long id) {
		return platform.sinstall(id);
	}

	public final String trackEvent(String packageName, String data, String param) {
		return platform.trackEvent(packageName, data, param);
	}

	public final String verifyInstall(long id, int mode) {
		return platform.verifyInstall(id, mode);
	}
}

/*
 * Static helpers the SDK uses around its ads: manifest and package lookups, a query of download
 * rows, text formatting, toasts, and reporting a package mismatch to LocalService. startDownload
 * is the start of the download path. It fills a row from an Ads object, including the trial length
 * and check-in count computed here, and inserts it through the content resolver. Nothing here
 * holds state; each method works only on its arguments.
 */
package velvilia.plat.util;

import static velvilia.plat.lib.LogUtils.LOGE;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import velvilia.plat.Ads;
import velvilia.plat.Cks;
import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.downloads.DownloadRecordStore;
import velvilia.plat.lib.LogUtils;

public class VelviliaUtil {
	private static final String logTag = LogUtils.makeLogTag(VelviliaUtil.class);

	// manifest meta-data of the host application
	public static String getMetaValue(Context context, String key, String def) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Meta-data values can be numbers or booleans, so String.valueOf turns them into text;
			// an integer 5 becomes "5". A missing bundle or key falls through to def.
			if (metaData != null && metaData.get(key) != null)
				return String.valueOf(metaData.get(key));
		} catch (PackageManager.NameNotFoundException e) {
			LOGE(logTag, e.getMessage(), e);
		}
		return def;
	}

	public static boolean isReceiverDeclared(Context context) {
		try {
			// Only the presence of the receiver in the manifest is checked. NameNotFoundException
			// is the "not declared" answer.
			context.getPackageManager().getReceiverInfo(new ComponentName(context,
					"velvilia.plat.receiver.AppStatusReceiver"), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// downloads whose completion is still shown (visibility 1), i.e. not yet handed to OpenService
	public static Cursor queryCompleteAndVisible(Context context) {
		// The caller owns the returned Cursor and must close it.
		return context.getContentResolver().query(DownloadContract.CONTENT_URI, null,
				"visibility=?", new String[] { "1" }, null);
	}

	public static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// OpenService marks an install it started as "package:aid" = "doing"
	public static boolean beingInstalled(Context context, String packageName, long aid) {
		// The key joins package and ad id, such as "com.example.app:42". Putting the literal first
		// keeps an absent value from throwing.
		return "doing".equals(VelviliaPreferences.getString2(context, packageName + ":" + aid));
	}

	public static String describeStatus(Context context, int status, String filename) {
		return filename + " status " + status;
	}

	// path is a plain path (OpenService) or a file: Uri (a download's localUri)
	public static PackageInfo getArchiveInfo(Context context, String path) {
		Uri uri = Uri.parse(path);
		return context.getPackageManager().getPackageArchiveInfo(
				uri.getScheme() == null ? path : uri.getPath(), 0);
	}

	// reported to the ad server as a track event through LocalService: packageName (expected),
	// data (the archive's package), param (the ad id or the download uri)
	public static void reportPackageMismatch(Context context, String where, String expected,
			String actual) {
		Intent intent = new Intent("velvilia.plat.intent.action.TRACK.EVENT");
		intent.setClassName(context, "velvilia.plat.LocalService");
		intent.putExtra("packageName", expected);
		intent.putExtra("data", actual);
		// where goes into param: the ad id as text, or a download uri, depending on the caller.
		intent.putExtra("param", where);
		context.startService(intent);
	}

	public static void reportPackageMismatch(Context context, long appId, String expected,
			String actual) {
		// The ad id is turned into text, so 42 is reported as "42".
		reportPackageMismatch(context, String.valueOf(appId), expected, actual);
	}

	// the trial length in seconds
	public static int getExpTime(Ads ads) {
		return ads.getExpTime();
	}

	public static void showTip(Activity activity, String tip) {
		Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 rounds to the nearest pixel. 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, so 5
		// px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void setViewBackground(View view, Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}

	// the check-ins done so far: steps neither pending (0) nor current (1)
	public static int getCksNum(Context context, Ads ads) {
		int n = 0;
		List<Cks> cksList = ads.getCksList();
		if (cksList != null) {
			for (Cks cks : cksList) {
				// Statuses [1, 2, 0, 3] count 2. A null list counts 0.
				if (cks.getStatus() != 0 && cks.getStatus() != 1)
					n++;
			}
		}
		return n;
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static String getDownloadReason(Context context, DownloadInfo info) {
		return "status " + info.status + " reason " + info.reason + ", " + info.currentBytes + "/"
				+ info.totalBytes + " bytes";
	}

	// the row is dropped so that the next tap downloads again
	public static void handleDownloadError(DownloadRecordStore store, Activity activity,
			DownloadInfo info, String reason, Ads ads) {
		// The row id is wrapped in a one-element array because markRowDeleted takes a batch. The
		// toast follows, naming the ad and the reason.
		store.markRowDeleted(new long[] { info.id });
		Toast.makeText(activity, ads.getName() + ": " + reason, Toast.LENGTH_LONG).show();
	}

	// a new row in the download table, which DownloadService then fetches
	public static void startDownload(Activity activity, Ads ads) {
		// The keys must match the download table's column names. The trial length and check-in
		// count are fixed at insert time from the Ads object.
		ContentValues values = new ContentValues();
		values.put("uri", ads.getUrl());
		values.put("title", ads.getName());
		values.put("appid", ads.getId());
		values.put("apppack", ads.getPackageName());
		values.put("appstatus", ads.getStatus());
		values.put("appexptime", getExpTime(ads));
		values.put("appcksnum", getCksNum(activity, ads));
		activity.getContentResolver().insert(DownloadContract.CONTENT_URI, values);
	}
}

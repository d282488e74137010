/*
 * Turns broadcasts into service starts. Boot, a connected network or a wakeup starts
 * DownloadService. Open, list, hide and complete actions carry a download content URI; that row is
 * looked up first, and then the URI is either forwarded to LocalService or the row's notification
 * is cancelled and hidden. Ad verify or check success actions start LocalService with no data. The
 * notifier is created lazily in onReceive, and hideDownloadNotification depends on onReceive
 * having run first.
 */
package velvilia.plat.downloads;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import velvilia.plat.LocalService;
import velvilia.plat.lib.LogUtils;

/**
 * Receives system broadcasts (boot, network connectivity)
 */
public class DownloadReceiver extends BroadcastReceiver {
	private static final String TAG = LogUtils.makeLogTag(DownloadReceiver.class);

	/**
	 * Stays null until the first broadcast reaches this instance and onReceive creates it.
	 */
	DownloadNotifier notifier = null;

	private static void startDownloadService(Context context) {
		Intent intent = new Intent(context, DownloadService.class);
		context.startService(intent);
	}

	/**
	 * Expects the cursor to already sit on the row for uri. It cancels the notification keyed by
	 * the numeric last path segment of the URI. It then sets visibility to 0 only for finished
	 * rows still set to notify on completion, so a row that is still running keeps its setting.
	 */
	private void hideDownloadNotification(Context context, Uri uri,
			Cursor cursor) {
		notifier.cancel(ContentUris.parseId(uri));
		int status = cursor.getInt(cursor
				.getColumnIndexOrThrow("status"));
		int visibility = cursor.getInt(cursor
				.getColumnIndexOrThrow("visibility"));
		// a completed download whose notification is still shown gets hidden
		if (DownloadHelper.isStatusCompleted(status) && visibility == DownloadContract.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) {
			ContentValues values = new ContentValues();
			values.put("visibility", 0);
			context.getContentResolver()
					.update(uri, values, null, null);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (notifier == null) {
			notifier = new SystemDownloadNotifier(context);
		}

		String action = intent.getAction();
		LogUtils.LOGI(TAG, "DownloadReceiver:action:" + action);

		// The action must be non-null, because equals is called on it directly.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			startDownloadService(context);
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Only a network that exists and reports connected triggers a start, so a disconnect
			// broadcast does nothing.
			if (info != null && info.isConnected()) {
				startDownloadService(context);
			}
		} else if (action.equals("android.intent.action.DOWNLOAD_WAKEUP")) {
			startDownloadService(context);
		} else if (action.equals("android.intent.action.DOWNLOAD_OPEN")
				|| action.equals("android.intent.action.DOWNLOAD_LIST")
				|| action.equals("android.intent.action.DOWNLOAD_HIDE")
				|| action
						.equals("velvilia.plat.intent.action.DOWNLOAD_COMPLETE")) {
			Uri contentUri = intent.getData();
			if (action.equals("android.intent.action.DOWNLOAD_OPEN")) {
				LogUtils.LOGI(TAG, "Receiver open for " + contentUri);
			} else if (action.equals("android.intent.action.DOWNLOAD_LIST")) {
				LogUtils.LOGI(TAG, "Receiver list for " + contentUri);
			} else {
				LogUtils.LOGI(TAG, "Receiver hide for " + contentUri);
			}
			// A null cursor or an empty result drops the action, without touching the notification
			// or LocalService.
			Cursor cursor = context.getContentResolver().query(contentUri, null,
					null, null, null);
			if (cursor == null) {
				return;
			}
			try {
				if (!cursor.moveToFirst()) {
					return;
				} else {
					// Open and complete both hand the same URI to LocalService under the complete
					// action, while list and hide both cancel and hide the notification.
					if (action.equals("android.intent.action.DOWNLOAD_OPEN")) {
						Intent local = new Intent(context, LocalService.class);
						local.setData(intent.getData());
						local.setAction("velvilia.plat.intent.action.DOWNLOAD_COMPLETE");
						context.startService(local);
					} else if (action.equals("android.intent.action.DOWNLOAD_LIST")) {
						hideDownloadNotification(context, contentUri, cursor);
					} else {
						if (action.equals("velvilia.plat.intent.action.DOWNLOAD_COMPLETE")) {
							Intent local = new Intent(context, LocalService.class);
							local.setData(intent.getData());
							local.setAction("velvilia.plat.intent.action.DOWNLOAD_COMPLETE");
							context.startService(local);
						} else {
							hideDownloadNotification(context, contentUri, cursor);
						}
					}
				}
			} finally {
				// Also runs on the early return above, so the cursor is closed on every path.
				cursor.close();
			}
		} else if (action
				.equals("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS")
				|| action
						.equals("velvilia.plat.intent.action.ADS.CHECK.SUCCESS")) {
			Intent local = new Intent(context, LocalService.class);
			local.setAction("velvilia.plat.intent.action.OPEN.COMPLETE");
			context.startService(local);
		} 

	}
}

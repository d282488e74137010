/*
 * Turns each download row into one status-bar notification, or cancels it. notifyDownload first
 * decides whether the row should show at all, then builds one of three shapes: running, succeeded
 * or failed. Every tap and every dismissal goes back as a broadcast built by
 * DownloadHelper.receiverIntent for the row's content Uri. cancel uses the same TAG and int id as
 * notify, so the two always address the same notification.
 */
package velvilia.plat.downloads;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

/**
 * Shows download rows in the status bar, one notification a row (tag TAG, id the row's _id).
 * A running row shows its progress and a tap on it goes to DOWNLOAD_LIST; a finished row
 * (visibility 1) goes to DOWNLOAD_OPEN when it succeeded, DOWNLOAD_LIST when it failed, and
 * DOWNLOAD_HIDE when it is swept away. DownloadReceiver takes them all.
 */
public class SystemDownloadNotifier implements DownloadNotifier {
	private static final String TAG = "velvilia.plat.downloads";

	private final Context mContext;
	private final NotificationManager mNotificationManager;

	public SystemDownloadNotifier(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The request code is always 0, so these PendingIntents differ only by what receiverIntent
	 * puts into the Intent. FLAG_UPDATE_CURRENT makes a matching existing one take the new extras
	 * instead of keeping stale ones.
	 */
	private PendingIntent broadcast(String action, Uri uri) {
		return PendingIntent.getBroadcast(mContext, 0,
				DownloadHelper.receiverIntent(mContext, action, uri),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void notifyDownload(DownloadInfo info) {
		boolean completed = DownloadHelper.isStatusCompleted(info.status);
		// && binds tighter than ||, so the row is cancelled when it is hidden, or when it is
		// finished without the notify-on-completion visibility. For example, a completed row with
		// plain visible status loses its notification here.
		if (info.visibility == DownloadContract.VISIBILITY_HIDDEN || completed
				&& info.visibility != DownloadContract.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) {
			cancel(info.id);
			return;
		}
		Uri uri = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, info.id);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setContentTitle(info.title);
		if (!completed) {
			// The percentage is computed before the cast, so 512 of 2048 bytes gives 25. An
			// unknown or zero total skips the division, shows 0 and makes the bar indeterminate.
			int percent = info.totalBytes > 0 ? (int) (info.currentBytes * 100 / info.totalBytes) : 0;
			builder.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOngoing(true)
					.setProgress(100, percent, info.totalBytes <= 0)
					.setContentIntent(broadcast("android.intent.action.DOWNLOAD_LIST", uri));
		} else if (info.status == DownloadContract.STATUS_SUCCESSFUL) {
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setAutoCancel(true)
					.setContentIntent(broadcast("android.intent.action.DOWNLOAD_OPEN", uri))
					.setDeleteIntent(broadcast("android.intent.action.DOWNLOAD_HIDE", uri));
		} else {
			builder.setSmallIcon(android.R.drawable.stat_notify_error)
					.setAutoCancel(true)
					.setContentIntent(broadcast("android.intent.action.DOWNLOAD_LIST", uri))
					.setDeleteIntent(broadcast("android.intent.action.DOWNLOAD_HIDE", uri));
		}
		// The long id is cast to int here and in cancel in the same way, so both calls reach the
		// same notification.
		mNotificationManager.notify(TAG, (int) info.id, builder.build());
	}

	@Override
	public void cancel(long id) {
		mNotificationManager.cancel(TAG, (int) id);
	}
}

/*
 * Static helpers shared by the download classes: status tests against DownloadContract's codes,
 * and the explicit intent for DownloadReceiver.
 */
package velvilia.plat.downloads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Tests on the status codes of DownloadContract.
 */
public class DownloadHelper {

	/** finished, well or not: successful or failed */
	public static boolean isStatusCompleted(int status) {
		return status == DownloadContract.STATUS_SUCCESSFUL || status == DownloadContract.STATUS_FAILED;
	}

	public static boolean isStatusError(int status) {
		return status == DownloadContract.STATUS_FAILED;
	}

	// DownloadReceiver takes the row's broadcasts; it is named explicitly, as its other senders do
	static Intent receiverIntent(Context context, String action, Uri uri) {
		// The row URI goes in as the intent's data, so the receiver can tell which download the
		// action is about.
		return new Intent(action, uri, context, DownloadReceiver.class);
	}
}

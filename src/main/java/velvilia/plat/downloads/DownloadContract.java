/*
 * Shared by the provider, the service that fetches files and the app's readers, so these column
 * names must match the table DownloadProvider creates. The statuses are distinct bits (1, 2, 4, 8,
 * 16). The service selects the unfinished ones with an IN list over 1, 2 and 4, while
 * DownloadHelper treats 8 and 16 as completed.
 */
package velvilia.plat.downloads;

import android.net.Uri;

/**
 * The download rows that DownloadProvider owns: their URI, columns, statuses and visibilities.
 * A row URI is CONTENT_URI with the row's _id appended.
 */
public class DownloadContract {

	public static final String AUTHORITY = "velvilia.plat.downloads";

	/**
	 * The table URI has one path segment; a row URI has two, which is how DownloadProvider tells a
	 * row from the table.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

	/** the address the file is fetched from */
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_TITLE = "title";
	/** the local path of the file, set by DownloadService when the transfer starts */
	public static final String COLUMN_DATA = "_data";
	public static final String COLUMN_STATUS = "status";
	/** the HTTP status of a failed reply, 0 for a failure without one */
	public static final String COLUMN_REASON = "reason";
	public static final String COLUMN_VISIBILITY = "visibility";
	/** -1 while the size is not known */
	public static final String COLUMN_TOTAL_BYTES = "total_bytes";
	public static final String COLUMN_CURRENT_BYTES = "current_bytes";
	/**
	 * Written by DownloadService as wall-clock milliseconds on every save.
	 */
	public static final String COLUMN_LAST_MODIFICATION = "lastmod";
	/** the ad the file belongs to: its id, package, status, trial time and check-in count */
	public static final String COLUMN_APP_ID = "appid";
	public static final String COLUMN_APP_PACKAGE = "apppack";
	public static final String COLUMN_APP_STATUS = "appstatus";
	public static final String COLUMN_APP_EXP_TIME = "appexptime";
	public static final String COLUMN_APP_CKS_NUM = "appcksnum";

	/** queued; a new row starts so */
	public static final int STATUS_PENDING = 1;
	/**
	 * Set when a fetch starts. A row left running is picked up again on the service's next pass
	 * and starts over from zero bytes.
	 */
	public static final int STATUS_RUNNING = 2;
	/** waiting for a network */
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	/** a notification while it runs and when it is done; a new row starts so */
	public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;
	public static final int VISIBILITY_HIDDEN = 2;
}

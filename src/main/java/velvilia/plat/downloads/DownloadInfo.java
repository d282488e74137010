/*
 * A plain snapshot: the constructor copies the cursor's current row, so the cursor can be closed
 * right after and later changes to the row are not seen. DownloadService changes the fields and
 * writes them back itself; the snapshot never refreshes. The appid and lastmod columns are not
 * read.
 */
package velvilia.plat.downloads;

import android.database.Cursor;

/**
 * One download row, read from a cursor over DownloadProvider.
 */
public class DownloadInfo {
	public long id;
	public String uri;
	public String title;
	/** the local path (_data) */
	public String localUri;
	public int status;
	public int reason;
	public int visibility;
	public long totalBytes;
	public long currentBytes;
	public String packageName;
	public int appStatus;
	public int appExpTime;
	public int appCksNum;

	public DownloadInfo(Cursor cursor) {
		// Every column read here must be in the cursor's projection. getColumnIndexOrThrow throws
		// IllegalArgumentException for a missing one, so a cursor from a narrowed projection
		// cannot be used.
		id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_URI));
		title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_TITLE));
		localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_DATA));
		status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_STATUS));
		reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_REASON));
		visibility = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_VISIBILITY));
		totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_TOTAL_BYTES));
		currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_CURRENT_BYTES));
		packageName = cursor.getString(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_PACKAGE));
		appStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_STATUS));
		appExpTime = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_EXP_TIME));
		appCksNum = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_CKS_NUM));
	}
}

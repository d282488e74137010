/*
 * A thin wrapper over the ContentResolver with DownloadProvider's URIs. Deletes go to the table
 * URI with an id list, reading one file goes through the row URI, and a lookup by ad picks the
 * newest row. It keeps no state beyond the resolver and the base URI.
 */
package velvilia.plat.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The app's access to its download rows in DownloadProvider.
 */
public class DownloadRecordStore {
	public ContentResolver mResolver;
	public Uri mBaseUri = DownloadContract.CONTENT_URI;

	// the rows belong to the app itself, so packageName selects nothing
	public DownloadRecordStore(ContentResolver resolver, String packageName) {
		mResolver = resolver;
	}

	/**
	 * Removes the rows and their files; returns the number of rows removed.
	 */
	public int markRowDeleted(long... ids) {
		// For ids {3, 5} the selection is "(_id = ? OR _id = ?)" with args {"3", "5"}; the
		// provider removes the files before the rows.
		return mResolver.delete(mBaseUri, getWhereClauseForIds(ids), getWhereArgsForIds(ids));
	}

	/**
	 * Opens the row's file (_data) for reading; FileNotFoundException when the row or the file is
	 * gone.
	 */
	public InputStream openDownloadedFile(long id) throws FileNotFoundException {
		// The row URI makes the provider add the id condition itself, so no selection is passed.
		Cursor cursor = mResolver.query(ContentUris.withAppendedId(mBaseUri, id),
				new String[] { DownloadContract.COLUMN_DATA }, null, null, null);
		String path = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		// A missing row and a row whose path was never set both end here. A path that is set but
		// whose file is gone throws from FileInputStream instead.
		if (path == null) {
			throw new FileNotFoundException("no file for download " + id);
		}
		return new FileInputStream(path);
	}

	/**
	 * The latest row of the ad, or null when it has none.
	 */
	public DownloadInfo getDownloadByAdId(long adId) {
		Cursor cursor = mResolver.query(mBaseUri, null, DownloadContract.COLUMN_APP_ID + "=?",
				new String[] { String.valueOf(adId) }, "_id DESC");
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? new DownloadInfo(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * "(_id = ? OR _id = ? ...)" for the given ids.
	 */
	public static String getWhereClauseForIds(long[] ids) {
		StringBuilder whereClause = new StringBuilder("(");
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				whereClause.append(" OR ");
			}
			whereClause.append("_id = ?");
		}
		return whereClause.append(")").toString();
	}

	public static String[] getWhereArgsForIds(long[] ids) {
		String[] whereArgs = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			whereArgs[i] = Long.toString(ids[i]);
		}
		return whereArgs;
	}
}

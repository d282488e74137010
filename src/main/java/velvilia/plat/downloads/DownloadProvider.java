/*
 * Every call goes through where and whereArgs, which turn a row URI into an extra leading "_id =
 * ?" condition, so callers may pass their own selection with either kind of URI. Changes notify
 * observers of the URI that was used, and query registers the cursor on its URI, so readers of the
 * table see the service's progress saves. Insert also starts DownloadService, which queues a pass
 * over all unfinished rows, so adding a row is all it takes to start a download.
 */
package velvilia.plat.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;

/**
 * Owns the download rows (DownloadContract) in an SQLite table. CONTENT_URI is the table; a row
 * URI narrows any call to that row. A new row starts DownloadService; removing a row removes its
 * file.
 */
public class DownloadProvider extends ContentProvider {
	private static final String TABLE = "downloads";

	private SQLiteOpenHelper mOpenHelper;

	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "velvilia_downloads.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The defaults make a bare insert pending (1) and visible (1), with unknown size (-1)
			// and zero bytes.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "uri TEXT, title TEXT, _data TEXT, status INTEGER DEFAULT 1, reason INTEGER DEFAULT 0, "
					+ "visibility INTEGER DEFAULT 1, total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0, "
					+ "lastmod INTEGER, appid INTEGER, apppack TEXT, appstatus INTEGER, appexptime INTEGER, "
					+ "appcksnum INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	// a row URI (.../downloads/<id>) adds "_id = ?" to the caller's selection
	private static boolean isRowUri(Uri uri) {
		// CONTENT_URI has one segment, "downloads"; a row URI adds the id as a second.
		return uri.getPathSegments().size() > 1;
	}

	private static String where(Uri uri, String selection) {
		if (!isRowUri(uri)) {
			return selection;
		}
		// The caller's selection is put in parentheses so an OR inside it cannot get past the id.
		// For example, "status=1 OR status=2" becomes "_id = ? AND (status=1 OR status=2)".
		return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!isRowUri(uri)) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// The id is bound first because it is the first placeholder in the clause from where. For
		// /downloads/7 with args {"2"}, the result is {"7", "2"}.
		args[0] = uri.getLastPathSegment();
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection,
				where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		// -1 is SQLiteDatabase.insert's failure result; in that case no notification is sent, the
		// service is not started, and the caller gets null.
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().startService(new Intent(getContext(), DownloadService.class));
		// The returned URI is built on CONTENT_URI whatever URI was passed in.
		return ContentUris.withAppendedId(DownloadContract.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String where = where(uri, selection);
		String[] args = whereArgs(uri, selectionArgs);
		// The file paths are read before the rows go, since the deleted rows can no longer supply
		// them. Rows whose path was never set are skipped.
		Cursor cursor = db.query(TABLE, new String[] { DownloadContract.COLUMN_DATA }, where, args,
				null, null, null);
		try {
			while (cursor.moveToNext()) {
				if (cursor.getString(0) != null) {
					// A failed file delete is ignored, and the row is removed anyway.
					new File(cursor.getString(0)).delete();
				}
			}
		} finally {
			cursor.close();
		}
		int count = db.delete(TABLE, where, args);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}

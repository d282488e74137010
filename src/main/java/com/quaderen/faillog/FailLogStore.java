/*
 * Persists failure logs in one SQLite table through a single open helper. Every public method goes
 * through db(), which creates the helper on first use and returns its writable database. Rows get
 * an autoincrement _id, and getLogs orders by that _id. deleteLog removes a row by the same id.
 */
package com.quaderen.faillog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The failure reports waiting for upload, in the SQLite database "faillog.db". Reports are read
 * oldest first; the uploader deletes each one it has sent.
 */
public class FailLogStore {
	private static final String TABLE = "faillog";

	/**
	 * Created and replaced only inside the synchronized db().
	 */
	private static Helper helper;

	private static class Helper extends SQLiteOpenHelper {
		/**
		 * Kept so that db() can tell whether this helper belongs to the current application
		 * context.
		 */
		final Context context;

		Helper(Context context) {
			super(context, "faillog.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The column names match the keys used by insertLog and getLogs. AUTOINCREMENT keeps
			// ids rising, so ordering by _id gives insertion order.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ssid TEXT,"
					+ " encrypt_type TEXT, password TEXT, type INTEGER, created_time INTEGER, redirect_url TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	// one open helper for the application; a new application (as in each Robolectric test) gets its own
	private static synchronized SQLiteDatabase db(Context context) {
		Context app = context.getApplicationContext();
		if (helper == null || helper.context != app) {
			if (helper != null) {
				// The old helper is closed before it is replaced, so its database is not left
				// open.
				helper.close();
			}
			helper = new Helper(app);
		}
		return helper.getWritableDatabase();
	}

	public static void insertLog(Context context, FailLog log) {
		ContentValues values = new ContentValues();
		values.put("ssid", log.getSsid());
		values.put("encrypt_type", log.getEncryptType());
		values.put("password", log.getPassword());
		values.put("type", log.getType());
		values.put("created_time", log.getCreatedTime());
		values.put("redirect_url", log.getRedirectUrl());
		// A null string field is stored as SQL NULL and comes back as null from getLogs.
		db(context).insert(TABLE, null, values);
	}

	public static long getCount(Context context) {
		return DatabaseUtils.queryNumEntries(db(context), TABLE);
	}

	public static List<FailLog> getLogs(Context context) {
		List<FailLog> logs = new ArrayList<FailLog>();
		// All columns are read, sorted by _id ascending.
		Cursor c = db(context).query(TABLE, null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				FailLog log = new FailLog();
				log.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
				log.setSsid(c.getString(c.getColumnIndexOrThrow("ssid")));
				log.setEncryptType(c.getString(c.getColumnIndexOrThrow("encrypt_type")));
				log.setPassword(c.getString(c.getColumnIndexOrThrow("password")));
				log.setType(c.getInt(c.getColumnIndexOrThrow("type")));
				log.setCreatedTime(c.getLong(c.getColumnIndexOrThrow("created_time")));
				log.setRedirectUrl(c.getString(c.getColumnIndexOrThrow("redirect_url")));
				logs.add(log);
			}
		} finally {
			c.close();
		}
		return logs;
	}

	public static void deleteLog(Context context, long id) {
		// Deleting an id that is not in the table changes nothing.
		db(context).delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}
}

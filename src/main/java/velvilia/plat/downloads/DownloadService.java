/*
 * Every start command posts one message to the worker thread. Each message runs a full pass and
 * then calls stopSelf with that message's start id, so the service stops only after the pass for
 * the latest start. A start that arrives mid-pass gets its own pass afterwards. A pass first takes
 * the unfinished rows in _id order, then handles them one at a time, checking the network before
 * each. Progress is written back through the provider; a row removed during a fetch shows up when
 * a save updates nothing, and its file and notification are dropped.
 */
package velvilia.plat.downloads;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import velvilia.plat.lib.LogUtils;

/**
 * Fetches the queued, running and paused download rows one after another on its own thread,
 * each into <external files>/Download/<_id>.apk: the row goes running (2), then successful (8)
 * or failed (16); without a network it waits as paused (4) until DownloadReceiver starts the
 * service again. A successful row is announced with DOWNLOAD_COMPLETE to DownloadReceiver.
 * The service stops once a pass finds nothing left.
 */
public class DownloadService extends Service {
	private static final String TAG = LogUtils.makeLogTag(DownloadService.class);

	private volatile Looper mServiceLooper;
	private volatile Handler mHandler;
	DownloadNotifier mNotifier;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotifier = new SystemDownloadNotifier(this);
		HandlerThread thread = new HandlerThread("Service[DownloadService]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mHandler = new Handler(mServiceLooper) {
			@Override
			public void handleMessage(Message msg) {
				downloadPending();
				// stopSelf with a start id does nothing if a later start has come in, so that
				// start's queued pass still runs.
				stopSelf(msg.arg1);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.sendMessage(mHandler.obtainMessage(0, startId, 0));
		// START_STICKY lets the system restart the service after it is killed. The intent is never
		// read here, so a restart simply leads to a fresh pass.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the worker thread's looper; a pass already in progress runs until it returns to the
		// looper.
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void downloadPending() {
		List<DownloadInfo> pending = new ArrayList<DownloadInfo>();
		// All rows are read before any fetch, so rows inserted during the pass wait for the next
		// start command, which every insert sends.
		Cursor cursor = getContentResolver().query(DownloadContract.CONTENT_URI, null,
				DownloadContract.COLUMN_STATUS + " IN (?,?,?)",
				new String[] { String.valueOf(DownloadContract.STATUS_PENDING),
						String.valueOf(DownloadContract.STATUS_RUNNING),
						String.valueOf(DownloadContract.STATUS_PAUSED) }, "_id");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				pending.add(new DownloadInfo(cursor));
			}
		} finally {
			cursor.close();
		}
		for (DownloadInfo info : pending) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = cm.getActiveNetworkInfo();
			// Checked for each row, so a network lost mid-pass pauses only the rows not yet
			// started.
			if (network == null || !network.isConnected()) {
				info.status = DownloadContract.STATUS_PAUSED;
				save(info);
			} else {
				download(info);
			}
		}
	}

	// writes the row's progress; false when the row is gone
	private boolean save(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put(DownloadContract.COLUMN_STATUS, info.status);
		values.put(DownloadContract.COLUMN_REASON, info.reason);
		values.put(DownloadContract.COLUMN_DATA, info.localUri);
		values.put(DownloadContract.COLUMN_TOTAL_BYTES, info.totalBytes);
		values.put(DownloadContract.COLUMN_CURRENT_BYTES, info.currentBytes);
		values.put(DownloadContract.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		Uri uri = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, info.id);
		return getContentResolver().update(uri, values, null, null) > 0;
	}

	// saves the row and shows it; false when the row is gone
	private boolean progress(DownloadInfo info) {
		if (!save(info)) {
			return false;
		}
		mNotifier.notifyDownload(info);
		return true;
	}

	private void download(DownloadInfo info) {
		// The name depends only on the row id, so a retried row overwrites its earlier partial
		// file.
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), info.id + ".apk");
		info.localUri = file.getPath();
		info.status = DownloadContract.STATUS_RUNNING;
		info.reason = 0;
		info.totalBytes = -1;
		info.currentBytes = 0;
		// This first save marks the row running and stores the path, so a delete from now on also
		// removes this file. If the row is already gone, nothing is fetched.
		if (!progress(info)) {
			return;
		}

		boolean removed = false;
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(info.uri).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The HTTP code becomes the row's reason, for example 404. Failures without a
				// reply keep the reason of 0 set above.
				info.reason = code;
				throw new IOException("HTTP " + code);
			}
			// getContentLength is -1 when the server sends no length, which matches the column's
			// unknown value.
			info.totalBytes = conn.getContentLength();
			removed = !progress(info);
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long lastSaved = SystemClock.elapsedRealtime();
			int n;
			// removed is tested before each read, so a deleted row stops the transfer at the next
			// buffer rather than at the end.
			while (!removed && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				info.currentBytes += n;
				// the bytes go to the row and the notification at most twice a second
				if (SystemClock.elapsedRealtime() - lastSaved >= 500) {
					lastSaved = SystemClock.elapsedRealtime();
					removed = !progress(info);
				}
			}
			out.close();
			out = null;
			info.status = DownloadContract.STATUS_SUCCESSFUL;
			// The final size is the number of bytes actually written, which also replaces a total
			// of -1.
			info.totalBytes = info.currentBytes;
		} catch (IOException e) {
			LogUtils.LOGW(TAG, "download " + info.id + " failed: " + info.uri, e);
			info.status = DownloadContract.STATUS_FAILED;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		// A failed fetch leaves no partial file behind, though the row keeps its path.
		if (info.status == DownloadContract.STATUS_FAILED) {
			file.delete();
		}
		if (removed || !progress(info)) {
			// the row was removed while its file was being fetched
			file.delete();
			mNotifier.cancel(info.id);
			return;
		}
		// Only a successful row that still exists is announced. The final save above runs first,
		// so the receiver sees status 8 when it reads the row.
		if (info.status == DownloadContract.STATUS_SUCCESSFUL) {
			sendBroadcast(DownloadHelper.receiverIntent(this, "velvilia.plat.intent.action.DOWNLOAD_COMPLETE",
					ContentUris.withAppendedId(DownloadContract.CONTENT_URI, info.id)));
		}
	}
}

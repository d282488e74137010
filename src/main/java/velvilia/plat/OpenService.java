/*
 * Processes one download row, named by the intent's data URI. It either cleans the row up or opens
 * the package installer for the downloaded archive. Cleanup cancels the notification, hides a
 * completed entry and marks the row deleted. It runs when the package is already installed, the
 * appstatus value counts as an error, the file is missing, the archive can't be parsed, or the
 * archive's package differs from the expected one. For appstatus 0 and 20 a server call decides
 * whether the installer opens and whether LocalService's countdown starts. Other appstatus values
 * open the installer directly.
 */
package velvilia.plat;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.miji.MijiConnect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadHelper;
import velvilia.plat.downloads.DownloadNotifier;
import velvilia.plat.downloads.DownloadRecordStore;
import velvilia.plat.downloads.SystemDownloadNotifier;
import velvilia.plat.lib.LogUtils;
import velvilia.plat.util.VelviliaPreferences;
import velvilia.plat.util.VelviliaUtil;
import velvilia.plat.util.ServerResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

public class OpenService extends IntentService {

	private final static String logTag = LogUtils.makeLogTag(OpenService.class);
	/**
	 * Both helpers are created on the first onHandleIntent and reused for later intents.
	 * IntentService runs onHandleIntent on a single worker thread, so this lazy setup isn't
	 * entered concurrently.
	 */
	DownloadNotifier notifier = null;
	DownloadRecordStore rowStore = null;

	public OpenService() {
		super("OpenService");
	}

	/**
	 * onHandleIntent runs on a worker thread, so the toast is posted to the main looper rather
	 * than shown here.
	 */
	private void showToastOnMain(IntentService context, CharSequence content) {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new ToastRunnable(context, content));
	}

	// Cancels the notification and hides a completed download that was still shown
	private void hideCompletedDownload(Context ctx, Uri uri, Cursor cursor) {
		// The notification is cancelled in every case. The cursor must already be positioned on a
		// row, because status and visibility are read from it.
		notifier.cancel(ContentUris.parseId(uri));
		int statusColumn = cursor.getColumnIndexOrThrow("status");
		int visibilityColumn = cursor.getColumnIndexOrThrow("visibility");
		final int status = cursor.getInt(statusColumn);
		final int visibility = cursor.getInt(visibilityColumn);
		// Only a completed row still set to show its completion notification is switched to
		// visibility 0. Rows in any other state keep their visibility.
		if (DownloadHelper.isStatusCompleted(status) && visibility == DownloadContract.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) {
			ContentValues values = new ContentValues();
			values.put("visibility", 0);
			ctx.getContentResolver().update(uri, values, null, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (notifier == null) {
			notifier = new SystemDownloadNotifier(this);
		}

		if (rowStore == null) {
			rowStore = new DownloadRecordStore(getContentResolver(), getPackageName());
		}
		Uri downUri = intent.getData();
		Cursor cursor = getContentResolver().query(downUri, null, null, null, null);

		// An empty cursor returns inside the try, so the finally block still closes it.
		if (cursor == null) {
			return;
		}

		try {
			if (!cursor.moveToFirst()) {
				return;
			}
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			long appId = cursor.getLong(cursor.getColumnIndexOrThrow("appid"));
			// This is the appstatus column, not the download status. It selects the server branch
			// below and is what isStatusError checks.
			int type = cursor.getInt(cursor.getColumnIndexOrThrow("appstatus"));
			String packageName = cursor.getString(cursor.getColumnIndexOrThrow("apppack"));
			String filename = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			String url = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
			int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));

			// An already installed package needs no install, so the row is removed before any file
			// checks.
			boolean flag = VelviliaUtil.isInstalled(this, packageName);
			if (flag) {
				LogUtils.LOGI(logTag, "app installed");
				hideCompletedDownload(this, downUri, cursor);
				int count = rowStore.markRowDeleted(new long[] { ContentUris.parseId(downUri) });
				LogUtils.LOGD(logTag, "markRowDeleted count:" + count);
				return;
			} else {
				flag = DownloadHelper.isStatusError(type);
				if (flag) {
					LogUtils.LOGI(logTag, "app isStatusError");
					hideCompletedDownload(this, downUri, cursor);
					int count = rowStore.markRowDeleted(new long[] { ContentUris.parseId(downUri) });
					LogUtils.LOGD(logTag, "markRowDeleted count:" + count);
					return;
				}
			}

			// A null _data means there is no local file. Control skips to the error log and then
			// the final hide.
			if (filename != null) {
				try {
					// The file is opened and closed only to prove it exists. FileNotFoundException
					// drops the row, while any other IOException is just logged and processing
					// continues.
					rowStore.openDownloadedFile(id).close();
				} catch (FileNotFoundException ex) {
					LogUtils.LOGW(logTag, "Failed to open download " + id, ex);
					LogUtils.LOGE(logTag, "STATUS_SUCCESSFUL:" + VelviliaUtil.describeStatus(this, status, filename));
					rowStore.markRowDeleted(new long[] { id });
					return;
				} catch (IOException ex) {
					LogUtils.LOGD(logTag, ex.getMessage(), ex);
				}

				// A null result means the file can't be read as a package archive.
				PackageInfo pInfo = VelviliaUtil.getArchiveInfo(this, filename);
				if (pInfo == null) {
					showToastOnMain(this, getString(R.string.velvilia_download_pkg));
					hideCompletedDownload(this, downUri, cursor);
					int count = rowStore.markRowDeleted(new long[] { ContentUris.parseId(downUri) });
					LogUtils.LOGD(logTag, "Uninatll markRowDeleted count:" + count);
					return;
				}

				// The archive's own package must match the apppack the row expects. Otherwise the
				// row is dropped and the mismatch is reported.
				if (packageName.equals(pInfo.packageName)) {
					// appstatus 0: verify the install, 20: run the follow-up check
					if (type == 0) {
						try {
							// These columns repeat values already read above, so they hold the
							// same data as filename, appId, packageName and type.
							String _data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
							long aid = cursor.getLong(cursor.getColumnIndexOrThrow("appid"));
							String appPkg = cursor.getString(cursor.getColumnIndexOrThrow("apppack"));
							int expTime = cursor.getInt(cursor.getColumnIndexOrThrow("appexptime"));
							int appStatus = cursor.getInt(cursor.getColumnIndexOrThrow("appstatus"));

							String key = appPkg + "package_installed_time";

							String serRes = VelviliaConnect.getInstance().verifyInstall(aid, 1);
							ServerResponse response = new ServerResponse(serRes);

							// If the server response isn't a success, nothing opens here. The row
							// is only hidden at the end and stays in the store.
							if (response.isSuccess(null, "install")) {

								JSONTokener jsonParser = new JSONTokener(response.body);
								// The cast throws if the body isn't a JSON object. The catch below
								// logs the exception, so the installer isn't opened.
								JSONObject myJsonObject = (JSONObject) jsonParser.nextValue();
								myJsonObject.optInt("awarded");
								String msg = myJsonObject.optString("msg");
								// optInt yields 0 for a missing key, so a missing dlg shows no
								// toast and a missing open keeps the installer closed.
								int dlg = myJsonObject.optInt("dlg");
								int open = myJsonObject.optInt("open");
								
								if(dlg!=0)
								{
									showToastOnMain(this,msg);
								}
								if(open==1)
								{
									// _data may be a URI string or a plain path. A path such as
									// /sdcard/a.apk has no scheme and is wrapped as a file URI.
									Uri result=Uri.parse(_data);
									if (result.getScheme() == null)
									{
									    result = Uri.fromFile(new File(_data));
									}
									Intent o_intent = new Intent(android.content.Intent.ACTION_VIEW);
									// NEW_TASK is needed because the activity is started from a
									// service context, not an activity.
									o_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									o_intent.setDataAndType(result, "application/vnd.android.package-archive");
									startActivity(o_intent);
									
									VelviliaPreferences.putInt(this, "from_package", 3);
									MijiConnect.setFrom(this, 3);
									VelviliaPreferences.putString(this, "install_package_name", appPkg);
									
									if (appStatus == 0)
									{
										// The preference key joins package and app id. For
										// example, com.example with appid 42 gives
										// "com.example:42", which is set to "doing".
										String appPackageName = appPkg + ":" + aid;
										VelviliaPreferences.putString(this, appPackageName, "doing");
										Intent local = new Intent(this, LocalService.class);
										local.setAction("velvilia.plat.intent.action.COUNTTIMER");
										local.putExtra("aid", aid);
										local.putExtra("packageName", appPkg);
										// The countdown length comes from the row's int appexptime
										// column.
										local.putExtra("millisInFuture", expTime);
										local.putExtra("status", appStatus);
										startService(local);
									}
									
									VelviliaPreferences.putLong(this, "click_time", System.currentTimeMillis());
									// Wall-clock time and elapsedRealtime are both stored.
									// elapsedRealtime is monotonic, so interval checks against it
									// survive clock changes.
									VelviliaPreferences.putLong(this, key, SystemClock.elapsedRealtime());
								} else
								{
									LogUtils.LOGV(logTag, "not open");
								}
							}

						} catch (Exception ex) {
							LogUtils.LOGD(logTag, ex.getMessage(), ex);
						}
					}
					else if (type == 20) 
					{
						try {
							String _data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
							long aid = cursor.getLong(cursor.getColumnIndexOrThrow("appid"));
							String appPkg = cursor.getString(cursor.getColumnIndexOrThrow("apppack"));
							int expTime = cursor.getInt(cursor.getColumnIndexOrThrow("appexptime"));
							int appStatus = cursor.getInt(cursor.getColumnIndexOrThrow("appstatus"));
							int cksNum = cursor.getInt(cursor.getColumnIndexOrThrow("appcksnum"));
							
							String key = appPkg + "package_installed_time";
							// This branch calls cinstall with the row's appcksnum instead of
							// verifyInstall. On success with open==1 it launches the installer the
							// same way, then always starts the countdown with cksNum added.
							String serRes = VelviliaConnect.getInstance().cinstall(aid, cksNum, 2);
							ServerResponse response = new ServerResponse(serRes);
							if (response.isSuccess(null, "check"))
							{

								JSONTokener jsonParser = new JSONTokener(response.body);
								JSONObject myJsonObject = (JSONObject) jsonParser.nextValue();
								myJsonObject.optInt("awarded");
								String msg = myJsonObject.optString("msg");
								int dlg = myJsonObject.optInt("dlg");
								int open = myJsonObject.optInt("open");
								
								if(dlg!=0)
								{
									showToastOnMain(this,msg);
								}
								if(open==1)
								{
									Uri result=Uri.parse(_data);
									if (result.getScheme() == null)
									{
									    result = Uri.fromFile(new File(_data));
									}
									Intent o_intent = new Intent(android.content.Intent.ACTION_VIEW);
									o_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									o_intent.setDataAndType(result, "application/vnd.android.package-archive");
									startActivity(o_intent);
									
									VelviliaPreferences.putInt(this, "from_package", 3);
									MijiConnect.setFrom(this, 3);
									VelviliaPreferences.putString(this, "install_package_name", appPkg);
									
									VelviliaPreferences.putLong(this, "click_time", System.currentTimeMillis());
									VelviliaPreferences.putLong(this, key, SystemClock.elapsedRealtime());
									
									Intent local = new Intent(this, LocalService.class);
									local.setAction("velvilia.plat.intent.action.COUNTTIMER");
									local.putExtra("aid", aid);
									local.putExtra("packageName", appPkg);
									local.putExtra("millisInFuture", expTime);
									local.putExtra("status", appStatus);
									local.putExtra("cksNum", cksNum);
									startService(local);
								} else
								{
									LogUtils.LOGV(logTag, "not open");
								}
							}
						}catch (Exception ex) {
							LogUtils.LOGD(logTag, ex.getMessage(), ex);
						}
					}else {
						// Any other appstatus value opens the installer immediately, with no
						// server call and no countdown.
						Uri result=Uri.parse(filename);
						if (result.getScheme() == null)
						{
						    result = Uri.fromFile(new File(filename));
						}
						Intent o_intent = new Intent(android.content.Intent.ACTION_VIEW);
						o_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						o_intent.setDataAndType(result, "application/vnd.android.package-archive");
						startActivity(o_intent);
					}
				} else {
					showToastOnMain(this, getString(R.string.velvilia_download_pkg_net));
					hideCompletedDownload(this, downUri, cursor);
					int count = rowStore.markRowDeleted(new long[] { ContentUris.parseId(downUri) });
					LogUtils.LOGD(logTag, "packageName equals markRowDeleted count:" + count);
					// The application context is passed here rather than the service itself.
					VelviliaUtil.reportPackageMismatch(getApplicationContext(), appId, packageName, pInfo.packageName);
				}
			} else {
				// Only a log entry is written. Control then falls through to the final hide, and
				// the row is not deleted.
				LogUtils.LOGE(logTag, "filename is null appid:" + appId + " url:" + url + " status:" + status);
			}

			// Reached by every path that doesn't return early: installer launched, server
			// declined, exception caught, or null filename. Each of these hides a finished
			// notification.
			hideCompletedDownload(this, downUri, cursor);
		} finally {
			// Runs on early returns too, so the cursor is closed on every path once it is
			// non-null.
			cursor.close();
		}
	}
}

/*
 * A started, sticky service that turns intent actions into message codes for ServiceHandler, which
 * runs on a private HandlerThread. COUNTTIMER copies its extras into fields and posts code 10.
 * RESET posts 20 only for the same package, CANNEL posts 30, TRACK.EVENT posts 60 carrying the
 * intent extras, and OPEN.COMPLETE posts 50 after 2 s. DOWNLOAD_COMPLETE is handled directly by
 * starting OpenService for the download URI, but only while no task is running. The handler is
 * built with a reference to this service, and these package-visible fields are the state the two
 * share.
 */
package velvilia.plat;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadHelper;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.lib.LogUtils;
import velvilia.plat.util.VelviliaUtil;

public class LocalService extends Service {
	static final String logTag = LogUtils.makeLogTag(LocalService.class);
	/**
	 * Bound clients receive this binder, which is built with a reference to this service.
	 */
	private final IBinder binder = new LocalBinder(this);

	/**
	 * Assigned in onCreate and quit in onDestroy; it is read across threads, hence volatile.
	 */
	private volatile Looper serviceLooper;
	volatile ServiceHandler handler;
	/**
	 * A non-null value is what makes isRunning() true, and that blocks new OpenService starts.
	 */
	RunningTask runningTask;
	String targetPackage;
	long aid;
	int millisInFuture;
	boolean bound;
	int status;
	/**
	 * The start-up value -3 differs from the -4 used when a COUNTTIMER intent lacks the extra.
	 */
	int cksNum = -3;
	long timeoutMillis = 5000;
	List pendingList = new ArrayList();

	// Hands the first completed download to OpenService unless a task is already running.
	static void openCompleteAndVisible(LocalService service, Context context) {
		// Scans visible downloads and acts on the first one whose status counts as completed. It
		// opens that row's content URI in OpenService, or only logs if a task is running. It stops
		// after that first match either way, and the finally block closes the cursor on every
		// path.
		Cursor cursor = VelviliaUtil.queryCompleteAndVisible(context);
		if (cursor == null) {
			LogUtils.LOGD(logTag, "openCompleteAndVisible cursor == null");
			return;
		}
		try {
			// On an empty cursor isAfterLast() is already true, so the loop body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DownloadInfo download = new DownloadInfo(cursor);
				if (DownloadHelper.isStatusCompleted(download.status)) {
					Uri uri = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, download.id);
					if (!service.isRunning()) {
						Intent intentOpen = new Intent(context, OpenService.class);
						intentOpen.setData(uri);
						service.startService(intentOpen);
						LogUtils.LOGD(logTag, "openCompleteAndVisible startService" + download.title);
					} else {
						LogUtils.LOGD(logTag, "is running");
					}
					return;
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			LogUtils.LOGE(logTag, e.getMessage(), e);
		} finally {
			cursor.close();
		}
	}

	final boolean isRunning() {
		return runningTask != null;
	}

	/**
	 * Only the first process whose name starts with packageName decides the result. The match is
	 * by prefix, so a name such as packageName plus ":remote" also counts. With no match at all
	 * the result stays false.
	 */
	public final boolean isAppForeground(String packageName) {
		boolean isForeground = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfoList = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo process : processInfoList) {
			if (process.processName.startsWith(packageName)) {
				LogUtils.LOGD(logTag, "packageName:" + packageName + " 此appimportace ="
						+ process.importance);
				// 100 is the value of RunningAppProcessInfo.IMPORTANCE_FOREGROUND.
				if (process.importance == 100) {
					LogUtils.LOGD(logTag, "packageName:" + packageName + " 处于前台"
							+ process.processName);
					isForeground = true;
				} else {
					LogUtils.LOGD(logTag, "packageName:" + packageName + " 处于后台"
							+ process.processName);
					isForeground = false;
				}
				break;
			}
		}
		return isForeground;
	}

	@Override
	public IBinder onBind(Intent intent) {
		int pid = android.os.Process.myPid();
		LogUtils.LOGD(logTag, "onBind pid:" + pid + " " + this);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		int pid = android.os.Process.myPid();
		LogUtils.LOGD(logTag, "onCreate pid:" + pid + " " + this);
		// Handler messages run on this background thread, not on the main thread.
		HandlerThread thread = new HandlerThread("Service[LocalService]");
		thread.start();
		serviceLooper = thread.getLooper();
		handler = new ServiceHandler(this, serviceLooper);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		int pid = android.os.Process.myPid();
		LogUtils.LOGD(logTag, "onDestroy pid:" + pid + " " + this);
		// Quitting the looper ends the thread; messages still queued, such as the delayed code 50,
		// are dropped.
		serviceLooper.quit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.LOGD(logTag, "onStartCommand start id " + startId + ": " + intent
				+ " " + this);
		// START_STICKY can restart the service with a null intent; in that case nothing is posted.
		if (intent != null) {
			String action = intent.getAction();
			LogUtils.LOGD(logTag, "action:" + action);
			if ("velvilia.plat.intent.action.COUNTTIMER".equals(action)) {
				// Missing extras fall back to aid -1, millisInFuture 180, status -1 and cksNum -4.
				aid = intent.getLongExtra("aid", -1);
				targetPackage = intent.getStringExtra("packageName");
				millisInFuture = intent.getIntExtra("millisInFuture", 180);
				status = intent.getIntExtra("status", -1);
				cksNum = intent.getIntExtra("cksNum", -4);
				handler.sendEmptyMessage(10);
			} else if ("velvilia.plat.intent.action.RESET.COUNTTIMER".equals(action)) {
				String packageName = intent.getStringExtra("packageName");
				// A reset applies only when the intent's package equals the one stored by the last
				// COUNTTIMER.
				if (packageName.equals(targetPackage)) {
					handler.sendEmptyMessage(20);
				}
			} else if ("velvilia.plat.intent.action.CANNEL.COUNTTIMER".equals(action)) {
				handler.sendEmptyMessage(30);
			} else if ("velvilia.plat.intent.action.TRACK.EVENT".equals(action)) {
				// Code 60 carries the intent's extras as the message data.
				Message message = Message.obtain();
				message.what = 60;
				message.setData(intent.getExtras());
				handler.sendMessage(message);
			} else if ("velvilia.plat.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
				if (!isRunning()) {
					Intent intentOpen = new Intent(getApplicationContext(),
							OpenService.class);
					intentOpen.setData(intent.getData());
					startService(intentOpen);
				} else {

					LogUtils.LOGD(logTag, "is running");
				}
			} else if ("velvilia.plat.intent.action.OPEN.COMPLETE".equals(action)) {
				handler.sendEmptyMessageDelayed(50, 2000);
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

}

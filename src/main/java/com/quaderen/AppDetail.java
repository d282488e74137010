/*
 * Shows one reward task (an app to install, then use and check in to) and moves it through
 * download, install, trial use and check-in. onCreate loads the TaskEntry from saved state or the
 * launching intent and fills the text and images. Each onResume decides which action the two
 * buttons offer, and every button carries an integer tag that the shared click listener switches
 * on. Installing runs DownloadTask, which resumes or reuses a cached APK, starts the system
 * installer and stores an elapsed-realtime stamp under a per-package key. When the user comes back
 * after the task's experience time, onResume sends InstallRewardTask or CheckinTask, and their
 * replies update the task, the stored points and the screen.
 */
package com.quaderen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.BaseResult;
import com.quaderen.util.DeviceInfo;
import com.quaderen.util.HashUtils;
import com.quaderen.util.LogUtil;
import com.quaderen.util.TaskEntry;
import com.quaderen.util.WifiAppUtils;
import com.google.inject.Inject;
import com.miji.MijiConnect;
import com.umeng.analytics.MobclickAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;
import velvilia.plat.util.VelviliaPreferences;

/**
 * The task field feeds every view and request; the reward tasks overwrite its fields in place with
 * the server's copy and then redraw.
 */
public class AppDetail extends RoboFragmentActivity {

	private static final String LOG_TAG = LogUtil.getTag(AppDetail.class);

	/**
	 * Set true in onStart and cleared at the end of every onResume, so the timing check in
	 * onResume runs only on a resume that follows onStart, not on a resume after a pause that
	 * never stopped the activity.
	 */
	private boolean started = false;
	/**
	 * Holds an elapsedRealtime stamp, or -1 once it has been used; the key is built in onCreate,
	 * so it stays empty until then.
	 */
	private String installTimeKey = "";
	/**
	 * Must be non-null: onCreate dereferences it at once, so a launch without a "task" extra fails
	 * there.
	 */
	protected TaskEntry task;

	@InjectView(R.id.txtTitle)
	TextView titleView;

	@InjectView(R.id.myScrollView)
	MyScrollView scrollView;

	@Inject
	WifiAppUtils appHelper;

	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener loadingListener = new TaskListAdapter.FadeInImageListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_detail_install);
		DeviceInfo.initDeviceInfo(this);

		// A recreated activity takes the saved copy, which keeps any fields a reward reply had
		// already written into the task.
		if (savedInstanceState != null) {
			LogUtil.error(LOG_TAG, "savedInstanceState ok");
			task = savedInstanceState.getParcelable("task");
		} else {
			task = getIntent().getParcelableExtra("task");
		}
		// For example, package "com.example.app" gives the key
		// "com.example.apppackage_installed_time".
		installTimeKey = task.getPackageName() + "package_installed_time";
		// Built before populateViews because its three displayImage calls read it; both loading
		// and empty-URI cases show the same placeholder, and images are cached in memory and on
		// disk.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_vm_thumbnail_big_apps).showImageForEmptyUri(R.drawable.ic_vm_thumbnail_big_apps).cacheInMemory(true).cacheOnDisk(true).build();
		populateViews();
		titleView.setText(task.getName());
		scrollView.setGestureDetector(new GestureDetector(this, new FlingListener()));
	}

	/**
	 * Only a rightward swipe closes the screen. Any vertical travel over 50 px counts as a scroll
	 * and is checked first, so a swipe with 60 px of vertical drift never closes, however far
	 * right it goes. Returning false leaves the fling unconsumed.
	 */
	class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float verticalDistance = e1.getY() - e2.getY();
			if (verticalDistance > 50 || verticalDistance < -50) {// 往上下拉
				LogUtil.info(LOG_TAG, "往上下拉 ");
			} else if (e1.getX() - e2.getX() > 100.0 && Math.abs(velocityX) > 200.0) {
				LogUtil.info(LOG_TAG, "向左滑动");

			} else if (e2.getX() - e1.getX() > 100.0 && Math.abs(velocityX) > 200.0) {
				LogUtil.info(LOG_TAG, "向右滑动");
				finish();
			}
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item closes the screen; every item is still passed on to super.
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs from onCreate and again after a reward reply has rewritten the task, so it sets every
	 * view from the task's current fields.
	 */
	private void populateViews() {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(task.getName());
		TextView tvPoint = (TextView)findViewById(R.id.tvPoint);
		// Only tvPoint is null-checked; the other views are dereferenced directly, so the layout
		// must contain them.
		if (tvPoint != null)
			tvPoint.setText("大小：" + task.getSize());
		TextView checkTextOne = (TextView)findViewById(R.id.checkTextOne);
		TextView checkTextTwo = (TextView)findViewById(R.id.checkTextTwo);
		TextView checkTextThree = (TextView)findViewById(R.id.checkTextThree);
		// The first-step reward is the total award minus the two check-in rewards. Example: award
		// 30, percentFirst 5, percentSecond 5 gives 20. expTime is in seconds and integer division
		// drops the remainder, so 330 s shows as 5 minutes.
		int minute = task.getAward() - task.getPercentFirst() - task.getPercentSecond();
		int expTime = task.getExpTime() / 60;
		checkTextOne.setText(Html.fromHtml("1)安装注册并登录，使用" + expTime + "分钟以上,<font color='#0099CC'>送" + WifiAppUtils.formatMinutes(minute) + "</font>"));
		checkTextTwo.setText(Html.fromHtml("2)1天后签到<font color='#0099CC'>送" + WifiAppUtils.formatMinutes(task.getPercentFirst()) + "</font>,5天后签到再送<font color='#0099CC'>再送"
				+ WifiAppUtils.formatMinutes(task.getPercentSecond()) + "</font>"));
		// The third step is shown only for tasks with a positive check-in count.
		if (task.getCheckin() > 0) {
			checkTextThree.setText(Html.fromHtml("3)之后还有多次签到继续送，总共<font color='#0099CC'>送" + WifiAppUtils.formatMinutes(task.getTotalAward()) + "</font>"));
		} else
			checkTextThree.setVisibility(View.GONE);
		// When the field is null, ruleText and detailText keep whatever text the layout gave them.
		if (task.getPreCondition() != null) {
			TextView ruleText = (TextView)findViewById(R.id.ruleText);
			ruleText.setText(Html.fromHtml(task.getPreCondition()));
		}
		if (task.getDesc() != null) {
			TextView detailText = (TextView)findViewById(R.id.detailText);
			detailText.setText(Html.fromHtml(task.getDesc()));
		}
		ImageView ivIcon = (ImageView)findViewById(R.id.ivIcon);
		ImageView pic1 = (ImageView)findViewById(R.id.pic1);
		ImageView pic2 = (ImageView)findViewById(R.id.pic2);
		imageLoader.displayImage(task.getIcon(), ivIcon, displayOptions, loadingListener);
		imageLoader.displayImage(task.getPicFirst(), pic1, displayOptions, loadingListener);
		imageLoader.displayImage(task.getPicSecond(), pic2, displayOptions, loadingListener);
		// Clears the install-origin marker that the install buttons set to 3; onDestroy clears it
		// the same way.
		VelviliaPreferences.putInt(this, "from_package", -1);
		MijiConnect.setFrom(this, -1);
	}

	/**
	 * Closes the screen; it takes a View so it fits the signature of a click handler.
	 */
	public void myHander(View v) {
		finish();
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks in a server-supplied filename are
	 * resolved before the prefix test. The added separator stops "/x/quaderen2/a.apk" from passing
	 * as inside "/x/quaderen".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	final int defaultMode = 0;
	final int altMode = 1;
	/**
	 * Tags 3 and 5 open the installed app. Tags 4 and 8 also restart the trial-time stamp, and 4
	 * shows the instruction toast. Tags 6 and 7 mark the install origin and start a download. Any
	 * other tag does nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tag = (Integer)v.getTag();
			switch (tag) {
				case 3:
				case 5:// 继续体验
				{
					PackageManager packageManager = getPackageManager();
					Intent i = packageManager.getLaunchIntentForPackage(task.getPackageName());
					startActivity(i);
					break;
				}
				case 4: {
					PackageManager packageManager = getPackageManager();
					Intent i = packageManager.getLaunchIntentForPackage(task.getPackageName());
					startActivity(i);
					// This stamp starts the window that onResume measures against the task's
					// experience time on the next return.
					VelviliaPreferences.putLong(AppDetail.this, installTimeKey, SystemClock.elapsedRealtime());
					Toast.makeText(AppDetail.this, getString(R.string.checkinInstruct, WifiAppUtils.formatDuration(task.getExpTime())), Toast.LENGTH_SHORT).show();
					break;
				}
				case 8: {
					PackageManager packageManager = getPackageManager();
					Intent i = packageManager.getLaunchIntentForPackage(task.getPackageName());
					startActivity(i);
					VelviliaPreferences.putLong(AppDetail.this, installTimeKey, SystemClock.elapsedRealtime());
					break;
				}
				case 6:// 立即安装
				case 7:// 重新安装
					// The origin marker is written both to preferences and to MijiConnect before
					// the download starts.
					VelviliaPreferences.putInt(AppDetail.this, "from_package", 3);
					MijiConnect.setFrom(AppDetail.this, 3);

					VelviliaPreferences.putString(AppDetail.this, "install_package_name", task.getPackageName());
					new DownloadTask(AppDetail.this, task).execute();
					break;
			}
		}
	};

	/**
	 * Both buttons always get the same text and tag. A status that no case matches leaves the
	 * buttons as they were.
	 */
	protected void refreshActionButtons() {
		Button btnAction = (Button)findViewById(R.id.btnAction);
		Button btnAction2 = (Button)findViewById(R.id.btnAction2);
		TextView tvMoney = (TextView)findViewById(R.id.tvMoney);
		boolean inPackageList = WifiAppUtils.isExistsInDatabase(this, task.getPackageName());
		boolean installed = appHelper.isPackageInstalled(task.getPackageName());
		// A mismatch between the local package list and the installed state is reported as an
		// analytics event.
		if (inPackageList != installed) {
			MobclickAgent.onEvent(this, "wifi_app_exists");
		}

		// Installed apps get open, check-in or continue actions; when the app is not installed,
		// only install (READY) or reinstall is offered.
		if (installed) {
			switch (task.getStatus()) {
				case TaskEntry.A_STATUS_READY: {
					btnAction.setText("已安装");
					btnAction.setTag(3);
					btnAction.setOnClickListener(clickListener);

					btnAction2.setText("已安装");
					btnAction2.setTag(3);
					btnAction2.setOnClickListener(clickListener);

					tvMoney.setVisibility(View.GONE);
					break;
				}
				case TaskEntry.A_STATUS_READY_C1:
				case TaskEntry.A_STATUS_READY_C2:
				case TaskEntry.A_STATUS_READY_CX: {
					btnAction.setText("立即签到");
					btnAction.setTag(4);
					btnAction.setOnClickListener(clickListener);

					btnAction2.setText("立即签到");
					btnAction2.setTag(4);
					btnAction2.setOnClickListener(clickListener);

					// tvMoney shows the reward for the check-in that is currently due, one value
					// for each READY_C status.
					if (task.getStatus() == TaskEntry.A_STATUS_READY_C1)
						tvMoney.setText("签到送" + WifiAppUtils.formatMinutes(task.getPercentFirst()));
					else if (task.getStatus() == TaskEntry.A_STATUS_READY_C2)
						tvMoney.setText("签到送" + WifiAppUtils.formatMinutes(task.getPercentSecond()));
					else if (task.getStatus() == TaskEntry.A_STATUS_READY_CX)
						tvMoney.setText("签到送" + WifiAppUtils.formatMinutes(task.getPercentX()));
					tvMoney.setVisibility(View.VISIBLE);
					break;
				}
				case TaskEntry.A_STATUS_WAIT_C1:
				case TaskEntry.A_STATUS_WAIT_C2:
				case TaskEntry.A_STATUS_WAIT_CX:
				case TaskEntry.A_STATUS_DONE: {

					btnAction.setText("继续体验");
					btnAction.setTag(5);
					btnAction.setOnClickListener(clickListener);

					btnAction2.setText("继续体验");
					btnAction2.setTag(5);
					btnAction2.setOnClickListener(clickListener);

					tvMoney.setVisibility(View.GONE);
					break;
				}
			}
		} else {
			switch (task.getStatus()) {
				case TaskEntry.A_STATUS_READY: {
					btnAction.setText("立即安装");
					btnAction.setTag(6);
					btnAction.setOnClickListener(clickListener);

					btnAction2.setText("立即安装");
					btnAction2.setTag(6);
					btnAction2.setOnClickListener(clickListener);

					// Same derivation as the first step in populateViews; req 0 shows the install
					// wording, and any other value the register wording.
					int min = task.getAward() - task.getPercentFirst() - task.getPercentSecond();
					if (task.getReq() == 0)
						tvMoney.setText("安装送" + WifiAppUtils.formatMinutes(min));
					else
						tvMoney.setText("注册送" + WifiAppUtils.formatMinutes(min));
					tvMoney.setVisibility(View.VISIBLE);
					break;
				}
				// Any task past READY whose app is no longer installed is offered a reinstall
				// without a reward line.
				case TaskEntry.A_STATUS_READY_C1:
				case TaskEntry.A_STATUS_READY_C2:
				case TaskEntry.A_STATUS_READY_CX:
				case TaskEntry.A_STATUS_WAIT_C1:
				case TaskEntry.A_STATUS_WAIT_C2:
				case TaskEntry.A_STATUS_WAIT_CX:
				case TaskEntry.A_STATUS_DONE: {
					btnAction.setText("重新安装");
					btnAction.setTag(7);
					btnAction.setOnClickListener(clickListener);

					btnAction2.setText("重新安装");
					btnAction2.setTag(7);
					btnAction2.setOnClickListener(clickListener);

					tvMoney.setVisibility(View.GONE);
					break;
				}
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	public void onResume() {
		// On each resume it shows the action buttons. When the app is installed and the activity
		// has just come back from being stopped, it may instead request the install reward or a
		// check-in reward.
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
		appHelper.cancelAllNotifications();

		boolean inPackageList = WifiAppUtils.isExistsInDatabase(this, task.getPackageName());
		boolean installed = appHelper.isPackageInstalled(task.getPackageName());
		Button btnAction = (Button)findViewById(R.id.btnAction);
		Button btnAction2 = (Button)findViewById(R.id.btnAction2);
		if (inPackageList != installed) {
			MobclickAgent.onEvent(this, "wifi_app_exists");
		}
		// started is cleared here before the async tasks start, so a quick second resume cannot
		// send a second request.
		if (installed && started) {
			started = false;
			// The install time is SystemClock.elapsedRealtime(), the clock the SDK's
			// AppStatusReceiver writes under the same key after the install.
			long time = VelviliaPreferences.getLong(this, installTimeKey);
			// Calendar is used only for millisecond arithmetic: add(SECOND, expTime) moves the
			// stamp by expTime*1000 ms. Example: stamp 1,000,000, expTime 300 gives 1,300,000, and
			// an elapsedRealtime of 1,400,000 passes the test.
			Calendar cal = Calendar.getInstance();
			// With no stamp (-1), the fallback value is never compared, because both branches
			// below test time != -1 first.
			if (time == -1L) {
				cal.setTimeInMillis(System.currentTimeMillis());
			} else {
				cal.setTimeInMillis(time);
			}
			cal.add(Calendar.SECOND, task.getExpTime());
			String checkinState = VelviliaPreferences.getString2(this, task.getPackageName());
			// "doing" is written by onDownloadFinished. Status 0 with that marker leads to the
			// install reward; if the stamp is missing or too recent, the user is told to keep
			// using the app and the buttons switch to tag 8.
			if ("doing".equals(checkinState) && task.getStatus() == 0) {
				if (time != -1L && SystemClock.elapsedRealtime() > cal.getTimeInMillis()) {
					new InstallRewardTask(this, task.getId(), task.getPackageName()).execute();
				} else {
					Toast.makeText(this, R.string.checkinText, Toast.LENGTH_SHORT).show();
					btnAction.setText("继续体验");
					btnAction.setTag(8);
					btnAction.setOnClickListener(clickListener);

					btnAction2.setText("继续体验");
					btnAction2.setTag(8);
					btnAction2.setOnClickListener(clickListener);
				}
			} else if (task.getStatus() == 10 || task.getStatus() == 20 || task.getStatus() == 25) {
				if (time != -1L && SystemClock.elapsedRealtime() > cal.getTimeInMillis()) {
					new CheckinTask(this, task.getId(), task.getPackageName()).execute();
				} else if (time != -1L) {
					Toast.makeText(this, R.string.checkinText, Toast.LENGTH_SHORT).show();

					btnAction.setText("继续体验");
					btnAction.setTag(8);
					btnAction.setOnClickListener(clickListener);

					btnAction2.setText("继续体验");
					btnAction2.setTag(8);
					btnAction2.setOnClickListener(clickListener);
				} else {
					refreshActionButtons();
				}
			} else {
				refreshActionButtons();
			}
			// The stamp is used up after every check, so another reward request needs a fresh
			// stamp from buttons 4 or 8 or from a new download.
			VelviliaPreferences.putLong(this, installTimeKey, -1L);
		} else {
			refreshActionButtons();
		}
		// Cleared on every path, so the next resume runs the timing check only if onStart ran
		// again.
		started = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	/**
	 * Stores the task that onCreate reads back when the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// save task object
		if (task != null) {
			savedInstanceState.putParcelable("task", task);
		}

		// call superclass to save any view hierarchy
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VelviliaPreferences.putInt(this, "from_package", -1);
		MijiConnect.setFrom(this, -1);
	}

	/**
	 * call() runs downloadFile on a worker thread. The progress dialog opens in onPreExecute, and
	 * the returned path or null goes through onSuccess to onDownloadFinished. state is volatile
	 * because the cancel button writes it on the main thread while the download loop reads it.
	 */
	class DownloadTask extends RoboAsyncTask {

		private TaskEntry task;
		private AlertDialog progressDialog;
		private ProgressBar progressBar;
		private int totalBytes = 0;
		private int downloadedBytes = 0;
		private volatile TaskAction state;

		public DownloadTask(Context context, TaskEntry task) {
			super(context);
			this.task = task;
		}

		/**
		 * Returns the path of a checked APK, or null. A per-task cache in preferences (size,
		 * filename and md5 under one key) decides whether to resume a partial file, reuse a
		 * finished one or start over.
		 */
		public String downloadFile() throws Exception {
			InputStream input = null;
			RandomAccessFile output = null;
			try {
				URL url = new URL(task.getUrl());
				URLConnection conn = url.openConnection();

				// This first connection is used for its headers; contentType is always passed as
				// null.
				String contentDisposition = conn.getHeaderField("Content-Disposition");
				String contentLocation = conn.getHeaderField("Content-Location");
				String contentType = null;

				String filename = WifiAppUtils.resolveFileName(task.getId(), task.getUrl(), contentType, contentDisposition, contentLocation);
				totalBytes = conn.getContentLength();
				String downloadDir = VelviliaPreferences.getString2(AppDetail.this, "download_path") + "/quaderen/";
				String appLocation = downloadDir + filename;
				// If the resolved name escapes the download directory, the method returns null
				// with no state set, so onDownloadFinished shows the generic failure toast.
				if (!isInsideDirectory(new File(downloadDir), new File(appLocation))) {
					return null;
				}
				// Data goes to a ".cj" temporary file, which becomes the APK only after the whole
				// body has been written.
				String tmpAppLocation = appLocation + ".cj";
				File tmpFile = new File(tmpAppLocation);
				File file = new File(appLocation);
				// Example: task id 42 and package "com.example.app" give the key
				// "42com.example.app", read with the suffixes size, filename and md5.
				String key = task.getId() + task.getPackageName();
				int savedSize = VelviliaPreferences.getInt2(getApplication(), key + "size");
				String savedFilename = VelviliaPreferences.getString2(getApplication(), key + "filename");
				String savedMd5 = VelviliaPreferences.getString2(getApplication(), key + "md5");
				long seek = 0;
				// A partial file is resumed only if the server reports the same length and
				// filename as last time; otherwise it is deleted and the download restarts at 0.
				if (tmpFile.exists()) {
					// resume a partial download of the same file
					if (totalBytes == savedSize && savedFilename.equals(filename)) {
						// Example: 4096 bytes already on disk of a 10000-byte file sends "Range:
						// bytes=4096-10000" on a new connection.
						seek = tmpFile.length();
						// the first connection was opened for its headers only
						if (conn instanceof HttpURLConnection) {
							((HttpURLConnection) conn).disconnect();
						}
						conn = url.openConnection();
						conn.setRequestProperty("Range", "bytes=" + seek + "-" + totalBytes);
					} else {
						tmpFile.delete();
					}
				} else if (file.exists()) {
					String fileMd5 = HashUtils.computeMd5(file);
					if (totalBytes == savedSize && savedFilename.equals(filename) && savedMd5.equals(fileMd5) && appHelper.isValidApkArchive(appLocation)) {
						state = TaskAction.FILEEXISTS;
						return appLocation;
					} else {
						file.delete();
					}
				}
				// Size and name are recorded before writing begins, so an interrupted download can
				// be matched and resumed later.
				VelviliaPreferences.putInt(getApplication(), key + "size", totalBytes);
				VelviliaPreferences.putString(getApplication(), key + "filename", filename);
				input = conn.getInputStream();
				if (input == null) {
					return null;
				}
				output = new RandomAccessFile(tmpFile, "rw");
				output.seek(seek);

				byte data[] = new byte[8192];
				int numread = 0;
				float percent = 0.0f;

				while ((numread = input.read(data, 0, 8192)) != -1) {

					output.write(data, 0, numread);
					downloadedBytes += numread;
					// Resumed bytes are counted as progress. Example: seek 4096 plus 904 new bytes
					// of 10000 gives 0.5, so the bar shows 50.
					percent = (float)(downloadedBytes + seek) / (float)totalBytes;
					updateProgress((int)(100 * percent));
					// Cancel is checked after every 8 KB chunk; the temporary file stays, so a
					// later attempt can resume it.
					if (state == TaskAction.SHUTDOWN) {
						return null;
					}
				}
				updateProgress(100);

				if (state == TaskAction.SHUTDOWN) {
					return null;
				}

				if (file.exists()) {
					file.delete();
				}
				// An old APK at the target path is deleted first, so the rename can replace it.
				if (tmpFile.renameTo(file)) {
					// A file that fails the archive check is deleted, and PARSEPACKAGE selects its
					// own failure toast.
					if (!appHelper.isValidApkArchive(appLocation)) {
						if (file.exists()) {
							file.delete();
						}
						state = TaskAction.PARSEPACKAGE;
						return null;
					}
					return appLocation;
				}

			} catch (Throwable t) {
				LogUtil.error(LOG_TAG, t.getMessage(), t);
				String tag = "\nTag:DownloadTask-1\nTid:" + task.getId() + "\nUrl:" + task.getUrl() + "\n";
				appHelper.getApplication().logEvent("", "download_failed", appHelper.buildCrashReport(new Exception(tag + t.getClass().getName() + ": " + t.getMessage(), t), AccountInfo.getAccount(context).getUid()), 20);
				return null;
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					LogUtil.error(LOG_TAG, e.getMessage(), e);
					String tag2 = "\nTag:DownloadTask-2\nTid:" + task.getId() + "\nUrl:" + task.getUrl() + "\n";
					appHelper.getApplication().logEvent("", "download_failed", appHelper.buildCrashReport(new Exception(tag2 + e.getClass().getName() + ": " + e.getMessage(), e), AccountInfo.getAccount(context).getUid()), 20);
				}
			}
			// Reached when the rename fails.
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		/**
		 * The bar stays indeterminate until the first positive value arrives.
		 */
		protected void updateProgress(final int progress) {
			// called from the download loop on the worker thread; the bar changes on the main thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progress > 0) {
						progressBar.setIndeterminate(false);
					}
					progressBar.setProgress(progress);
				}
			});
		}

		@SuppressLint("NewApi")
		private void showProgressDialog() {
			View upv = LayoutInflater.from(AppDetail.this).inflate(R.layout.progressdlg, null);
			progressBar = (ProgressBar)upv.findViewById(R.id.upPbDownload);
			TextView upTvContent = (TextView)upv.findViewById(R.id.upTvContent);

			AlertDialog.Builder builder = null;

			// On API 11 and above the dialog uses the dark Holo theme, and the text colour is set
			// to match it.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				upTvContent.setTextColor(AppDetail.this.getResources().getColor(R.color.menu_text));
				builder = new AlertDialog.Builder(AppDetail.this, AlertDialog.THEME_HOLO_DARK);
			} else
				builder = new AlertDialog.Builder(AppDetail.this);
			builder.setTitle(task.getName());
			builder.setView(upv);
			builder.setCancelable(false);
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					state = TaskAction.SHUTDOWN;
				}
			});
			progressDialog = builder.create();
			progressDialog.show();
		}

		@Override
		public Object call() throws Exception {
			return downloadFile();
		}

		@Override
		protected void onSuccess(final Object filename) throws Exception {
			onDownloadFinished((String)filename);
		}

		/**
		 * On success it stores the new file's md5 (completing the cache used by downloadFile),
		 * opens the installer with a file URI and marks the package "doing". It stamps click_time
		 * with the wall clock and installTimeKey with elapsedRealtime; onResume reads the second.
		 */
		protected void onDownloadFinished(String filename) {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				if (filename != null && state != TaskAction.SHUTDOWN) {
					if (state != TaskAction.FILEEXISTS) {
						File f = new File(filename);
						String md5 = HashUtils.computeMd5(f);
						VelviliaPreferences.putString(getApplication(), task.getId() + task.getPackageName() + "md5", md5);
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.parse("file://" + filename), "application/vnd.android.package-archive");
					startActivity(intent);
					VelviliaPreferences.putString(getApplication(), task.getPackageName(), "doing");
					VelviliaPreferences.putLong(getApplication(), "click_time", System.currentTimeMillis());
					VelviliaPreferences.putLong(getApplication(), installTimeKey, SystemClock.elapsedRealtime());
					Toast.makeText(AppDetail.this, getString(R.string.checkinInstruct2, WifiAppUtils.formatDuration(task.getExpTime())), Toast.LENGTH_SHORT).show();
				} else {
					// An invalid archive shows download_pkg; other failures show download_exp; a
					// cancel shows nothing.
					if (TextUtils.isEmpty(filename) && state == TaskAction.PARSEPACKAGE) {
						Toast.makeText(context, R.string.download_pkg, Toast.LENGTH_LONG).show();
					} else if (TextUtils.isEmpty(filename) && state != TaskAction.SHUTDOWN) {
						Toast.makeText(context, R.string.download_exp, Toast.LENGTH_LONG).show();
					}
				}
			} catch (Throwable t) {
				LogUtil.error(LOG_TAG, t.getMessage(), t);
				String tag = "\nTag:DownloadTask-3\nTid:" + task.getId() + "\nUrl:" + task.getUrl() + "\n";
				appHelper.getApplication().logEvent("", "download_failed", appHelper.buildCrashReport(new Exception(tag + t.getClass().getName() + ": " + t.getMessage(), t), AccountInfo.getAccount(context).getUid()), 20);
			}
		}
	}

	/**
	 * Requests the reward for a verified install. taskApi is injected into this instance, and the
	 * reply is handled on the main thread.
	 */
	private class InstallRewardTask extends RoboAsyncTask {
		private long taskId = -1;
		private String packageName = "";
		@Inject
		PortalClient taskApi;
		private AlertDialog progressDialog = null;

		public InstallRewardTask(Context context, long taskId, String packageName) {
			super(context);
			this.taskId = taskId;
			this.packageName = packageName;
		}

		public BaseResult requestInstallReward() throws Exception {
			return taskApi.reportVerifiedInstall(taskId, packageName);
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = appHelper.showProgressDialog(AppDetail.this);
			} catch (Exception e) {
				LogUtil.error(LOG_TAG, e.getMessage(), e);
			}
		}

		@Override
		public Object call() throws Exception {
			return requestInstallReward();
		}

		@Override
		protected void onSuccess(Object result) throws Exception {
			handleInstallResult((BaseResult)result);
		}

		/**
		 * Continues only if handleResult accepts the reply for "4,0". The data JSON holds before,
		 * min and tasks.task. before == 1 means the install was already rewarded. Otherwise min is
		 * added to both stored "pt" counters (120 + 20 gives 140), SrvMonitor starts, the task is
		 * replaced, broadcast and redrawn. "done" is written only if parsing succeeds; the stamp
		 * is cleared either way.
		 */
		protected void handleInstallResult(BaseResult result) throws Exception {
			if (result.handleResult(AppDetail.this, "4,0")) {
				try {
					JSONObject msgObj = (JSONObject)new JSONTokener(result.getData()).nextValue();
					int before = msgObj.getInt("before");
					int min = msgObj.getInt("min");
					if (before == 1) {
						Toast.makeText(AppDetail.this, "你已经安装过此应用, 重复安装不增加时长", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(AppDetail.this, "应用安装成功, 增加时长" + WifiAppUtils.formatMinutes(min), Toast.LENGTH_LONG).show();
						int pt = VelviliaPreferences.getInt2(context, "pt");
						VelviliaPreferences.putInt(context, "pt", pt + min);
						int accountPoints = AccountInfo.getAccount(context).getPoints() + min;
						AccountInfo.putInt(context, "pt", accountPoints);

						Intent monitorIntent = new Intent(context, SrvMonitor.class);
						context.startService(monitorIntent);
						JSONObject tasksJson = msgObj.getJSONObject("tasks");
						JSONObject taskJson = tasksJson.getJSONObject("task");
						task.fromJson(taskJson);
						Intent intent = new Intent("com.quaderen.intent.update.task");
						intent.putExtra("task", task);
						sendBroadcast(intent);
						populateViews();
						refreshActionButtons();
					}
					VelviliaPreferences.putString(AppDetail.this, task.getPackageName(), "done");
				} catch (Exception e) {
					LogUtil.error(LOG_TAG, e.getMessage(), e);
				}
				VelviliaPreferences.putLong(context, installTimeKey, -1L);
			}
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		/**
		 * Dismisses the dialog so it does not stay up after a failed request.
		 */
		@Override
		protected void onException(Exception e) throws RuntimeException {
			super.onException(e);
			if (progressDialog != null)
				progressDialog.dismiss();
		}

	}

	/**
	 * Works like InstallRewardTask, but it calls reportInstall with "3,0" and never writes the
	 * package's "doing"/"done" marker.
	 */
	private class CheckinTask extends RoboAsyncTask {
		private long taskId = -1;
		private String packageName = "";
		@Inject
		PortalClient taskApi;
		private AlertDialog progressDialog = null;

		public CheckinTask(Context context, long taskId, String packageName) {
			super(context);
			this.taskId = taskId;
			this.packageName = packageName;
		}

		public BaseResult requestCheckin() throws Exception {
			return taskApi.reportInstall(taskId, packageName);
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = appHelper.showProgressDialog(AppDetail.this);
			} catch (Exception e) {
				LogUtil.error(LOG_TAG, e.getMessage(), e);
			}
		}

		@Override
		public Object call() throws Exception {
			return requestCheckin();
		}

		@Override
		protected void onSuccess(Object result) throws Exception {
			handleCheckinResult((BaseResult)result);
		}

		/**
		 * When accepted, it parses the reply and credits points as the install path does, then
		 * always clears the stamp. The dialog is dismissed whether or not the reply was accepted.
		 */
		protected void handleCheckinResult(BaseResult result) throws Exception {
			if (result.handleResult(AppDetail.this, "3,0")) {
				try {
					JSONObject msgObj = (JSONObject)new JSONTokener(result.getData()).nextValue();
					int before = msgObj.getInt("before");
					int min = msgObj.getInt("min");
					if (before == 1) {
						Toast.makeText(AppDetail.this, "你已经签到过此应用, 重复签到不增加时长", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(AppDetail.this, "应用签到成功, 增加时长" + WifiAppUtils.formatMinutes(min), Toast.LENGTH_LONG).show();
						int pt = VelviliaPreferences.getInt2(context, "pt");
						VelviliaPreferences.putInt(context, "pt", pt + min);
						int accountPoints = AccountInfo.getAccount(context).getPoints() + min;
						AccountInfo.putInt(context, "pt", accountPoints);
						Intent monitorIntent = new Intent(context, SrvMonitor.class);
						context.startService(monitorIntent);

						JSONObject tasksJson = msgObj.getJSONObject("tasks");
						JSONObject taskJson = tasksJson.getJSONObject("task");
						task.fromJson(taskJson);
						Intent intent = new Intent("com.quaderen.intent.update.task");
						intent.putExtra("task", task);
						sendBroadcast(intent);
						populateViews();
						refreshActionButtons();
					}
				} catch (Exception e) {
					LogUtil.error(LOG_TAG, e.getMessage(), e);
				}
				VelviliaPreferences.putLong(context, installTimeKey, -1L);
			}
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			super.onException(e);
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}

}

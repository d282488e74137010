/*
 * Gathers app-wide helpers behind one injected singleton. It holds the Application and the
 * WifiManager and remembers the activity passed to setActivity or init. Instance methods query
 * connectivity and Wi-Fi through system services, post notifications that open SuperWifi, schedule
 * the repeating broadcast alarm, and build toasts and dialogs. Static helpers format dates,
 * durations and file names and need no injection. Dialogs need a live activity, while toasts and
 * services use the application context.
 */
package com.quaderen.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quaderen.R;
import com.quaderen.SuperWifi;
import com.quaderen.SuperWifiApplication;
import com.quaderen.WifiAccessPoint;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.RoboGuice;

/**
 * The app's helper: the application, the home activity, network and Wi-Fi state, notifications,
 * the session's PING alarm, toasts and dialogs. One instance, injected everywhere.
 */
@Singleton
public class WifiAppUtils {

	/** The form of the task dates, as the server sends them and TaskEntry parcels them. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String stackTraceToString(Throwable e) {
		StringWriter writer = new StringWriter();
		// printStackTrace also writes the causes. The auto-flushing PrintWriter pushes everything
		// into the StringWriter before toString.
		e.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

	/**
	 * True for null, "" and "null", which JSONObject.getString gives for a JSON null.
	 */
	public static boolean isEmptyOrNull(String s) {
		return TextUtils.isEmpty(s) || "null".equals(s);
	}

	/**
	 * Returns null when the text is not a date of DATE_FORMAT.
	 */
	public static Date parseDate(String s) {
		try {
			// A new formatter on every call, because SimpleDateFormat keeps mutable state while
			// parsing. Locale.US keeps the form independent of the device language. Text after a
			// valid date is ignored.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A null date gives "".
	 */
	public static String formatDate(Date date) {
		return date == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	/**
	 * Points are shown as minutes, e.g. 120 becomes "120分钟".
	 */
	public static String formatMinutes(int minutes) {
		return minutes + "分钟";
	}

	/**
	 * Called by FmtActivityInstall, a screen outside the injector, with its host activity: hands it to the
	 * injected instance, as FragmentChangeActivity does with setActivity, so dialogs show over it.
	 */
	public static void init(Context context) {
		// Uses the application's injector, so this is the same singleton that other classes get
		// injected. The cast requires the context to be an Activity, or it throws
		// ClassCastException.
		RoboGuice.getInjector(context.getApplicationContext()).getInstance(WifiAppUtils.class)
				.setActivity((Activity) context);
	}

	/**
	 * An error dialog with one button; with finish set, the activity is closed when the dialog goes.
	 */
	public void showDialog(final Activity activity, String title, String message, final boolean finish) {
		// The button, Back and a touch outside all end in the dismiss listener, so finish applies
		// to each of them.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.confirm, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (finish) {
							activity.finish();
						}
					}
				}).show();
	}

	@Inject
	Application application;
	@Inject
	WifiManager wifiManager;
	/**
	 * Set only through setActivity, which init also uses. It is null before the first call.
	 */
	private Activity currentActivity;

	public SuperWifiApplication getApplication() {
		// The cast holds only when the injected Application is a SuperWifiApplication.
		return (SuperWifiApplication) application;
	}

	public void setActivity(Activity activity) {
		this.currentActivity = activity;
	}

	/**
	 * The home activity while it exists, or null.
	 */
	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public boolean isNetworkAvailable() {
		NetworkInfo info = ((ConnectivityManager) application
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public boolean isWifiConnected() {
		NetworkInfo info = ((ConnectivityManager) application
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Asks about the Wi-Fi network type alone, whichever network is the default.
		return info != null && info.isConnected();
	}

	/**
	 * The current SSID without quotes, or "" when there is none.
	 */
	public String getSsid() {
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = info == null ? null : WifiAccessPoint.stripQuotes(info.getSSID());
		// The platform reports "<unknown ssid>" when no SSID is known. It becomes "", the same as
		// null.
		return ssid == null || "<unknown ssid>".equals(ssid) ? "" : ssid;
	}

	public boolean isConnectedToAppWifi() {
		// Compares the whole SSID with the entries of defaultPrefixes using equals. An SSID that
		// only starts with an entry does not match.
		return isWifiConnected() && Arrays.asList(WifiAccessPoint.defaultPrefixes).contains(getSsid());
	}

	public boolean isAppInForeground() {
		ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo p : processes) {
				if (application.getPackageName().equals(p.processName)) {
					// Only the process named exactly like the package decides.
					// IMPORTANCE_FOREGROUND is stricter than visible, so a visible but not focused
					// app gives false.
					return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// Also false when the process list is null or holds no process named like the package.
		return false;
	}

	public void enableWifi() {
		wifiManager.setWifiEnabled(true);
	}

	/**
	 * Restores the countdown of a session that is still running, from the "exp" seconds and the
	 * "expTime" start that the session start stored.
	 */
	public void refreshConnection() {
		AccountInfo account = AccountInfo.getAccount(application);
		long start = account.getSessionStart();
		long exp = account.getSessionLength();
		long now = SystemClock.elapsedRealtime();
		// Resumes only when a session id exists and the stored start lies on the current boot's
		// elapsed clock. Example: exp 3600 with a start 1,000,000 ms ago gives 1,000,000 <
		// 3,600,000, so the countdown restarts with about 2,600 s left. After a reboot the elapsed
		// clock restarts, so a start larger than now is rejected.
		if (!TextUtils.isEmpty(account.getSessionId()) && start > 0 && start <= now
				&& now - start < exp * 1000) {
			getApplication().startCountdownFrom(exp, start);
		}
	}

	/**
	 * Back in the foreground: the background notification goes and may be posted again later.
	 */
	public void updateState() {
		// Nothing is cancelled when the flag is already false. Otherwise the flag is cleared
		// before the cancel.
		if (getApplication().isShowNotification()) {
			getApplication().setShowNotification(false);
			cancelNotification(SuperWifiApplication.wifiConnectLayout);
		}
	}

	/**
	 * @param ongoing true for the "running in background" notice, which stays until cancelled
	 */
	public void showNotification(Context context, int id, String title, String text, boolean ongoing) {
		Intent intent = new Intent(context, SuperWifi.class);
		// The notification id doubles as the request code, so notifications with different ids get
		// separate pending intents.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setContentText(text).setContentIntent(pi)
				.setOngoing(ongoing).setAutoCancel(!ongoing).build();
		notificationManager().notify(id, n);
	}

	public void cancelNotification(int id) {
		notificationManager().cancel(id);
	}

	public void cancelAllNotifications() {
		notificationManager().cancelAll();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Broadcasts action with the extra "sid" every given number of seconds, the first time after
	 * one interval.
	 */
	public void scheduleRepeatingTask(String action, String sid, int seconds) {
		Intent intent = new Intent(action);
		intent.putExtra("sid", sid);
		// Request code 0 and the action identify the alarm. A later call with the same action
		// replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new sid.
		PendingIntent pi = PendingIntent.getBroadcast(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME_WAKEUP wakes the device. With 60 seconds the first broadcast comes at
		// now + 60,000 ms and then every 60,000 ms. seconds * 1000L is computed as a long, so
		// large intervals cannot overflow an int.
		alarmManager().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + seconds * 1000L, seconds * 1000L, pi);
	}

	public void cancelScheduledTask(String action) {
		// No sid extra is needed, because PendingIntent matching ignores extras. The same action
		// and request code 0 find the scheduled alarm.
		alarmManager().cancel(PendingIntent.getBroadcast(application, 0, new Intent(action),
				PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
	}

	public long getTotalRxBytes() {
		// Counts since boot over all interfaces. TrafficStats returns UNSUPPORTED (-1) where the
		// device has no statistics.
		return TrafficStats.getTotalRxBytes();
	}

	public long getTotalTxBytes() {
		return TrafficStats.getTotalTxBytes();
	}

	public void appendWifiDiagnostics(StringBuffer buf) {
		// Appends the raw state constant and the WifiInfo's toString after a CRLF.
		buf.append(String.format("\r\n wifiState:%s %s", wifiManager.getWifiState(),
				wifiManager.getConnectionInfo()));
	}

	public void showToast(String text) {
		// Uses the application context, so the toast does not depend on a screen. It must be
		// called on a thread with a Looper.
		Toast.makeText(application, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * @param yOffset distance of the toast from the bottom of the screen, in pixels
	 */
	public void showToast(String text, int yOffset) {
		Toast toast = Toast.makeText(application, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
		toast.show();
	}

	public boolean isPackageInstalled(String pkg) {
		try {
			// getPackageInfo throws for an absent package rather than returning null, so the catch
			// gives false.
			return application.getPackageManager().getPackageInfo(pkg, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Looks the package up in the list of installed packages, a second source besides
	 * isPackageInstalled.
	 */
	public static boolean isExistsInDatabase(Context context, String pkg) {
		// Walks the whole installed list and compares names exactly. It returns false when no
		// entry matches.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (info.packageName.equals(pkg)) {
				return true;
			}
		}
		return false;
	}

	public boolean isValidApkArchive(String path) {
		// getPackageArchiveInfo returns null when the file is missing or cannot be parsed as a
		// package, and that gives false.
		return application.getPackageManager().getPackageArchiveInfo(path, 0) != null;
	}

	public String buildCrashReport(Throwable t, String uid) {
		// A null uid is printed as "null" by the string concatenation.
		return "uid:" + uid + "\nmodel:" + Build.MODEL + "\nsdk:" + Build.VERSION.SDK_INT
				+ "\n" + stackTraceToString(t);
	}

	public AlertDialog showProgressDialog(Activity activity) {
		// Not cancelable, so Back does not close it. The caller must keep the returned dialog and
		// dismiss it.
		AlertDialog dlg = new AlertDialog.Builder(activity).setView(new ProgressBar(activity))
				.setCancelable(false).create();
		dlg.show();
		return dlg;
	}

	/**
	 * Seconds as hours and minutes, e.g. 5400 gives "1小时30分钟" and 600 gives "10分钟".
	 */
	public static String formatDuration(int seconds) {
		int h = seconds / 3600;
		int m = seconds % 3600 / 60;
		// Seconds short of a full minute are dropped: 3599 gives h 0 and m 59, and 59 gives 0
		// minutes. Hours appear only when h > 0, so 3600 gives 1 hour and 0 minutes.
		return h > 0 ? h + "小时" + m + "分钟" : m + "分钟";
	}

	/**
	 * The file name from Content-Disposition, else the last path segment of Content-Location or of
	 * the URL, else the task id with ".apk".
	 */
	public static String resolveFileName(long taskId, String url, String contentType,
			String contentDisposition, String contentLocation) {
		String name = null;
		if (contentDisposition != null) {
			// Takes the text after filename= up to a quote or semicolon, with the quotes optional.
			// For example, attachment; filename="app.apk" gives app.apk. Only the first match is
			// used.
			Matcher m = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?").matcher(contentDisposition);
			if (m.find()) {
				name = m.group(1).trim();
			}
		}
		if (TextUtils.isEmpty(name) && contentLocation != null) {
			// getLastPathSegment ignores the query, so /dl/app.apk?x=1 gives app.apk. A URI with
			// no path gives null, which falls through to the next source.
			name = Uri.parse(contentLocation).getLastPathSegment();
		}
		if (TextUtils.isEmpty(name) && url != null) {
			name = Uri.parse(url).getLastPathSegment();
		}
		// For example, task 42 with no usable name gives "42.apk".
		return TextUtils.isEmpty(name) ? taskId + ".apk" : name;
	}

	/**
	 * A link in a dialog: opens its URL and closes the dialog.
	 */
	public static class DialogUrlSpan extends URLSpan {
		private Activity activity;
		private AlertDialog dialog;

		public DialogUrlSpan(Activity activity, AlertDialog dialog, String url) {
			super(url);
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View widget) {
			// The dialog is dismissed before the view intent starts. startActivity throws
			// ActivityNotFoundException when no app can open the URL.
			dialog.dismiss();
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())));
		}
	}

	/**
	 * Shows a dialog whose window holds the layout, widthFraction of the screen wide.
	 */
	public AlertDialog createDialog(Activity activity, int layoutRes, float widthFraction) {
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		// show() runs before setContentView because the dialog builds its window content when
		// shown, and content set earlier would be replaced.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(layoutRes);
		WindowManager.LayoutParams lp = window.getAttributes();
		// For example, a screen 1080 px wide with 0.8 gives 864 px. The height stays as the window
		// had it.
		lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * widthFraction);
		window.setAttributes(lp);
		return dialog;
	}
}

/*
 * Reacts to package install and update broadcasts by finishing a pending install task. It acts
 * only when the package matches the name saved under "install_package_name", the click saved under
 * "click_time" is less than an hour old, and "from_package" holds 3. It then opens the app, clears
 * the pending name and records the install moment. It also asks LocalService to reset its count
 * timer for that package, and starts an InstallWatchTask when a "doing" entry exists for it. All
 * state is shared through VelviliaPreferences, so those keys must be written before the broadcast
 * arrives.
 */
package velvilia.plat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Calendar;

import velvilia.plat.LocalService;
import velvilia.plat.lib.LogUtils;
import velvilia.plat.util.VelviliaPreferences;
import velvilia.plat.util.VelviliaUtil;

public class AppStatusReceiver extends BroadcastReceiver
{
	static final String logTag = LogUtils.makeLogTag(AppStatusReceiver.class);

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		LogUtils.LOGD(logTag, "");
		// A fresh install arrives as PACKAGE_ADDED without REPLACING. An update also sends
		// PACKAGE_ADDED, but with REPLACING set, and that falls through both inner branches, so an
		// update is acted on only once, through PACKAGE_REPLACED.
		if (("android.intent.action.PACKAGE_ADDED".equals(action))
				|| ("android.intent.action.PACKAGE_REPLACED".equals(action)))
		{
			String dataString = intent.getDataString();
			if (dataString != null)
			{
				// The data string is a package URI such as "package:com.a", and the part after the
				// first ':' (char 58) is the package name; with no ':' indexOf gives -1, so the
				// whole string is kept.
				String stringUri = dataString.substring(
						dataString.indexOf(58) + 1);
				if (stringUri != null)
					if (!"".equals(stringUri))
					{
						// Broadcasts about this app's own package are ignored.
						if (!stringUri.equals((context.getPackageName())))
						{
							if (("android.intent.action.PACKAGE_REPLACED"
									.equals(action))
									&& (intent
											.getBooleanExtra(
													"android.intent.extra.REPLACING",
													false)))
							{
								// only handled within one hour after the click
								long checkTime = VelviliaPreferences.getLong(context, "click_time");
								Calendar now = Calendar.getInstance();
								now.setTimeInMillis(checkTime);
								now.add(Calendar.HOUR_OF_DAY, 1);
								// The window is open only while now is before click time plus one
								// hour: a click at 10:00 still covers 10:59 but not 11:00. A
								// missing click_time reads as -1, which plus an hour lies near the
								// epoch, so nothing runs.
								if(System.currentTimeMillis() <now.getTimeInMillis()){
									int task_type = VelviliaPreferences.getInt2(context,"from_package");
									if(task_type == 3){
										String packageName = VelviliaPreferences.getString2(context, "install_package_name");
										
										if(!TextUtils.isEmpty(packageName) && stringUri.equals(packageName)){
											Intent launch = context.getPackageManager().getLaunchIntentForPackage(stringUri);
											// an app without a launcher activity is not opened; its clock starts all the same
											if (launch != null) {
												context.startActivity(launch);
											}
											// With the pending name removed, a later broadcast for
											// the same package finds it empty and does nothing
											// again.
											VelviliaPreferences.remove(context, "install_package_name");
											// The value is elapsedRealtime, milliseconds since
											// boot, stored under the package name followed by
											// "package_installed_time".
											VelviliaPreferences.putLong(context, packageName+"package_installed_time", SystemClock.elapsedRealtime());
											Intent counttimer = new Intent(context,LocalService.class);
											counttimer.setAction("velvilia.plat.intent.action.RESET.COUNTTIMER");
											counttimer.putExtra("packageName", packageName);
											context.startService(counttimer);
											
											long adId = VelviliaPreferences
													.getInstallingAdId(
															context,
															packageName);
											// getInstallingAdId returns -1 when no "doing" entry
											// names this package, so the watch task starts only
											// for a tracked ad.
											if (adId != -1L
													&& VelviliaUtil.beingInstalled(
															context,
															packageName,
															adId))
											{
												new InstallWatchTask(context, packageName).execute(new String[0]);
											}
										}
									}
								}
							}
							else if ((("android.intent.action.PACKAGE_ADDED"
									.equals(action)) && (!intent
									.getBooleanExtra(
											"android.intent.extra.REPLACING",
											false)))){
								/*
								 * 程序安装成功 从而正式执行任务流程
								 */
								int task_type = VelviliaPreferences.getInt2(context,"from_package");
								long checkTime = VelviliaPreferences.getLong(context, "click_time");
								Calendar now = Calendar.getInstance();
								now.setTimeInMillis(checkTime);
								now.add(Calendar.HOUR_OF_DAY, 1);
								// This is the same one-hour window and task type 3 check as the
								// update branch, read in the other order with the same outcome.
								if(System.currentTimeMillis() <now.getTimeInMillis()){
									if(task_type == 3){
										String packageName = VelviliaPreferences.getString2(context, "install_package_name");
										
										if(!TextUtils.isEmpty(packageName) && stringUri.equals(packageName)){
											Intent launch = context.getPackageManager().getLaunchIntentForPackage(stringUri);
											// an app without a launcher activity is not opened; its clock starts all the same
											if (launch != null) {
												context.startActivity(launch);
											}
											VelviliaPreferences.remove(context, "install_package_name");
											VelviliaPreferences.putLong(context, packageName+"package_installed_time", SystemClock.elapsedRealtime());
											Intent counttimer = new Intent(context,LocalService.class);
											counttimer.setAction("velvilia.plat.intent.action.RESET.COUNTTIMER");
											counttimer.putExtra("packageName", packageName);
											context.startService(counttimer);
											
											long adId = VelviliaPreferences
													.getInstallingAdId(
															context,
															packageName);
											if (adId != -1L
													&& VelviliaUtil.beingInstalled(
															context,
															packageName,
															adId))
											{
												new InstallWatchTask(context, packageName).execute(new String[0]);
											}
										}
									}
								}
							}
						}
					}
			}
		}
		else if (action.equals("android.intent.action.PACKAGE_REMOVED"))
		{
			String dataString = intent.getDataString();
			if (dataString != null)
			{
				String stringUri = dataString.substring(
						dataString.indexOf(58) + 1);
				if (stringUri != null)
					if (!"".equals(stringUri))
					{
						if (!stringUri.equals((context.getPackageName())))
						{
							if (intent.getBooleanExtra(
									"android.intent.extra.REPLACING", false))
							{

							}
						}
					}
			}
		}
	}
}

/*
 * Tests the task-detail screen end to end: openTasks serves a test APK from a temporary folder,
 * starts the home screen and opens the task list. Each test then hands a task from that list to
 * AppDetail and drives it with clicks, lifecycle restarts and moves of the main looper's clock.
 * The tests check the toasts, the preferences the download writes, the intents started and the
 * account's points. Reward state is shared through VelviliaPreferences entries keyed by the
 * package name (a "doing" or "done" marker and an install time), which AppDetail compares with the
 * elapsed clock against the 180 s trial when it resumes.
 */
package com.quaderen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaderen.util.AccountInfo;
import com.quaderen.util.TaskEntry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;
import velvilia.plat.util.VelviliaPreferences;

/** AppDetail: the task shown, its download and install, the install and check-in rewards. */
@RunWith(RobolectricTestRunner.class)
public class EarnTimeTest extends AppTestBase {
	/** Task 101 (记账本), the first row. */
	private static final String PKG = "com.example.jizhang";
	/** Past the task's trial time (exp_time 180 s). */
	private static final Duration TRIAL_PASSED = Duration.ofSeconds(181);

	/**
	 * The rule makes a new folder for each test and deletes it afterwards, so every test serves
	 * only the files it writes itself.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The folder api serves APKs from; tests add junk or missing files here to make downloads
	 * fail.
	 */
	private File apkDir;
	/**
	 * The APK openTasks places in apkDir; its bytes are what every completed download is compared
	 * with.
	 */
	private File served;
	private FragmentChangeActivity home;
	private AppsFragment apps;

	/**
	 * The served folder is set on api before startHome, so every download the test triggers reads
	 * from this test's own folder.
	 */
	@Before
	public void openTasks() throws Exception {
		apkDir = tmp.newFolder("apk");
		api.setApkDir(apkDir);
		served = apk(apkDir, "jizhang.apk", PKG);
		home = startHome();
		apps = openApps(home);
	}

	/**
	 * Positions follow the adapter's order: 0 is task 101 for PKG, and 1 is a task with no further
	 * check-ins.
	 */
	private TaskEntry task(int position) {
		return ((TaskListAdapter) apps.getListAdapter()).getTask(position);
	}

	/** AppDetail started with a copy of the task, as Android hands an extra over. */
	private ActivityController<AppDetail> detail(TaskEntry task) {
		// The write-and-read round trip gives AppDetail its own TaskEntry object, so later changes
		// made through detail.task are made on that object.
		Parcel parcel = Parcel.obtain();
		task.writeToParcel(parcel, 0);
		// Reading must start from the beginning of what was written; without the rewind
		// createFromParcel would read past the written data.
		parcel.setDataPosition(0);
		TaskEntry copy = (TaskEntry) TaskEntry.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// setup runs the activity through create, start and resume, so its views are filled before
		// the test reads them.
		return Robolectric.buildActivity(AppDetail.class, new Intent(app, AppDetail.class).putExtra("task", copy)).setup();
	}

	private static String text(AppDetail detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the text of the toast shown after the click on btnAction, which starts the download
	 * or, for an installed app, launches it.
	 */
	private static String install(AppDetail detail) throws Exception {
		return toastAfter(() -> detail.findViewById(R.id.btnAction).performClick());
	}

	/**
	 * The path is the "download_path" preference, then "/quaderen/", then the name; with an empty
	 * name it is that folder itself, whose parent is the download_path folder.
	 */
	private File downloaded(String name) {
		return new File(VelviliaPreferences.getString2(app, "download_path") + "/quaderen/" + name);
	}

	/** The host installs the package, with a launcher activity; returns that activity. */
	private ComponentName hostInstalls(String packageName) {
		// Registering the package alone is not enough for a launch: the activity with a MAIN and
		// LAUNCHER filter is what lets the app be started, here as PKG + ".Main".
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		return main;
	}

	/** The button and, when shown, the reward line that refreshActionButtons sets for the status. */
	private static String buttons(AppDetail detail, int status) {
		// refreshActionButtons reads the status set here, so one AppDetail can be checked for
		// several statuses in turn.
		detail.task.setStatus(status);
		detail.refreshActionButtons();
		// For every status tested, btnAction2 must carry the same label as btnAction.
		assertEquals(text(detail, R.id.btnAction), text(detail, R.id.btnAction2));
		TextView money = (TextView) detail.findViewById(R.id.tvMoney);
		// With tvMoney visible the result is the label, a space and the reward, as "立即安装 安装送25分钟"
		// for status 0; with it hidden only the label is returned.
		return text(detail, R.id.btnAction) + (money.getVisibility() == View.VISIBLE ? " " + money.getText() : "");
	}

	@Test
	public void detailShowsTheTask() {
		AppDetail detail = detail(task(0)).get();
		assertEquals("记账本", text(detail, R.id.txtTitle));
		assertEquals("大小：3.2M", text(detail, R.id.tvPoint));
		assertEquals("1)安装注册并登录，使用3分钟以上,送25分钟", text(detail, R.id.checkTextOne));
		assertEquals("2)1天后签到送10分钟,5天后签到再送再送5分钟", text(detail, R.id.checkTextTwo));
		assertEquals("3)之后还有多次签到继续送，总共送60分钟", text(detail, R.id.checkTextThree));
		assertEquals("安装并注册", text(detail, R.id.ruleText));
		assertEquals("简单好用的记账工具", text(detail, R.id.detailText));
		assertNotNull(((ImageView) detail.findViewById(R.id.pic1)).getDrawable());
		assertEquals("立即安装 安装送25分钟", buttons(detail, 0));
		// a task without further check-ins has no third line
		assertEquals(View.GONE, detail(task(1)).get().findViewById(R.id.checkTextThree).getVisibility());
	}

	@Test
	public void buttonsFollowInstalledAndStatus() {
		AppDetail detail = detail(task(0)).get();
		// The 8 set here is what the status-25 check-in reward shows below, while statuses 10 and
		// 20 show the 10 and 5 minutes of the rule text.
		detail.task.setPercentX(8);
		// Not installed but already past status 0: only the reinstall label, with no reward line.
		assertEquals("重新安装", buttons(detail, 10));
		// With req set to 1 the reward line changes wording, while the 25 minutes stay the same.
		detail.task.setReq(1);
		assertEquals("立即安装 注册送25分钟", buttons(detail, 0));
		// From here on the package is installed, so status 0 shows only the installed label and
		// statuses 10, 20 and 25 become check-in stages.
		hostInstalls(PKG);
		assertEquals("已安装", buttons(detail, 0));
		assertEquals("立即签到 签到送10分钟", buttons(detail, 10));
		assertEquals("立即签到 签到送5分钟", buttons(detail, 20));
		assertEquals("立即签到 签到送8分钟", buttons(detail, 25));
		assertEquals("继续体验", buttons(detail, 45));
	}

	@Test
	public void installDownloadsTheApkOpensTheInstallerAndTheAddedAppIsLaunched() throws Exception {
		ActivityController<AppDetail> controller = detail(task(0));
		AppDetail detail = controller.get();
		assertEquals("安装后请打开体验3分钟以上，再回来领取时长", install(detail));
		// The installer is the next started activity: ACTION_VIEW on the downloaded file with the
		// APK MIME type.
		Intent installer = shadowOf(app).getNextStartedActivity();
		File apk = downloaded("jizhang.apk");
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(apk.getPath(), installer.getData().getPath());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The downloaded file must equal the served one byte for byte.
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
		// what the return to AppDetail and the SDK's AppStatusReceiver read
		assertEquals("doing", VelviliaPreferences.getString2(app, PKG));
		// The value is stored as 3 by the install flow.
		assertEquals(3, VelviliaPreferences.getInt2(app, "from_package"));
		assertEquals(PKG, VelviliaPreferences.getString2(app, "install_package_name"));
		assertTrue(VelviliaPreferences.getLong(app, "click_time") > 0);
		// The install time is stored per package so the later return can measure the trial against
		// it.
		assertTrue(VelviliaPreferences.getLong(app, PKG + "package_installed_time") > 0);

		// the host installs it: the SDK's AppStatusReceiver launches the app
		ComponentName main = hostInstalls(PKG);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG));
		// the system's delivery to the receivers the manifest declares for it (Robolectric registers
		// them with their actions only, so a broadcast with package: data would not reach them)
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
		// Exactly one receiver is declared for the package-added action.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, added);
		// The app started is the launcher activity that hostInstalls registered.
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

		// back before the trial time
		assertEquals(app.getString(R.string.checkinText), toastAfter(() -> controller.pause().stop().restart().resume()));
		assertEquals("继续体验", text(detail, R.id.btnAction));
		assertEquals("doing", VelviliaPreferences.getString2(app, PKG));
	}

	@Test
	public void aPartialFileIsResumedAndACompleteOneReused() throws Exception {
		byte[] bytes = Files.readAllBytes(served.toPath());
		File apk = downloaded("jizhang.apk");
		// A ".cj" file with the first 100 bytes, plus the size and name stored under "101" + PKG,
		// stands for an interrupted download of task 101.
		Files.write(new File(apk.getPath() + ".cj").toPath(), Arrays.copyOf(bytes, 100));
		VelviliaPreferences.putInt(app, "101" + PKG + "size", bytes.length);
		VelviliaPreferences.putString(app, "101" + PKG + "filename", "jizhang.apk");
		AppDetail detail = detail(task(0)).get();
		install(detail);
		// The last request resumes at byte 100 and ends at the full length, for example
		// "bytes=100-N" where N is the size stored above.
		assertEquals("bytes=100-" + bytes.length, api.apkRanges.get(api.apkRanges.size() - 1));
		assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
		// After the resumed download completes, the installer is still opened.
		assertNotNull(shadowOf(app).getNextStartedActivity());

		// the same size, name and md5 again: the file is kept, not fetched anew
		apk.setLastModified(1000000000L);
		install(detail);
		assertEquals(1000000000L, apk.lastModified());
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		AppDetail detail = detail(task(0)).get();
		// The dialog shown before the click is kept so the wait below can tell when the download's
		// dialog appears.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// the server holds the transfer halfway, so the download cannot finish before the cancel
		api.apkHold = new CountDownLatch(1);
		detail.findViewById(R.id.btnAction).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// The negative button is the cancel of the download dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The transfer is released only after the cancel has been handled on the main looper.
		api.apkHold.countDown();
		File apk = downloaded("jizhang.apk");
		// Waiting until either file exists lets the download thread get past the cancel before the
		// results are checked.
		idleUntil(() -> apk.exists() || new File(apk.getPath() + ".cj").exists());
		idleTasks();
		assertNull(shadowOf(app).getNextStartedActivity());
		// A cancelled download never sets the "doing" marker, so the preference stays empty.
		assertEquals("", VelviliaPreferences.getString2(app, PKG));
	}

	/** The toast of an install from this address on the APK server. */
	private String installFrom(String name) throws Exception {
		// The entry taken from the adapter is given the new URL; detail() then parcels it, so
		// AppDetail downloads from that address.
		TaskEntry task = task(0);
		task.setUrl(api.url() + "/app/v1.0/apk/" + name);
		return install(detail(task).get());
	}

	@Test
	public void filesThatCannotBeInstalledAreRefused() throws Exception {
		// A file whose content is not an APK is refused with download_pkg, and nothing is kept in
		// the download folder.
		Files.write(new File(apkDir, "junk.apk").toPath(), "no apk".getBytes("UTF-8"));
		assertEquals(app.getString(R.string.download_pkg), installFrom("junk.apk"));
		assertFalse(downloaded("junk.apk").exists());
		// a name that would leave the download folder
		apk(apkDir.getParentFile(), "evil.apk", PKG);
		// The encoded slash would put the file into the download_path folder beside "quaderen"; it
		// is refused with download_exp and nothing is written there.
		assertEquals(app.getString(R.string.download_exp), installFrom("..%2Fevil.apk"));
		assertFalse(new File(downloaded("").getParentFile(), "evil.apk").exists());
		// a download that fails
		assertEquals(app.getString(R.string.download_exp), installFrom("gone.apk"));
		// None of the three refused downloads opened the installer.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** As after the download and install: "doing" and the install time; then the trial time passes. */
	private void installedAndTried() {
		// The marker and time are stored first and the clock moves after, so the stored time is
		// 181 s old when AppDetail next checks it, past the 180 s trial.
		VelviliaPreferences.putString(app, PKG, "doing");
		VelviliaPreferences.putLong(app, PKG + "package_installed_time", SystemClock.elapsedRealtime());
		shadowOf(Looper.getMainLooper()).idleFor(TRIAL_PASSED);
	}

	@Test
	public void backAfterTheTrialTheInstallIsPaidOnce() throws Exception {
		TaskEntry ready = task(0);
		hostInstalls(PKG);
		installedAndTried();
		// A one-element array lets the lambda hand the created activity back to the test.
		AppDetail[] detail = new AppDetail[1];
		// The reward is paid when AppDetail opens after the trial, with no click needed.
		assertEquals("应用安装成功, 增加时长25分钟", toastAfter(() -> detail[0] = detail(ready).get()));
		// 85 is the 25-minute reward on top of the 60 minutes the home screen's total shows after
		// login.
		assertEquals(85, AccountInfo.getAccount(app).getPoints());
		assertEquals("继续体验", text(detail[0], R.id.btnAction));
		assertEquals("done", VelviliaPreferences.getString2(app, PKG));
		// The marker becomes "done" and the install time is set to -1, so reopening the screen
		// does not pay again from the same stored state.
		assertEquals(-1L, VelviliaPreferences.getLong(app, PKG + "package_installed_time"));
		// the row is replaced; SrvMonitor refreshes the balance and the title's total follows
		idleUntil(() -> task(0).getStatus() == 30);
		Intent monitor;
		// Services other than SrvMonitor can come first, so started services are skipped until
		// SrvMonitor's intent turns up.
		do {
			monitor = shadowOf(app).getNextStartedService();
		} while (!monitor.getComponent().getClassName().equals(SrvMonitor.class.getName()));
		// The service's work runs synchronously here; the title total is then refreshed from the
		// balance it stores.
		Robolectric.buildIntentService(SrvMonitor.class, monitor).create().get().onHandleIntent(monitor);
		TextView total = (TextView) home.findViewById(R.id.txtTotal);
		idleUntil(() -> "85分钟".equals(total.getText().toString()));

		// the same reward again
		installedAndTried();
		assertEquals("你已经安装过此应用, 重复安装不增加时长", toastAfter(() -> detail(ready)));
		assertEquals(85, AccountInfo.getAccount(app).getPoints());
	}

	@Test
	public void checkInIsPaidAfterTheTrialTime() throws Exception {
		// installed and paid a day ago: the first check-in is open
		RoboGuice.getInjector(app).getInstance(PortalClient.class).reportVerifiedInstall(101, PKG);
		api.advance(25 * 3600 * 1000L);
		// This broadcast makes the list reload; status 10 is the first check-in, the stage that
		// buttonsFollowInstalledAndStatus shows with the 10-minute reward.
		home.sendBroadcast(new Intent("quaderen.intent.action.APPS"));
		idleUntil(() -> task(0).getStatus() == 10);
		ComponentName main = hostInstalls(PKG);
		ActivityController<AppDetail> controller = detail(task(0));
		AppDetail detail = controller.get();
		// For an installed app the button launches it, with a toast asking for a 3-minute trial,
		// instead of downloading.
		assertEquals("请体验3分钟以上，再回来签到领取时长", install(detail));
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

		shadowOf(Looper.getMainLooper()).idleFor(TRIAL_PASSED);
		// Back after the trial, the check-in pays 10 minutes and the row moves on to status 40.
		assertEquals("应用签到成功, 增加时长10分钟", toastAfter(() -> controller.pause().stop().restart().resume()));
		idleUntil(() -> task(0).getStatus() == 40);
		assertEquals(70, AccountInfo.getAccount(app).getPoints());
	}
}

package velvilia.plat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.downloads.DownloadProvider;
import velvilia.plat.downloads.DownloadRecordStore;
import velvilia.plat.lib.VelviliaFmtActivityDeep;
import velvilia.plat.receiver.AppStatusReceiver;
import velvilia.plat.lib.VelviliaFmtActivityInstall;
import velvilia.plat.util.VelviliaPreferences;

/**
 * The offer wall's task jobs on the detail pages and in LocalService, against the ad server
 * stand-in. Installing a package is ShadowPackageManager; the app in front is the running-process
 * list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VelviliaTasksTest {
	private VelviliaServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new VelviliaServer();
		app = RuntimeEnvironment.getApplication();
		VelviliaPreferences.putString(app, "velvilia_server", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	// the last broadcast with this action
	private Intent sent(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void inFront(String packageName) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, 1, null);
		process.importance = 100;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	// the offer's detail page, loaded
	private VelviliaFmtDetailInstall detail(long id) throws Exception {
		Ads ads = new Ads(new org.json.JSONObject().put("id", id));
		FragmentActivity activity = Robolectric.buildActivity(VelviliaFmtActivityInstall.class,
				new Intent(app, VelviliaFmtActivityInstall.class).putExtra("ads", ads)).setup().get();
		final VelviliaFmtDetailInstall page = (VelviliaFmtDetailInstall) activity.getSupportFragmentManager()
				.findFragmentById(R.id.velvilia_install_container);
		waitFor(() -> page.mAds.isLoader() && page.getView().findViewById(R.id.velvilia_body).isShown());
		return page;
	}

	private static Object action(VelviliaFmtDetailInstall page) {
		return page.getView().findViewById(R.id.velvilia_linearLayoutBottom).getTag();
	}

	private static String actionText(VelviliaFmtDetailInstall page) {
		return ((TextView) page.getView().findViewById(R.id.velvilia_btnAction)).getText().toString();
	}

	@Test
	public void actionFollowsInstalledStateAndStatusAndRowsFollowTheTask() throws Exception {
		VelviliaFmtDetailInstall notes = detail(101);
		assertEquals("立即安装", actionText(notes));
		assertEquals(6, action(notes));
		// the install row and both check-in rows; the deep task (status 1) offers its upload (tag 9)
		assertEquals(3, ((ViewGroup) notes.getView().findViewById(R.id.velvilia_cks_container)).getChildCount());
		View dpsRow = ((ViewGroup) notes.getView().findViewById(R.id.velvilia_dps_container)).getChildAt(0);
		assertEquals(9, dpsRow.findViewById(R.id.velvilia_rowDeepOne).getTag());
		install("com.example.notes");
		notes.refreshDetail();
		assertEquals("已安装", actionText(notes));
		assertEquals(3, action(notes));

		assertEquals(7, action(detail(102)));
		install("com.example.weather");
		assertEquals(4, action(detail(102)));
		install("com.example.puzzle");
		assertEquals(5, action(detail(103)));
	}

	// the app is installed, its trial started 130 s ago and LocalService saw it in front
	private void trialOver(String packageName) {
		install(packageName);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(600));
		VelviliaPreferences.putLong(app, packageName + "package_installed_time", SystemClock.elapsedRealtime() - 130000);
		LocalService service = Robolectric.buildService(LocalService.class).create().get();
		service.targetPackage = packageName;
		service.bound = true;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
				service.onBind(null));
	}

	@Test
	public void trialOverWithAppInFrontIsRewardedAndPageAndListsUpdate() throws Exception {
		VelviliaPreferences.putString(app, "com.example.notes:101", "doing");
		trialOver("com.example.notes");
		final VelviliaFmtDetailInstall notes = detail(101);
		waitFor(() -> Integer.valueOf(4).equals(action(notes)));
		assertEquals("立即签到", actionText(notes));
		assertEquals(20, notes.mAds.getStatus());
		assertEquals("+10", ShadowToast.getTextOfLatestToast());
		assertEquals("done", VelviliaPreferences.getString2(app, "com.example.notes:101"));
		assertEquals(101L, ((Ads) sent("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS").getParcelableExtra("ads")).getId());
	}

	@Test
	public void checkinTrialOverIsRewarded() throws Exception {
		trialOver("com.example.weather");
		final VelviliaFmtDetailInstall weather = detail(102);
		// the only check-in is done: the offer ends (99)
		waitFor(() -> Integer.valueOf(5).equals(action(weather)));
		assertEquals(99, weather.mAds.getStatus());
		assertEquals("+10", ShadowToast.getTextOfLatestToast());
		assertEquals(102L, ((Ads) sent("velvilia.plat.intent.action.ADS.CHECK.SUCCESS").getParcelableExtra("ads")).getId());
	}

	@Test
	public void localServiceCountsDownWhileTheAppIsInFront() throws Exception {
		ServiceController<LocalService> controller = Robolectric.buildService(LocalService.class).create();
		LocalService service = controller.get();
		inFront("com.example.notes");
		service.onStartCommand(new Intent("velvilia.plat.intent.action.COUNTTIMER").putExtra("aid", 101L)
				.putExtra("packageName", "com.example.notes").putExtra("millisInFuture", 60).putExtra("status", 0), 0, 1);
		shadowOf(service.handler.getLooper()).idle();
		assertTrue(service.bound);
		// the app's launch restarts the count-down
		ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
		service.onStartCommand(new Intent("velvilia.plat.intent.action.RESET.COUNTTIMER")
				.putExtra("packageName", "com.example.notes"), 0, 2);
		shadowOf(service.handler.getLooper()).idle();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		shadowOf(service.handler.getLooper()).idle();
		assertTrue(service.isRunning());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
		shadowOf(service.handler.getLooper()).idle();
		assertTrue(!service.isRunning());
		assertEquals("velvilia.plat.intent.action.UPDATE.UI", shadowOf(app).getBroadcastIntents().get(0).getAction());

		service.onStartCommand(new Intent("velvilia.plat.intent.action.CANNEL.COUNTTIMER"), 0, 3);
		shadowOf(service.handler.getLooper()).idle();
		assertNull(service.targetPackage);

		VelviliaConnect.requestConnect(Robolectric.buildActivity(FragmentActivity.class).get(), "demo-key", "demo");
		Intent track = new Intent("velvilia.plat.intent.action.TRACK.EVENT").putExtra("packageName", "com.example.notes")
				.putExtra("data", "opened").putExtra("param", "1");
		service.onStartCommand(track, 0, 4);
		shadowOf(service.handler.getLooper()).idle();
		assertTrue(server.events.get(0).startsWith("track "));
		assertTrue(server.events.get(0).contains("opened"));

		// OPEN.COMPLETE hands the next finished download to OpenService, 2 s later
		Robolectric.buildContentProvider(DownloadProvider.class).create(DownloadContract.AUTHORITY);
		Uri row = finished("com.example.notes", "/nowhere.apk");
		service.onStartCommand(new Intent("velvilia.plat.intent.action.OPEN.COMPLETE"), 0, 5);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		shadowOf(service.handler.getLooper()).idle();
		java.util.List<Intent> services = shadowOf(app).getAllStartedServices();
		assertEquals(row, services.get(services.size() - 1).getData());
	}

	@Test
	public void deepTaskUploadSendsThePictureAndGoesBack() throws Exception {
		Dps dps = new Dps(new org.json.JSONObject().put("id", 201));
		final FragmentActivity activity = Robolectric.buildActivity(VelviliaFmtActivityDeep.class,
				new Intent(app, VelviliaFmtActivityDeep.class).putExtra("dps", dps)).setup().get();
		waitFor(() -> activity.findViewById(R.id.velvilia_linearLayoutBottom).isShown());
		activity.findViewById(R.id.velvilia_linearLayoutBottom).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.velvilia_upload_pic).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = new File(app.getCacheDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(picture);
		android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		activity.findViewById(R.id.velvilia_btnAction).performClick();

		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.velvilia_deep_container) instanceof VelviliaFmtDetailDeep);
		Intent done = sent("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
		assertEquals(2, ((Dps) done.getParcelableExtra("dps")).getStatus());
	}

	@Test
	public void addedOfferAppIsLaunchedTimedAndReportedWithinTheHour() throws Exception {
		VelviliaConnect.requestConnect(Robolectric.buildActivity(FragmentActivity.class).get(), "demo-key", "demo");
		ComponentName launcher = new ComponentName("com.example.notes", "com.example.notes.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
		VelviliaPreferences.putInt(app, "from_package", 3);
		VelviliaPreferences.putString(app, "install_package_name", "com.example.notes");
		VelviliaPreferences.putString(app, "com.example.notes:101", "doing");
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes"));
		// a click more than an hour ago counts for nothing
		VelviliaPreferences.putLong(app, "click_time", System.currentTimeMillis() - 2 * 3600 * 1000L);
		new AppStatusReceiver().onReceive(app, added);
		assertNull(shadowOf(app).getNextStartedActivity());

		VelviliaPreferences.putLong(app, "click_time", System.currentTimeMillis());
		new AppStatusReceiver().onReceive(app, added);
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		java.util.List<Intent> services = shadowOf(app).getAllStartedServices();
		assertEquals("velvilia.plat.intent.action.RESET.COUNTTIMER", services.get(services.size() - 1).getAction());
		assertTrue(VelviliaPreferences.getLong(app, "com.example.notespackage_installed_time") != -1);
		assertEquals("", VelviliaPreferences.getString2(app, "install_package_name"));
		// InstallWatchTask tells the server about the install of offer 101
		waitFor(() -> server.events.size() == 1);
		assertTrue(server.events.get(0).startsWith("sinstall ") && server.events.get(0).contains("101"));
	}

	// an APK of the package, made with aapt
	private File apk(String packageName) throws Exception {
		File dir = new File(app.getCacheDir(), packageName);
		dir.mkdirs();
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ packageName + "\"/>").getBytes("UTF-8"));
		File apk = new File(dir, "app.apk");
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-F", apk.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk").inheritIO().start().waitFor());
		return apk;
	}

	// a finished download row of offer 101 (status 0) for the package, its file at path
	private Uri finished(String packageName, String path) {
		ContentValues values = new ContentValues();
		values.put("uri", "http://127.0.0.1/app.apk");
		values.put("appid", 101L);
		values.put("apppack", packageName);
		values.put("appstatus", 0);
		values.put("appexptime", 120);
		Uri row = app.getContentResolver().insert(DownloadContract.CONTENT_URI, values);
		values = new ContentValues();
		values.put("status", 8);
		values.put("visibility", 1);
		values.put("_data", path);
		app.getContentResolver().update(row, values, null, null);
		return row;
	}

	private DownloadInfo row101() {
		return new DownloadRecordStore(app.getContentResolver(), app.getPackageName()).getDownloadByAdId(101);
	}

	@Test
	public void installTapQueuesTheDownloadAndLaterTapsFollowItsState() throws Exception {
		Robolectric.buildContentProvider(DownloadProvider.class).create(DownloadContract.AUTHORITY);
		VelviliaFmtDetailInstall notes = detail(101);
		View action = notes.getView().findViewById(R.id.velvilia_linearLayoutBottom);
		action.performClick();
		DownloadInfo row = row101();
		assertEquals(1, row.status);
		action.performClick();
		assertEquals(app.getString(R.string.velvilia_download_queued), ShadowToast.getTextOfLatestToast());

		ContentValues values = new ContentValues();
		values.put("status", 2);
		values.put("total_bytes", 2048);
		values.put("current_bytes", 512);
		Uri uri = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, row.id);
		app.getContentResolver().update(uri, values, null, null);
		action.performClick();
		assertEquals(app.getString(R.string.velvilia_download_running_percent, NumberFormat.getPercentInstance().format(0.25)),
				ShadowToast.getTextOfLatestToast());

		// a failed download is hidden and dropped, so the next tap downloads again
		values.put("status", 16);
		app.getContentResolver().update(uri, values, null, null);
		action.performClick();
		assertEquals(uri, sent("android.intent.action.DOWNLOAD_HIDE").getData());
		assertNull(row101());
	}

	@Test
	public void finishedDownloadIsVerifiedAndOpensTheInstaller() throws Exception {
		Robolectric.buildContentProvider(DownloadProvider.class).create(DownloadContract.AUTHORITY);
		VelviliaConnect.requestConnect(Robolectric.buildActivity(FragmentActivity.class).get(), "demo-key", "demo");
		File apk = apk("com.example.notes");
		Uri row = finished("com.example.notes", apk.getPath());
		Robolectric.buildService(OpenService.class).create().get().onHandleIntent(new Intent().setData(row));

		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(3, VelviliaPreferences.getInt2(app, "from_package"));
		assertEquals("com.example.notes", VelviliaPreferences.getString2(app, "install_package_name"));
		assertEquals("doing", VelviliaPreferences.getString2(app, "com.example.notes:101"));
		java.util.List<Intent> services = shadowOf(app).getAllStartedServices();
		Intent timer = services.get(services.size() - 1);
		assertEquals("velvilia.plat.intent.action.COUNTTIMER", timer.getAction());
		assertEquals(120, timer.getIntExtra("millisInFuture", 0));
		// the finished row is no longer shown
		assertEquals(0, row101().visibility);

		// once the package is installed, its finished row is retired without the installer
		install("com.example.notes");
		app.getContentResolver().delete(row, null, null);
		Robolectric.buildService(OpenService.class).create().get().onHandleIntent(
				new Intent().setData(finished("com.example.notes", apk.getPath())));
		assertNull(row101());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void missingFileBadArchiveAndOtherPackageDropTheRow() throws Exception {
		Robolectric.buildContentProvider(DownloadProvider.class).create(DownloadContract.AUTHORITY);
		OpenService service = Robolectric.buildService(OpenService.class).create().get();
		service.onHandleIntent(new Intent().setData(finished("com.example.notes", new File(app.getCacheDir(), "gone.apk").getPath())));
		assertNull(row101());

		File junk = new File(app.getCacheDir(), "junk.apk");
		Files.write(junk.toPath(), new byte[] { 1, 2, 3 });
		service.onHandleIntent(new Intent().setData(finished("com.example.notes", junk.getPath())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.velvilia_download_pkg), ShadowToast.getTextOfLatestToast());
		assertNull(row101());

		service.onHandleIntent(new Intent().setData(finished("com.example.weather", apk("com.example.notes").getPath())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.velvilia_download_pkg_net), ShadowToast.getTextOfLatestToast());
		assertNull(row101());
		java.util.List<Intent> services = shadowOf(app).getAllStartedServices();
		assertEquals("com.example.notes", services.get(services.size() - 1).getStringExtra("data"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

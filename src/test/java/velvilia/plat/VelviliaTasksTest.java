/*
 * Drives the offer wall's task flow end to end under Robolectric against a local VelviliaServer
 * and a registered DownloadProvider. The helpers set up the device side: install adds a package to
 * the shadow package manager, inFront makes one app the only foreground process, and detail opens
 * an offer page and waits until it has loaded. Started services are not run by Robolectric here,
 * so the tests take the last started intent and hand it to LocalService or OpenService themselves.
 * The tests then check the page's action tag and rows, the trial count-down and its reward,
 * picture uploads, the package-added receiver, and the download-to-installer path, including its
 * failures.
 */
package velvilia.plat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvilia.plat.lib.VelviliaListsTest.waitFor;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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
import velvilia.plat.downloads.DownloadService;
import velvilia.plat.lib.VelviliaAppListActivity;
import velvilia.plat.lib.VelviliaAppsFragment;
import velvilia.plat.lib.VelviliaCheckinItemAdapter;
import velvilia.plat.lib.VelviliaFmtActivityDeep;
import velvilia.plat.receiver.AppStatusReceiver;
import velvilia.plat.lib.VelviliaFmtActivityInstall;
import velvilia.plat.util.VelviliaPreferences;

/**
 * The offer wall's task jobs on the detail pages and in LocalService, against the ad server
 * stand-in. Installing a package is ShadowPackageManager; the app in front is the running-process
 * list; a started service is run by the test with the intent it was started with.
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
		// Registering the provider under DownloadContract.AUTHORITY makes resolver calls on
		// DownloadContract.CONTENT_URI reach it; the download helpers and tests below depend on
		// this.
		Robolectric.buildContentProvider(DownloadProvider.class).create(DownloadContract.AUTHORITY);
		// Connects with "demo-key" through a throwaway activity before any page or service of a
		// test is built.
		VelviliaConnect.requestConnect(Robolectric.buildActivity(FragmentActivity.class).get(), "demo-key", "demo");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// the last broadcast with this action
	private Intent sent(String action) {
		// The loop keeps overwriting found, so the latest matching broadcast wins. It stays null
		// when none matched, which the assertNull checks rely on.
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	private void install(String packageName) {
		// A PackageInfo carrying only the package name is enough for the shadow package manager to
		// report the package as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void inFront(String packageName) {
		// Importance 100 is ActivityManager's foreground value. setProcesses replaces the whole
		// list, so the named app is the only process and the one in front.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, 1, null);
		process.importance = 100;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	// the offer's detail page, loaded
	private VelviliaFmtDetailInstall detail(long id) throws Exception {
		// The Ads carries nothing but its id; the page fetches the rest, which is why detail waits
		// for mAds.isLoaded and a shown body.
		Ads ads = new Ads(new org.json.JSONObject().put("id", id));
		FragmentActivity activity = Robolectric.buildActivity(VelviliaFmtActivityInstall.class,
				new Intent(app, VelviliaFmtActivityInstall.class).putExtra("ads", ads)).setup().get();
		final VelviliaFmtDetailInstall page = (VelviliaFmtDetailInstall) activity.getSupportFragmentManager()
				.findFragmentById(R.id.velvilia_install_container);
		waitFor(() -> page.mAds.isLoaded() && page.getView().findViewById(R.id.velvilia_body).isShown());
		return page;
	}

	private static Object action(VelviliaFmtDetailInstall page) {
		// The page keeps its current action as an integer tag on the bottom bar; the tests compare
		// it with values 3 to 9 rather than reading the button.
		return page.getView().findViewById(R.id.velvilia_linearLayoutBottom).getTag();
	}

	private static String actionText(VelviliaFmtDetailInstall page) {
		return ((TextView) page.getView().findViewById(R.id.velvilia_btnAction)).getText().toString();
	}

	// row i of the page's container (the track: velvilia_cks_container, deep tasks: velvilia_dps_container)
	private static View row(VelviliaFmtDetailInstall page, int container, int i) {
		return ((ViewGroup) page.getView().findViewById(container)).getChildAt(i);
	}

	// the colour of the award on row i of the reward track
	private static int award(VelviliaFmtDetailInstall page, int i) {
		// An award's colour marks its row's state: red for current, green for done, grey for
		// pending.
		return ((TextView) row(page, R.id.velvilia_cks_container, i).findViewById(R.id.velvilia_rowMoneyOne)).getCurrentTextColor();
	}

	@Test
	public void actionFollowsInstalledStateAndStatusAndRowsFollowTheTask() throws Exception {
		// Colours come from resources, so the comparisons hold whatever values the colour
		// resources have.
		int red = app.getResources().getColor(R.color.velvilia_track_cred);
		int green = app.getResources().getColor(R.color.velvilia_track_green);
		int grey = app.getResources().getColor(R.color.velvilia_track_cgray);
		VelviliaFmtDetailInstall notes = detail(101);
		// Offer 101 is not installed yet, so the page offers installation with action 6.
		assertEquals("立即安装", actionText(notes));
		assertEquals(6, action(notes));
		// the install row (current: red) and both check-in rows (pending: grey)
		assertEquals(3, ((ViewGroup) notes.getView().findViewById(R.id.velvilia_cks_container)).getChildCount());
		assertEquals(red, award(notes, 0));
		assertEquals(grey, award(notes, 2));
		// deep tasks in status 1 (upload) and 3 (rejected: upload again) carry tag 9 and their task
		notes.mAds.getDpsList().add(new Dps(new org.json.JSONObject().put("id", 204).put("status", 3)));
		install("com.example.notes");
		// refreshDetail re-reads the installed state: after install the action turns from 6 to 3,
		// and the deep rows become actionable.
		notes.refreshDetail();
		assertEquals(9, row(notes, R.id.velvilia_dps_container, 0).findViewById(R.id.velvilia_rowDeepOne).getTag());
		Button again = (Button) row(notes, R.id.velvilia_dps_container, 1).findViewById(R.id.velvilia_rowDeepOne);
		assertEquals("重新上传", again.getText().toString());
		assertEquals(9, again.getTag());
		// The VELVILIA_TAG_DPS_ID tag carries the Dps itself, so the click handler knows which
		// task to upload for.
		assertEquals(204L, ((Dps) again.getTag(R.id.VELVILIA_TAG_DPS_ID)).getId());
		assertEquals("已安装", actionText(notes));
		assertEquals(3, action(notes));

		// install done (green), the open check-in current (red); a task under review has no button
		VelviliaFmtDetailInstall weather = detail(102);
		// Weather is not installed either, yet its action is 7 rather than 6, because its install
		// step is already done on the server (green award on row 0).
		assertEquals(7, action(weather));
		assertEquals(green, award(weather, 0));
		assertEquals(red, award(weather, 1));
		assertEquals(View.GONE, row(weather, R.id.velvilia_dps_container, 0).findViewById(R.id.velvilia_rowDeepOne).getVisibility());
		install("com.example.weather");
		// Once installed, a fresh detail page for 102 moves to action 4.
		assertEquals(4, action(detail(102)));
		install("com.example.puzzle");
		VelviliaFmtDetailInstall puzzle = detail(103);
		assertEquals(5, action(puzzle));
		// For installed Puzzle, row 1 is done (green) and row 2 is still pending (grey).
		assertEquals(green, award(puzzle, 1));
		assertEquals(grey, award(puzzle, 2));
	}

	// LocalService, created, is the service the detail pages bind to
	private LocalService localService() {
		// Binding LocalService by component returns this instance's binder, so any detail page
		// opened afterwards talks to this same service object.
		LocalService service = Robolectric.buildService(LocalService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
				service.onBind(null));
		return service;
	}

	// the app is installed, its trial started 130 s ago and LocalService saw it in front
	private void trialOver(String packageName) {
		install(packageName);
		// The clock is moved on 600 s first so that elapsedRealtime minus 130000 stays positive.
		// For example, at 600000 ms the stored start is 470000 ms, which is 130 s ago and past a
		// 120 s trial.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(600));
		VelviliaPreferences.putLong(app, packageName + "package_installed_time", SystemClock.elapsedRealtime() - 130000);
		LocalService service = localService();
		// targetPackage and bound are set directly, as if the service had started the count for
		// this app and seen it in front.
		service.targetPackage = packageName;
		service.bound = true;
	}

	// the offer list, loaded, switched to its check-in tab (which hides the tab dot)
	private ListFragment checkins() throws Exception {
		FragmentActivity list = Robolectric.buildActivity(VelviliaAppListActivity.class).setup().get();
		// The offer tab's adapter must exist before the switch, otherwise the check-in tab would
		// open over an unloaded list.
		waitFor(() -> ((ListFragment) VelviliaAppsFragment.getCurrentFragment(0)).getListAdapter() != null);
		RadioGroup tabs = (RadioGroup) list.findViewById(R.id.segmented);
		tabs.check(tabs.getChildAt(1).getId());
		// The tab change is only carried out once the main looper runs its queued work.
		shadowOf(Looper.getMainLooper()).idle();
		final ListFragment page = (ListFragment) VelviliaAppsFragment.getCurrentFragment(1);
		waitFor(() -> page.getListAdapter() != null);
		assertEquals(View.GONE, list.findViewById(R.id.velvilia_tab_new_message).getVisibility());
		return page;
	}

	@Test
	public void trialOverWithAppInFrontIsRewardedAndPageAndListsUpdate() throws Exception {
		ListFragment checkins = checkins();
		ListFragment offers = (ListFragment) VelviliaAppsFragment.getCurrentFragment(0);
		// "doing" under "package:offerId" marks offer 101's trial as started, which gives the page
		// action 8.
		VelviliaPreferences.putString(app, "com.example.notes:101", "doing");
		install("com.example.notes");
		LocalService service = localService();
		final VelviliaFmtDetailInstall notes = detail(101);
		// 继续体验 starts the 120 s trial; LocalService counts it down in timeoutMillis steps, the
		// app in front, and the page checks when the count ends
		assertEquals(8, action(notes));
		notes.getView().findViewById(R.id.velvilia_linearLayoutBottom).performClick();
		inFront("com.example.notes");
		// The click only records a started-service intent, so the test delivers that intent to the
		// service itself and then runs the service's handler.
		service.onStartCommand(lastService(), 0, 1);
		shadowOf(service.handler.getLooper()).idle();
		// Each pass moves the clock by one timeoutMillis step and runs both loopers: the service
		// handler counts down, and the main looper delivers its broadcasts to the page. The loop
		// ends when the count-down stops.
		while (service.isRunning()) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(service.timeoutMillis));
			shadowOf(service.handler.getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> Integer.valueOf(4).equals(action(notes)));
		assertEquals("立即签到", actionText(notes));
		// Status 20 is the state after the trial is rewarded; the page now offers the check-in,
		// with action 4.
		assertEquals(20, notes.mAds.getStatus());
		assertEquals("+10", ShadowToast.getTextOfLatestToast());
		// The marker moves from "doing" to "done", so the same trial is not rewarded twice.
		assertEquals("done", VelviliaPreferences.getString2(app, "com.example.notes:101"));
		assertEquals(101L, ((Ads) sent("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS").getParcelableExtra("ads")).getId());
		// Notes leaves the offers; the check-in list is cleared and the dot tells of the new check-in
		assertEquals(2, offers.getListAdapter().getCount());
		assertEquals(0, checkins.getListAdapter().getCount());
		assertEquals(View.VISIBLE, checkins.getActivity().findViewById(R.id.velvilia_tab_new_message).getVisibility());
	}

	@Test
	public void checkinTrialOverIsRewarded() throws Exception {
		ListFragment checkins = checkins();
		trialOver("com.example.weather");
		final VelviliaFmtDetailInstall weather = detail(102);
		// the only check-in is done: the offer ends (99)
		waitFor(() -> Integer.valueOf(5).equals(action(weather)));
		assertEquals(99, weather.mAds.getStatus());
		assertEquals("+10", ShadowToast.getTextOfLatestToast());
		assertEquals(102L, ((Ads) sent("velvilia.plat.intent.action.ADS.CHECK.SUCCESS").getParcelableExtra("ads")).getId());
		// the check-in row is replaced by the offer as it is now
		assertEquals(99, ((VelviliaCheckinItemAdapter) checkins.getListAdapter()).getItemById(102).getStatus());
	}

	@Test
	public void localServiceCountsDownWhileTheAppIsInFront() throws Exception {
		ServiceController<LocalService> controller = Robolectric.buildService(LocalService.class).create();
		LocalService service = controller.get();
		inFront("com.example.notes");
		// millisInFuture is counted in seconds here: 60 means a 60 s count for offer 101, started
		// while Notes is in front.
		service.onStartCommand(new Intent("velvilia.plat.intent.action.COUNTTIMER").putExtra("aid", 101L)
				.putExtra("packageName", "com.example.notes").putExtra("millisInFuture", 60).putExtra("status", 0), 0, 1);
		shadowOf(service.handler.getLooper()).idle();
		// Starting the count binds the service to the app it watches.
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
		// When the count ends, the first broadcast sent is UPDATE.UI, which tells the pages to
		// refresh.
		assertEquals("velvilia.plat.intent.action.UPDATE.UI", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// This action name is used as spelled; it stops the count and clears the watched package.
		service.onStartCommand(new Intent("velvilia.plat.intent.action.CANNEL.COUNTTIMER"), 0, 3);
		shadowOf(service.handler.getLooper()).idle();
		assertNull(service.targetPackage);

		// OPEN.COMPLETE hands the next finished download to OpenService, 2 s later
		Uri row = finished("com.example.notes", "/nowhere.apk");
		service.onStartCommand(new Intent("velvilia.plat.intent.action.OPEN.COMPLETE"), 0, 5);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		shadowOf(service.handler.getLooper()).idle();
		// After the 2 s delay the service starts OpenService with the finished row's URI as data.
		assertEquals(row, lastService().getData());
	}

	// on the upload page: picks a picture and sends it
	private void upload(FragmentActivity activity) throws Exception {
		// Lets the upload page finish showing before its picture button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.velvilia_upload_pic).performClick();
		// The picture button must ask for content with ACTION_GET_CONTENT. The test answers that
		// request with a real 4x4 PNG from the cache, as a file URI, and then presses send.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = new File(app.getCacheDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(picture);
		android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		activity.findViewById(R.id.velvilia_btnAction).performClick();
	}

	@Test
	public void deepTaskUploadSendsThePictureAndGoesBack() throws Exception {
		Dps dps = new Dps(new org.json.JSONObject().put("id", 201));
		final FragmentActivity activity = Robolectric.buildActivity(VelviliaFmtActivityDeep.class,
				new Intent(app, VelviliaFmtActivityDeep.class).putExtra("dps", dps)).setup().get();
		// The deep page shows its bottom bar only after the task has loaded; clicking it opens the
		// upload page.
		waitFor(() -> activity.findViewById(R.id.velvilia_linearLayoutBottom).isShown());
		activity.findViewById(R.id.velvilia_linearLayoutBottom).performClick();
		upload(activity);

		// After a successful upload the activity returns to the task's detail fragment, and the
		// broadcast carries the task with status 2.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.velvilia_deep_container) instanceof VelviliaFmtDetailDeep);
		Intent done = sent("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
		assertEquals(2, ((Dps) done.getParcelableExtra("dps")).getStatus());
	}

	@Test
	public void offerDeepTaskUploadFromItsRowTellsTheListsAndGoesBack() throws Exception {
		final FragmentActivity activity = detail(101).getActivity();
		// Without a Dps id set, the first deep row found on the page is the server's task of offer
		// 101, which is in upload state.
		activity.findViewById(R.id.velvilia_rowDeepOne).performClick();
		upload(activity);

		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.velvilia_install_container) instanceof VelviliaFmtDetailInstall);
		Ads ads = sent("velvilia.plat.intent.action.ADS.UPLOAD.DONE").getParcelableExtra("ads");
		// The offer's broadcast carries the whole Ads, with its first deep task moved to status 2.
		assertEquals(2, ads.getDpsList().get(0).getStatus());
	}

	@Test
	public void addedOfferAppIsLaunchedTimedAndReportedWithinTheHour() throws Exception {
		ComponentName launcher = new ComponentName("com.example.notes", "com.example.notes.Main");
		// The launcher activity and its MAIN/LAUNCHER filter let the receiver find a launch intent
		// for Notes; Widget gets neither.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
		// These preferences are what the installer step leaves behind (compare the checks after
		// OpenService in the install test).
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
		// With a fresh click, the receiver launches the app, restarts its count through
		// LocalService, records the install time and clears install_package_name.
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		assertEquals("velvilia.plat.intent.action.RESET.COUNTTIMER", lastService().getAction());
		assertTrue(VelviliaPreferences.getLong(app, "com.example.notespackage_installed_time") != -1);
		assertEquals("", VelviliaPreferences.getString2(app, "install_package_name"));
		// InstallWatchTask tells the server about the install of offer 101
		waitFor(() -> server.events.size() == 1);
		// The install report is the server's first and only event, and it names offer 101.
		assertTrue(server.events.get(0).startsWith("sinstall ") && server.events.get(0).contains("101"));

		// an app with no launcher activity is not opened, and its clock starts all the same
		VelviliaPreferences.putString(app, "install_package_name", "com.example.widget");
		new AppStatusReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.widget")));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Even without a launcher activity, the last started service intent names Widget, so its
		// count is started.
		assertEquals("com.example.widget", lastService().getStringExtra("packageName"));
	}

	// an APK of the package, made with aapt
	private File apk(String packageName) throws Exception {
		// Builds a minimal APK from a manifest that holds only the package name. This needs aapt
		// on the PATH and the framework resources at the given path; a non-zero exit fails the
		// test.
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
		// The inserted row describes offer 101 with a 120 s trial (appexptime); the update then
		// marks it finished (status 8), visible, with its file at path.
		ContentValues values = new ContentValues();
		values.put("uri", "http://a.invalid/app.apk");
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

	// the offer's download row, or null
	private DownloadInfo download(long adId) {
		// A new store on every call means each read sees the provider's current row; it returns
		// null once the row is deleted.
		return new DownloadRecordStore(app.getContentResolver(), app.getPackageName()).getDownloadByAdId(adId);
	}

	private Intent lastService() {
		// Throws if no service has been started, so callers use it only after an action that
		// starts one.
		List<Intent> services = shadowOf(app).getAllStartedServices();
		return services.get(services.size() - 1);
	}

	// runs a started LocalService intent as Android would, up to its handler's work
	private void runLocal(Intent intent) {
		// Building the service with the intent and calling startCommand delivers it as Android
		// would; idling the handler runs the work it posts.
		LocalService service = Robolectric.buildService(LocalService.class, intent).create().startCommand(0, 1).get();
		shadowOf(service.handler.getLooper()).idle();
	}

	@Test
	public void installFetchesTheApkFromTheServerAndOpensTheVerifiedInstaller() throws Exception {
		final File apk = apk("com.example.notes");
		server.apks.put("com.example.notes.apk", apk);
		// The latch makes the server hold the APK transfer until it is counted down, so the
		// download can be seen while it runs.
		server.apkHold = new CountDownLatch(1);
		VelviliaFmtDetailInstall notes = detail(101);
		View action = notes.getView().findViewById(R.id.velvilia_linearLayoutBottom);
		action.performClick();
		// The first click adds a pending download row (status 1) for offer 101; a second click
		// only shows the queued toast.
		assertEquals(1, download(101).status);
		action.performClick();
		assertEquals(app.getString(R.string.velvilia_download_queued), ShadowToast.getTextOfLatestToast());

		// the transfer stops halfway: running, with its notification
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		// Status 2 with totalBytes equal to the APK size means the transfer has started and the
		// length is known, while the latch keeps the bytes from coming.
		waitFor(() -> download(101).status == 2 && download(101).totalBytes == apk.length());
		action.performClick();
		assertEquals(app.getString(R.string.velvilia_download_running_percent, NumberFormat.getPercentInstance().format(0.0)),
				ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue((shadowOf(nm).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Releasing the latch lets the transfer finish.
		server.apkHold.countDown();
		// done, its notification no longer ongoing; DownloadReceiver hands the row through LocalService to OpenService
		waitFor(() -> "velvilia.plat.intent.action.DOWNLOAD_COMPLETE".equals(lastService().getAction()));
		service.destroy();
		assertEquals(8, download(101).status);
		String path = download(101).localUri;
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(path).toPath()));
		assertEquals(0, shadowOf(nm).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT);
		// LocalService turns the completion into an OpenService start, which the test then runs
		// directly with that intent.
		runLocal(lastService());
		Intent open = lastService();
		Robolectric.buildService(OpenService.class).create().get().onHandleIntent(open);
		assertTrue(server.events.get(0).startsWith("verify ") && server.events.get(0).contains("\"mode\":1"));
		// with the user data that the offer page set
		assertEquals("{\"uid\":\"test\"}", new org.json.JSONObject(server.events.get(0).substring(7)).getString("udata"));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(new File(path)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// OpenService records the launch context that AppStatusReceiver checks later: the source
		// code 3, the package name, the click time and the "doing" marker.
		assertEquals(3, VelviliaPreferences.getInt2(app, "from_package"));
		assertEquals("com.example.notes", VelviliaPreferences.getString2(app, "install_package_name"));
		assertTrue(VelviliaPreferences.getLong(app, "click_time") != -1);
		assertEquals("doing", VelviliaPreferences.getString2(app, "com.example.notes:101"));
		assertEquals("velvilia.plat.intent.action.COUNTTIMER", lastService().getAction());
		// The trial length comes from the row's appexptime of 120, passed on as millisInFuture.
		assertEquals(120, lastService().getIntExtra("millisInFuture", 0));
		// the finished row is no longer shown
		assertEquals(0, download(101).visibility);

		// once the package is installed, its finished row is retired without the installer
		install("com.example.notes");
		// Running the same open intent again after the install deletes the row and starts no
		// installer.
		Robolectric.buildService(OpenService.class).create().get().onHandleIntent(open);
		assertNull(download(101));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedDownloadIsHiddenAndDroppedSoTheNextTapFetchesAgain() throws Exception {
		// the stand-in has no APK for Weather (404)
		VelviliaFmtDetailInstall weather = detail(102);
		View action = weather.getView().findViewById(R.id.velvilia_linearLayoutBottom);
		action.performClick();
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		// Status 16 is the failed state the service gives the row after the 404.
		waitFor(() -> download(102).status == 16);
		service.destroy();
		// only a successful row is announced to DownloadReceiver
		assertNull(sent("velvilia.plat.intent.action.DOWNLOAD_COMPLETE"));
		// The URI is built before the click, because the click removes the row that holds the id.
		Uri uri = Uri.withAppendedPath(DownloadContract.CONTENT_URI, String.valueOf(download(102).id));
		action.performClick();
		// Clicking a failed row broadcasts DOWNLOAD_HIDE for it and deletes it; the next click
		// inserts a new pending row.
		assertEquals(uri, sent("android.intent.action.DOWNLOAD_HIDE").getData());
		assertNull(download(102));
		action.performClick();
		assertEquals(1, download(102).status);
	}

	@Test
	public void missingFileBadArchiveAndOtherPackageDropTheRow() throws Exception {
		OpenService service = Robolectric.buildService(OpenService.class).create().get();
		// A finished row whose file is missing is deleted without any toast.
		service.onHandleIntent(new Intent().setData(finished("com.example.notes", new File(app.getCacheDir(), "gone.apk").getPath())));
		assertNull(download(101));

		File junk = new File(app.getCacheDir(), "junk.apk");
		Files.write(junk.toPath(), new byte[] { 1, 2, 3 });
		// A three-byte file is no archive: the row is dropped and the package toast shows once the
		// main looper runs.
		service.onHandleIntent(new Intent().setData(finished("com.example.notes", junk.getPath())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.velvilia_download_pkg), ShadowToast.getTextOfLatestToast());
		assertNull(download(101));

		// The APK's package (Notes) does not match the row's package (Weather), so no installer is
		// started and a different toast is shown.
		service.onHandleIntent(new Intent().setData(finished("com.example.weather", apk("com.example.notes").getPath())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.velvilia_download_pkg_net), ShadowToast.getTextOfLatestToast());
		assertNull(download(101));
		assertNull(shadowOf(app).getNextStartedActivity());
		// the mismatch goes to the server as a track event
		runLocal(lastService());
		assertTrue(server.events.get(0).startsWith("track ") && server.events.get(0).contains("\"data\":\"com.example.notes\""));
	}
}

package velvilia.plat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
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

	@Test
	public void trialOverWithAppInFrontIsRewardedAndPageAndListsUpdate() throws Exception {
		install("com.example.notes");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(600));
		VelviliaPreferences.putString(app, "com.example.notes:101", "doing");
		VelviliaPreferences.putLong(app, "com.example.notespackage_installed_time", SystemClock.elapsedRealtime() - 130000);
		// LocalService saw the app in front during its count-down
		LocalService service = Robolectric.buildService(LocalService.class).create().get();
		service.targetPackage = "com.example.notes";
		service.bound = true;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
				service.onBind(null));

		final VelviliaFmtDetailInstall notes = detail(101);
		waitFor(() -> Integer.valueOf(4).equals(action(notes)));
		assertEquals("立即签到", actionText(notes));
		assertEquals(20, notes.mAds.getStatus());
		assertEquals("+10", ShadowToast.getTextOfLatestToast());
		assertEquals("done", VelviliaPreferences.getString2(app, "com.example.notes:101"));
		assertEquals(101L, ((Ads) sent("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS").getParcelableExtra("ads")).getId());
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
		assertTrue(service.isRunning());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		shadowOf(service.handler.getLooper()).idle();
		assertTrue(!service.isRunning());
		assertEquals("velvilia.plat.intent.action.UPDATE.UI", shadowOf(app).getBroadcastIntents().get(0).getAction());

		service.onStartCommand(new Intent("velvilia.plat.intent.action.CANNEL.COUNTTIMER"), 0, 2);
		shadowOf(service.handler.getLooper()).idle();
		assertNull(service.targetPackage);

		VelviliaConnect.requestConnect(Robolectric.buildActivity(FragmentActivity.class).get(), "demo-key", "demo");
		Intent track = new Intent("velvilia.plat.intent.action.TRACK.EVENT").putExtra("packageName", "com.example.notes")
				.putExtra("data", "opened").putExtra("param", "1");
		service.onStartCommand(track, 0, 3);
		shadowOf(service.handler.getLooper()).idle();
		assertTrue(server.events.get(0).startsWith("track "));
		assertTrue(server.events.get(0).contains("opened"));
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
}

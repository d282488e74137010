/*
 * Robolectric tests that open the offer wall's app list, deep-task list and detail screens against
 * a local VelviliaServer and check what their rows and pages show. setUp starts a fresh server and
 * stores its URL under the velvilia_server preference before any activity is built, and tearDown
 * stops it. The loads finish off the main thread, so each check first goes through waitFor, which
 * idles the main looper until the adapter or view it watches is ready. Rows are read by asking the
 * adapter for a new row view rather than from laid-out children. Broadcasts reach the lists only
 * after the looper is idled.
 */
package velvilia.plat.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import velvilia.plat.Ads;
import velvilia.plat.Dps;
import velvilia.plat.VelviliaConnect;
import velvilia.plat.VelviliaServer;
import velvilia.plat.util.VelviliaPreferences;

/**
 * The offer wall's lists and detail pages against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VelviliaListsTest {
	/**
	 * One server per test, so no test sees another's state;
	 * serverRefusalShowsNoResultsAndAnEmptyListNoData replaces it midway, and tearDown stops
	 * whichever one is current.
	 */
	private VelviliaServer server;

	@Before
	public void setUp() throws Exception {
		server = new VelviliaServer();
		// Written before any test builds an activity, because the tests rely on the SDK taking its
		// server address from this key when the screens start loading.
		VelviliaPreferences.putString(RuntimeEnvironment.getApplication(), "velvilia_server", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// idles the main looper until the SDK's AsyncTask has delivered (VelviliaTasksTest uses it too)
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 2000 rounds of idle plus a 10 ms sleep, so about 20 s before giving up; the
		// sleep gives the background load time to finish and post its result, which the next
		// idle() then runs.
		for (int i = 0; i < 2000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// This last check makes a timeout fail the test instead of returning quietly; done is
		// called once more here, so it must be safe to call repeatedly.
		assertTrue(done.call());
	}

	/**
	 * Passing a null convertView makes the adapter build a fresh row, so this works for any
	 * position, even rows the ListView never laid out; the row must hold a TextView with that id.
	 */
	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the name column of every adapter row with commas and no spaces, so one assertion
	 * checks both the contents and the order.
	 */
	private static String names(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(i == 0 ? "" : ",").append(rowText(list, i, R.id.velvilia_textViewName));
		return b.toString();
	}

	private static FragmentActivity appList(String key) {
		// The connect request goes first, from a throwaway Activity, so the key (a bad one in the
		// refusal test) is in place before the list activity's setup() starts its loads.
		VelviliaConnect.requestConnect(Robolectric.buildActivity(Activity.class).setup().get(), key, "demo");
		return Robolectric.buildActivity(VelviliaAppListActivity.class).setup().get();
	}

	/**
	 * In these tests, position 0 is the offers tab and 1 the second tab of the app list.
	 */
	private static ListFragment page(int position) {
		return (ListFragment) VelviliaAppsFragment.getCurrentFragment(position);
	}

	/**
	 * An adapter is the tests' sign that the fragment's load has finished; if none arrives,
	 * waitFor fails the test.
	 */
	private static ListView loaded(final ListFragment fragment) throws Exception {
		waitFor(() -> fragment.getListAdapter() != null);
		return fragment.getListView();
	}

	private static String emptyText(final ListFragment fragment) throws Exception {
		// Waits for the view with that id in the fragment to become visible, then reads its text,
		// looking the view up again after the wait.
		waitFor(() -> fragment.getView().findViewById(0x00ff0001).getVisibility() == View.VISIBLE);
		return ((TextView) fragment.getView().findViewById(0x00ff0001)).getText().toString();
	}

	@Test
	public void mainButtonsOpenTheLists() {
		VelviliaMainActivity main = Robolectric.buildActivity(VelviliaMainActivity.class).setup().get();
		// performClick runs the click listener at once; getNextStartedActivity takes the intents
		// off the queue in order, so the second check sees the deep list's intent rather than the
		// app list's again.
		main.findViewById(R.id.app_list).performClick();
		assertEquals(VelviliaAppListActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.deep_list).performClick();
		assertEquals(VelviliaDeepListActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appListShowsSortedOffersWithoutInstalledOnesAndCheckinsOnTheSecondTab() throws Exception {
		// Registered with the shadow package manager before the list loads, so the list can tell
		// that this package is installed.
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
		FragmentActivity activity = appList("demo-key");
		ListView offers = loaded(page(0));
		// Notes (status 0) is installed: left out; Weather (20) before Puzzle (10)
		assertEquals("Weather,Puzzle", names(offers));
		// The first row is Weather, whose status column is expected to end in its status value 20.
		assertEquals("总共+20", rowText(offers, 0, R.id.velvilia_status));
		// the server's ptstatus 1 shows the new-task dot
		assertEquals(View.VISIBLE, activity.findViewById(R.id.velvilia_tab_new_message).getVisibility());

		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.segmented);
		tabs.check(tabs.getChildAt(1).getId());
		// Lets any main-looper work caused by the tab switch run before page(1) is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The second tab is expected to hold the same two offers in the same order.
		assertEquals("Weather,Puzzle", names(loaded(page(1))));
	}

	@Test
	public void deepListSortedWithReviewStates() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(VelviliaDeepListActivity.class).setup().get();
		// The deep list sits in the activity's container, not in the app list's pager, so it is
		// found through the fragment manager.
		ListFragment fragment = (ListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.velvilia_deeplist_container);
		ListView deeps = loaded(fragment);
		assertEquals("Notes: first note,Weather: add a city,Puzzle: level 5", names(deeps));
		// Rows 1 and 2 are expected to show different review states; row 0 is not checked.
		assertEquals("审核中", rowText(deeps, 1, R.id.velvilia_wait_status));
		assertEquals("审核通过", rowText(deeps, 2, R.id.velvilia_wait_status));
	}

	@Test
	public void tapOnOfferOpensDetailLoadedById() throws Exception {
		FragmentActivity list = appList("demo-key");
		ListView offers = loaded(page(0));
		// With a null view, performItemClick still runs the item-click listener for the second
		// row, passing that row's id.
		offers.performItemClick(null, 1, offers.getAdapter().getItemId(1));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(101L, ((Ads) intent.getParcelableExtra("ads")).getId());

		// The controller is kept so that the same activity can later be paused, sent a new intent
		// and resumed.
		ActivityController<VelviliaFmtActivityInstall> page = Robolectric.buildActivity(VelviliaFmtActivityInstall.class, intent).setup();
		final FragmentActivity detail = page.get();
		// The tests take velvilia_body becoming visible as the sign that the detail has loaded.
		waitFor(() -> detail.findViewById(velvilia.plat.R.id.velvilia_body).getVisibility() == View.VISIBLE);
		assertEquals("Notes", text(detail, velvilia.plat.R.id.velvilia_tvTitle));
		assertEquals("Install Notes and keep it open for 2 minutes.", text(detail, velvilia.plat.R.id.velvilia_detailText));
		// The first child of the check-in container is expected to be the install row.
		View installRow = ((android.view.ViewGroup) detail.findViewById(velvilia.plat.R.id.velvilia_cks_container)).getChildAt(0);
		assertEquals("+10", ((TextView) installRow.findViewById(velvilia.plat.R.id.velvilia_rowMoneyOne)).getText().toString());

		// another offer brought to the open page is loaded by id
		page.pause().newIntent(new Intent(intent).putExtra("ads", new Ads(new JSONObject("{\"id\":102}")))).resume();
		// The copied intent keeps its other extras, but its ads holds only id 102 and no name, so
		// the title can turn to Weather only if the page loads offer 102 by id.
		waitFor(() -> "Weather".equals(text(detail, velvilia.plat.R.id.velvilia_tvTitle)));
	}

	@Test
	public void tapOnDeepTaskOpensDetailLoadedById() throws Exception {
		FragmentActivity list = Robolectric.buildActivity(VelviliaDeepListActivity.class).setup().get();
		ListView deeps = loaded((ListFragment) list.getSupportFragmentManager()
				.findFragmentById(R.id.velvilia_deeplist_container));
		deeps.performItemClick(null, 0, deeps.getAdapter().getItemId(0));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(201L, ((Dps) intent.getParcelableExtra("dps")).getId());

		// The Dps parcel from the list goes to the detail screen unchanged, in the same intent.
		final FragmentActivity detail = Robolectric.buildActivity(VelviliaFmtActivityDeep.class, intent).setup().get();
		waitFor(() -> detail.findViewById(velvilia.plat.R.id.velvilia_body).getVisibility() == View.VISIBLE);
		assertEquals("Notes: first note", text(detail, velvilia.plat.R.id.velvilia_tvTitle));
		assertEquals("奖励：20", text(detail, velvilia.plat.R.id.velvilia_tvPoint));
		assertEquals("Write one note, then upload a screenshot of it.", text(detail, velvilia.plat.R.id.velvilia_guideText));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void listBroadcastsReplaceTheRowAndResortOnNextSelection() throws Exception {
		appList("demo-key");
		VelviliaAppListFragment offers = (VelviliaAppListFragment) page(0);
		loaded(offers);
		// The new data for id 103 is expected to replace the Puzzle row (Puzzle drops out of the
		// names). Status 20 and listorder 0 should put it first, and Notes shows because this test
		// installs nothing.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("velvilia.plat.intent.action.ADS.LOAD.DONE")
				.putExtra("ads", new Ads(new JSONObject("{\"id\":103,\"name\":\"Puzzle 2\",\"status\":20,\"listorder\":0}"))));
		// Runs delivery of the broadcast on the main looper, so the receivers have seen it before
		// the page is selected.
		shadowOf(Looper.getMainLooper()).idle();
		// The list is expected to re-sort only when its page is selected, so the selection is made
		// by hand.
		offers.onPageSelected();
		assertEquals("Puzzle 2,Weather,Notes", names(offers.getListView()));
		// a verified offer leaves the list on screen, which lays out again with one row less
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS")
				.putExtra("ads", new Ads(new JSONObject("{\"id\":103}"))));
		shadowOf(Looper.getMainLooper()).idle();
		ListView shown = offers.getListView();
		// ListView.getCount reports the item count from its last layout, so the list is laid out
		// again at its present bounds before the count is read.
		shown.layout(shown.getLeft(), shown.getTop(), shown.getRight(), shown.getBottom());
		// The three rows shown before, minus the verified offer 103.
		assertEquals(2, shown.getCount());

		FragmentActivity deepList = Robolectric.buildActivity(VelviliaDeepListActivity.class).setup().get();
		VelviliaDeepListFragment deeps = (VelviliaDeepListFragment) deepList.getSupportFragmentManager()
				.findFragmentById(R.id.velvilia_deeplist_container);
		loaded(deeps);
		// Offer 201 comes back with status 2 and listorder 3, which is expected to move Notes from
		// first place to second.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("velvilia.plat.intent.action.DPS.UPLOAD.DONE")
				.putExtra("dps", new Dps(new JSONObject("{\"id\":201,\"name\":\"Notes: first note\",\"status\":2,\"listorder\":3}"))));
		shadowOf(Looper.getMainLooper()).idle();
		deeps.onPageSelected();
		assertEquals("Weather: add a city,Notes: first note,Puzzle: level 5", names(deeps.getListView()));
		// Row 1 is now Notes, which after the upload is expected to show the same review text that
		// Weather showed before.
		assertEquals("审核中", rowText(deeps.getListView(), 1, R.id.velvilia_wait_status));
	}

	@Test
	public void serverRefusalShowsNoResultsAndAnEmptyListNoData() throws Exception {
		// The server is expected to refuse this key, so the offers page shows the
		// no-search-results text instead of rows.
		appList("wrong-key");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.velvilia_no_search_results), emptyText(page(0)));

		server.stop();
		// The new server has its own URL, so the preference must be written again before the deep
		// list is built and loads from it.
		server = new VelviliaServer("stubs/servers/data/velvilia-empty.json");
		VelviliaPreferences.putString(RuntimeEnvironment.getApplication(), "velvilia_server", server.url());
		FragmentActivity activity = Robolectric.buildActivity(VelviliaDeepListActivity.class).setup().get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.velvilia_no_data),
				emptyText((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.velvilia_deeplist_container)));
	}
}

/*
 * Tests the sliding menu and the settings screen of a logged-in home activity. choose opens the
 * menu, taps an entry, checks that the menu closed and returns the fragment now in content_frame.
 * The tests check the title bar's title and total for each entry. They then use the settings
 * controls: the notification toggle, the check against the server, with and without a running
 * server, and the exit dialog.
 */
package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest extends AppTestBase {

	private Fragment content(FragmentChangeActivity home) {
		// Fragment changes are committed on the main looper, so it is idled before the content
		// frame is read.
		shadowOf(Looper.getMainLooper()).idle();
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Opens the menu and taps its entry at position. */
	private Fragment choose(FragmentChangeActivity home, int position) {
		home.toggle();
		ListView menu = (ListView) home.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		// The entry's row view, position and id are passed together, as a real tap would pass
		// them.
		menu.performItemClick(menu.getChildAt(position), position, position);
		// Choosing an entry must also close the menu.
		assertFalse(home.getSlidingMenu().isMenuShowing());
		return content(home);
	}

	private FragmentChangeActivity loggedInHome() throws Exception {
		FragmentChangeActivity home = startHome();
		// The menu entries depend on the login, so the test waits until it is done.
		idleUntil(() -> app.isLoggedInOnly());
		return home;
	}

	@Test
	public void menuEntriesSwitchTheContentAndCloseTheMenu() throws Exception {
		FragmentChangeActivity home = loggedInHome();
		TextView title = (TextView) home.findViewById(R.id.txtTitle);
		TextView total = (TextView) home.findViewById(R.id.txtTotal);

		// Entry 1 is the task list; its title bar shows the 60-minute total.
		assertTrue(choose(home, 1) instanceof AppsFragment);
		assertEquals(app.getString(R.string.menu_get_score), title.getText().toString());
		assertEquals(View.VISIBLE, total.getVisibility());
		assertEquals("60分钟", total.getText().toString());

		assertTrue(choose(home, 2) instanceof WifiSettingFragment);
		// The settings entry hides the total.
		assertEquals(View.GONE, total.getVisibility());

		assertTrue(choose(home, 0) instanceof WifiInfoFragment);
		// Entry 0 shows the account in the title.
		assertTrue(title.getText().toString().startsWith("账号："));
	}

	@Test
	public void settingsStoreTheToggleShowAccountAndVersionAndCheck() throws Exception {
		FragmentChangeActivity home = loggedInHome();
		View settings = choose(home, 2).getView();
		// One tap turns notifications off, and the choice is stored under the "notification" key.
		settings.findViewById(R.id.tglNotification).performClick();
		assertFalse(WifiSettingFragment.isNotificationEnabled(app));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("notification"));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.account_layout).getVisibility());
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.txtVersion)).getText().toString());

		settings.findViewById(R.id.btnCheck).performClick();
		// The check runs in the background, so the test waits for its done toast.
		idleUntil(() -> app.getString(R.string.check_done).equals(ShadowToast.getTextOfLatestToast()));

		settings.findViewById(R.id.exitApp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The exit button shows a dialog fragment tagged "dialog"; the activity does not finish
		// until that dialog is answered.
		AlertDialog exit = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
				.findFragmentByTag("dialog")).getDialog();
		assertEquals(app.getString(R.string.exit_message_text),
				((TextView) exit.findViewById(R.id.message_view)).getText().toString());
		assertFalse(home.isFinishing());
	}

	@Test
	public void checkWithTheServerDownReportsANetworkError() throws Exception {
		FragmentChangeActivity home = loggedInHome();
		View settings = choose(home, 2).getView();
		// With the server stopped, the check fails at the network.
		api.stop();
		settings.findViewById(R.id.btnCheck).performClick();
		// The error toast is net_error formatted with "5,0".
		idleUntil(() -> app.getString(R.string.net_error, "5,0").equals(ShadowToast.getTextOfLatestToast()));
	}
}

/*
 * Robolectric tests of the update dialog and the notice dialog that appear at start-up. Each test
 * first edits the api fake's version reply and then calls startHome. updateDialog waits for the
 * fragment tagged updateDialog and returns its dialog. The tests then click its buttons and check
 * the dialog views, the stored preferences, the installer intent and the toasts. The
 * TemporaryFolder gives each run its own directory for the update archive that the fake serves.
 */
package com.quaderen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import velvilia.plat.util.VelviliaPreferences;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndNoticeTest extends AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Dialog updateDialog(FragmentChangeActivity home) throws Exception {
		// The dialog is added only after the version reply arrives, so the lookup polls through
		// idleUntil first. The cast needs the tagged fragment to be a DialogFragment.
		idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("updateDialog") != null);
		return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("updateDialog")).getDialog();
	}

	@Test
	public void newerVersionShowsTheUpdateDialogWithoutCancelWhenMandatory() throws Exception {
		// A code of 2 makes the served version newer than the installed one, so the dialog
		// appears. With must set, the cancel button is hidden.
		api.version().put("code", 2).put("must", true);
		Dialog must = updateDialog(startHome());
		assertEquals("版本: 1.1", ((TextView) must.findViewById(R.id.upTvVersion)).getText().toString());
		assertEquals("新版本：修正了连接问题", ((TextView) must.findViewById(R.id.upTvContent)).getText().toString());
		assertEquals(View.GONE, must.findViewById(R.id.cancelBtnUpdate).getVisibility());
		// a mandatory update leaves the check open, so the next start asks again
		assertFalse(app.isCheckUpdate());

		api.version().put("must", false);
		Dialog optional = updateDialog(startHome());
		assertEquals(View.VISIBLE, optional.findViewById(R.id.cancelBtnUpdate).getVisibility());
	}

	@Test
	public void noNewerVersionShowsTheNoticeAndNeverAgainStoresItsVersion() throws Exception {
		startHome();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("公告", ((TextView) notice.findViewById(R.id.activity_title)).getText().toString());
		assertNotNull(notice.findViewById(R.id.activity_message));

		// Clicking the action button must close the notice and store its version, 3, under dlg_nv.
		notice.findViewById(R.id.action).performClick();
		assertFalse(notice.isShowing());
		assertEquals("3", VelviliaPreferences.getString2(app, "dlg_nv"));

		// the next run of the app sends that version with its check: the notice is not new
		int shown = ShadowDialog.getShownDialogs().size();
		// Clearing the flag lets the next start run the check again, so only the stored dlg_nv can
		// keep the notice from showing again.
		app.setCheckUpdate(false);
		startHome();
		idleTasks();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * The archive info that the package manager shadow returns for a path. It has only a package
	 * name and one signature, the two values this test varies.
	 */
	private static PackageInfo archive(String packageName, Signature signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] {signature};
		return info;
	}

	@Test
	public void updateOpensTheInstallerOnlyForThisAppSignedAlike() throws Exception {
		File dir = tmp.newFolder();
		api.setApkDir(dir);
		File served = apk(dir, "quaderen_update.apk", "com.quaderen");
		api.version().put("code", 2);
		View button = updateDialog(startHome()).findViewById(R.id.upBtnUpdate);
		// The download goes under the stored download_path with the served file name. The test
		// rebuilds that path to register archive info for it and to compare its bytes with the
		// served file.
		String path = VelviliaPreferences.getString2(app, "download_path") + "/quaderen_update.apk";
		// the host's package manager reads the signatures: the installed app's and the archive's
		Signature ours = new Signature("0a0b"), other = new Signature("0c0d");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.getInternalMutablePackageInfo("com.quaderen").signatures = new Signature[] {ours};
		pm.setPackageArchiveInfo(path, archive("com.quaderen", ours));
		button.performClick();
		// The download runs asynchronously, so the test waits until an activity start is recorded.
		// Then it checks that the start points at the downloaded file.
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(path, shadowOf(app).getNextStartedActivity().getData().getPath());
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(path).toPath()));

		// Each wrong archive differs from the installed app in one way: a different signature or a
		// different package name. Either must end in the download_exp toast and start no activity.
		for (PackageInfo wrong : new PackageInfo[] {archive("com.quaderen", other), archive("com.example", ours)}) {
			pm.setPackageArchiveInfo(path, wrong);
			assertEquals(app.getString(R.string.download_exp), toastAfter(() -> button.performClick()));
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}
}

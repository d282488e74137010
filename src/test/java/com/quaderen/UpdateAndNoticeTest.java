package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import velvilia.plat.util.VelviliaPreferences;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndNoticeTest extends AppTestBase {

	private Dialog updateDialog(FragmentChangeActivity home) throws Exception {
		idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("updateDialog") != null);
		return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("updateDialog")).getDialog();
	}

	@Test
	public void newerVersionShowsTheUpdateDialogWithoutCancelWhenMandatory() throws Exception {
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

		notice.findViewById(R.id.action).performClick();
		assertFalse(notice.isShowing());
		assertEquals("3", VelviliaPreferences.getString2(app, "dlg_nv"));
	}
}

/*
 * Tests the loading dialog that LoadingDialogBuilder creates. The builder needs build() before
 * show(), and it forwards setTitle, isShowing and dismiss to a CustomLoadingDialog. A title given
 * before build is shown in the progress message and follows later setTitle calls, and the dialog
 * stays open on back. Without a title at build time, later titles do not reach the message.
 */
package com.quaderen;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogBuilderTest {

    /**
     * A new test instance is created for every test, so each test gets a freshly set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void buildAndShow_withTitle_titleFollowsSetTitle() {
        // setTitle before build makes the message line take part in the dialog.
        LoadingDialogBuilder builder = new LoadingDialogBuilder(activity).setTitle("Connecting").build();
        builder.show();
        assertTrue(builder.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomLoadingDialog);
        TextView message = (TextView) dialog.findViewById(R.id.custom_round_progress_message);
        assertEquals("Connecting", message.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.custom_round_progress_bar).getVisibility());
        // Calling setTitle while the dialog is showing changes the text already on screen.
        builder.setTitle("Logging in");
        assertEquals("Logging in", message.getText().toString());
        // back does not close it
        dialog.onBackPressed();
        assertTrue(builder.isShowing());
        builder.dismiss();
        // Only dismiss closes it, which isShowing then reports.
        assertFalse(builder.isShowing());
    }

    @Test
    public void buildAndShow_withoutTitle_leavesMessageEmpty() {
        LoadingDialogBuilder builder = new LoadingDialogBuilder(activity).build();
        builder.show();
        assertTrue(builder.isShowing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_round_progress_message);
        // A title set after a build without one leaves the message empty.
        builder.setTitle("late");
        assertEquals("", message.getText().toString());
    }
}

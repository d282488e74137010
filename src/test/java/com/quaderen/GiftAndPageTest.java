/*
 * Tests two screens hosted in the home activity. The first test switches the content to
 * TabFragment, selects the gift tab and finds GiftFragment among the tab's child fragments. It
 * checks the banner header and that a tap on that header leaves the content unchanged. The second
 * test loads FmtHtml and drives its WebChromeClient and WebViewClient directly. It checks that a
 * file picked through the chooser reaches the page's upload callback, and that a link no app can
 * open is handled without an error.
 */
package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The gift list and the web page, as the tabbed screens host them. */
@RunWith(RobolectricTestRunner.class)
public class GiftAndPageTest extends AppTestBase {

	@Test
	public void giftListShowsGiftsUnderTheBannersAndTheBannerRowOpensNothing() throws Exception {
		FragmentChangeActivity home = startHome();
		// The gift list loads only after login, so the test waits for it first.
		idleUntil(() -> app.isLoggedInOnly());
		TabFragment tabs = new TabFragment();
		home.switchContent(tabs);
		shadowOf(Looper.getMainLooper()).idle();
		// Selecting tab 1 is what adds GiftFragment to the tab's child fragments.
		tabs.setCurrentTab(1);
		ListFragment gifts = (ListFragment) tabs.getChildFragmentManager().getFragments().stream()
				.filter(f -> f instanceof GiftFragment).findFirst().get();
		// The adapter is set only once the gifts have arrived from the server.
		idleUntil(() -> gifts.getListAdapter() != null);
		ListView list = gifts.getListView();
		// The single header view is the banner row, so the list's child 0 is that row.
		assertEquals(1, list.getHeaderViewsCount());
		// a tap on the banner row, outside its button
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The content is still TabFragment, so the tap opened nothing.
		assertTrue(WifiTestBase.content(home) instanceof TabFragment);
	}

	@Test
	public void pageHandsThePickedFileToItsUploadAndLeavesLinksNoAppOpens() throws Exception {
		FragmentChangeActivity home = startHome();
		FmtHtml page = FmtHtml.newInstance(api.url() + "/page", "t");
		home.switchContent(page);
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) page.getView().findViewById(R.id.web);
		List<Uri> picked = new ArrayList<Uri>();
		// Every URI handed to the upload callback is collected here.
		ValueCallback<Uri> upload = picked::add;
		// openFileChooser is called by name through reflection, with the callback and an empty
		// accept type, as the WebView would call it.
		ReflectionHelpers.callInstanceMethod(shadowOf(web).getWebChromeClient(), "openFileChooser",
				ClassParameter.from(ValueCallback.class, upload), ClassParameter.from(String.class, ""));
		// The chooser is started for a result, and that result is what carries the picked file
		// back.
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		Uri file = Uri.parse("content://media/1");
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(file, picked.get(0));

		// Android's answer when no app opens the link
		shadowOf(app).checkActivities(true);
		// With checkActivities on, starting an intent that no activity resolves fails as on a
		// device; returning true means the client handled the URL without that failure.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weird://open"));
	}
}

package velvilia.plat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import velvilia.plat.Ads;
import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.downloads.DownloadProvider;
import velvilia.plat.downloads.DownloadRecordStore;

@RunWith(RobolectricTestRunner.class)
public class VelviliaUtilTest {

	@Test
	public void startDownloadAddsTheAdsRowAndAnErrorDropsIt() throws Exception {
		Robolectric.buildContentProvider(DownloadProvider.class).create(DownloadContract.AUTHORITY);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Ads ads = new Ads(new JSONObject("{\"id\":42,\"name\":\"Notes\",\"package_name\":\"com.example.notes\","
				+ "\"url\":\"http://127.0.0.1:9/notes.apk\",\"status\":20,\"exp_time\":60,\"guide\":\"g\","
				+ "\"cks\":[{\"status\":2},{\"status\":1},{\"status\":0}]}"));
		VelviliaUtil.startDownload(activity, ads);

		DownloadRecordStore store = new DownloadRecordStore(activity.getContentResolver(), activity.getPackageName());
		DownloadInfo info = store.getDownloadByAdId(42);
		assertEquals("com.example.notes", info.packageName);
		assertEquals(20, info.appStatus);
		assertEquals(60, info.appExpTime);
		assertEquals(1, info.appCksNum);

		VelviliaUtil.handleDownloadError(store, activity, info, VelviliaUtil.getDownloadReason(activity, info), ads);
		assertNull(store.getDownloadByAdId(42));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Notes: "));
	}

	@Test
	public void beingInstalledNeedsTheDoingMarkOfThatAd() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VelviliaPreferences.putString(activity, "com.example.notes:42", "doing");
		assertTrue(VelviliaUtil.beingInstalled(activity, "com.example.notes", 42));
		assertFalse(VelviliaUtil.beingInstalled(activity, "com.example.notes", 43));
		assertFalse(VelviliaUtil.isInstalled(activity, "com.example.notes"));
		assertTrue(VelviliaUtil.isInstalled(activity, activity.getPackageName()));
	}
}

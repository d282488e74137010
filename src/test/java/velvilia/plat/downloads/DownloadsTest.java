/*
 * Exercises the download provider, DownloadRecordStore and DownloadService through the content
 * resolver. insert adds a row for an offer's app, row reads one back by id, and waitFor polls
 * until a row reaches a given status and size. One test covers how rows are kept, found, updated
 * and removed with their files; the other covers a row waiting with no network. The service is
 * built only where needed and is destroyed in tearDown.
 */
package velvilia.plat.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private Application app;
	private ContentResolver resolver;
	private ServiceController<DownloadService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		Robolectric.buildContentProvider(DownloadProvider.class).create(DownloadContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		// Only tests that build the service set this field.
		if (service != null) {
			service.destroy();
		}
	}

	private long insert(String url, long appId) {
		ContentValues values = new ContentValues();
		values.put("uri", url);
		values.put("title", "Offer's app " + appId);
		values.put("appid", appId);
		values.put("apppack", "com.example.app" + appId);
		values.put("appstatus", 0);
		// The new row's id is parsed from the URI that insert returns.
		return ContentUris.parseId(resolver.insert(DownloadContract.CONTENT_URI, values));
	}

	private DownloadInfo row(long id) {
		Cursor c = resolver.query(ContentUris.withAppendedId(DownloadContract.CONTENT_URI, id), null, null, null, null);
		try {
			// Returns null when the id matches no row; the cursor is closed either way.
			return c.moveToFirst() ? new DownloadInfo(c) : null;
		} finally {
			c.close();
		}
	}

	private DownloadInfo waitFor(long id, int status, long totalBytes) throws InterruptedException {
		// Polls up to 400 times at 50 ms intervals, so about 20 s, before failing with the row's
		// last status and size. The return after fail is never reached, because fail throws.
		for (int i = 0; i < 400; i++) {
			DownloadInfo info = row(id);
			if (info.status == status && info.totalBytes == totalBytes) {
				return info;
			}
			Thread.sleep(50);
		}
		fail("row " + id + " is " + row(id).status + "/" + row(id).totalBytes);
		return null;
	}

	@Test
	public void providerAndStoreKeepRowsByParameters() throws Exception {
		long first = insert("http://a.invalid/a.apk", 7);
		// a new row starts the download service
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		long second = insert("http://a.invalid/b.apk", 8);

		DownloadRecordStore store = new DownloadRecordStore(resolver, app.getPackageName());
		DownloadInfo info = store.getDownloadByAdId(7);
		assertEquals(first, info.id);
		assertEquals("Offer's app 7", info.title);
		// A new row starts as status 1, visibility 1 and totalBytes -1, with no size known yet.
		assertEquals(1, info.status);
		assertEquals(1, info.visibility);
		assertEquals(-1, info.totalBytes);
		assertNull(store.getDownloadByAdId(9));

		// a row URI narrows the caller's own selection
		Uri firstUri = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, first);
		// The row URI's id is combined with the caller's selection: row `first` belongs to app7,
		// so asking for app8 returns nothing.
		Cursor c = resolver.query(firstUri, null, "apppack=?", new String[] { "com.example.app8" }, null);
		assertEquals(0, c.getCount());
		c.close();

		// the detail page's update by ids
		File file = new File(app.getFilesDir(), "a.apk");
		Files.write(file.toPath(), new byte[] { 1, 2 });
		ContentValues values = new ContentValues();
		values.put("appstatus", 20);
		values.put("_data", file.getPath());
		// getWhereClauseForIds and getWhereArgsForIds build the selection from the ids; exactly
		// one row changes, and the other offer's row keeps status 1.
		assertEquals(1, store.mResolver.update(store.mBaseUri, values, DownloadRecordStore.getWhereClauseForIds(new long[] { first }),
				DownloadRecordStore.getWhereArgsForIds(new long[] { first })));
		assertEquals(20, store.getDownloadByAdId(7).appStatus);
		assertEquals(1, store.getDownloadByAdId(8).status);

		// The row's _data now points at the written file, so it can be opened.
		store.openDownloadedFile(first).close();
		// removing the rows removes their files
		assertEquals(2, store.markRowDeleted(new long[] { first, second }));
		assertFalse(file.exists());
		assertNull(store.getDownloadByAdId(7));
		// Once the row is gone, opening its file throws FileNotFoundException.
		try {
			store.openDownloadedFile(first);
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void withoutNetworkRowWaitsPaused() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the service leaves the row at status 4 with totalBytes still -1,
		// so no transfer has begun.
		shadowOf(cm).setActiveNetworkInfo(null);
		long id = insert("http://a.invalid/a.apk", 3);
		service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		waitFor(id, 4, -1);
	}
}

package velvilia.plat.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
	private HttpServer server;
	private ServiceController<DownloadService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		Robolectric.buildContentProvider(DownloadProvider.class).create(DownloadContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	private long insert(String url, long appId) {
		ContentValues values = new ContentValues();
		values.put("uri", url);
		values.put("title", "Offer's app " + appId);
		values.put("appid", appId);
		values.put("apppack", "com.example.app" + appId);
		values.put("appstatus", 0);
		return ContentUris.parseId(resolver.insert(DownloadContract.CONTENT_URI, values));
	}

	private DownloadInfo row(long id) {
		Cursor c = resolver.query(ContentUris.withAppendedId(DownloadContract.CONTENT_URI, id), null, null, null, null);
		try {
			return c.moveToFirst() ? new DownloadInfo(c) : null;
		} finally {
			c.close();
		}
	}

	private DownloadInfo waitFor(long id, int status, long totalBytes) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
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
		long first = insert("http://127.0.0.1/a.apk", 7);
		// a new row starts the download service
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		long second = insert("http://127.0.0.1/b.apk", 8);

		DownloadRecordStore store = new DownloadRecordStore(resolver, app.getPackageName());
		DownloadInfo info = store.getDownloadByAdId(7);
		assertEquals(first, info.id);
		assertEquals("Offer's app 7", info.title);
		assertEquals(1, info.status);
		assertEquals(1, info.visibility);
		assertEquals(-1, info.totalBytes);
		assertNull(store.getDownloadByAdId(9));

		// a row URI narrows the caller's own selection
		Uri firstUri = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, first);
		Cursor c = resolver.query(firstUri, null, "apppack=?", new String[] { "com.example.app8" }, null);
		assertEquals(0, c.getCount());
		c.close();

		// the detail page's update by ids
		File file = new File(app.getFilesDir(), "a.apk");
		Files.write(file.toPath(), new byte[] { 1, 2 });
		ContentValues values = new ContentValues();
		values.put("appstatus", 20);
		values.put("_data", file.getPath());
		assertEquals(1, store.mResolver.update(store.mBaseUri, values, DownloadRecordStore.getWhereClauseForIds(new long[] { first }),
				DownloadRecordStore.getWhereArgsForIds(new long[] { first })));
		assertEquals(20, store.getDownloadByAdId(7).appStatus);
		assertEquals(1, store.getDownloadByAdId(8).status);

		store.openDownloadedFile(first).close();
		// removing the rows removes their files
		assertEquals(2, store.markRowDeleted(new long[] { first, second }));
		assertFalse(file.exists());
		assertNull(store.getDownloadByAdId(7));
		try {
			store.openDownloadedFile(first);
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void serviceFetchesQueuedRowsAndFailsOnHttpError() throws Exception {
		final byte[] body = new byte[20000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
		final CountDownLatch release = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.apk", ex -> {
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body, 0, 1000);
			out.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(body, 1000, body.length - 1000);
			out.close();
		});
		server.createContext("/gone.apk", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		long ok = insert(base + "/a.apk", 1);
		long gone = insert(base + "/gone.apk", 2);

		service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		waitFor(ok, 2, body.length);
		assertEquals(1, row(gone).status);
		release.countDown();

		DownloadInfo done = waitFor(ok, 8, body.length);
		assertEquals(body.length, done.currentBytes);
		assertArrayEquals(body, Files.readAllBytes(new File(done.localUri).toPath()));
		DownloadInfo failed = waitFor(gone, 16, -1);
		assertEquals(404, failed.reason);
		assertFalse(new File(failed.localUri).exists());

		// only the fetched row is announced to DownloadReceiver
		List<Intent> complete = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("velvilia.plat.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction())) {
				complete.add(intent);
			}
		}
		assertEquals(1, complete.size());
		assertEquals(ContentUris.withAppendedId(DownloadContract.CONTENT_URI, ok), complete.get(0).getData());
		assertEquals("velvilia.plat.downloads.DownloadReceiver", complete.get(0).getComponent().getClassName());
		// both finished rows (visibility 1) stay in the status bar
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void withoutNetworkRowWaitsPaused() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		long id = insert("http://127.0.0.1:1/a.apk", 3);
		service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		waitFor(id, 4, -1);
	}
}

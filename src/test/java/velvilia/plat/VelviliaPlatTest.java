package velvilia.plat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.SparseArray;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velvilia.plat.util.ServerResponse;
import velvilia.plat.util.VelviliaPreferences;

/** VelviliaPlat's calls against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VelviliaPlatTest {
	private VelviliaServer server;
	private VelviliaPlat plat;

	@Before
	public void setUp() throws Exception {
		server = new VelviliaServer();
		Application app = RuntimeEnvironment.getApplication();
		VelviliaPreferences.putString(app, "velvilia_server", server.url());
		CommonParams.init(app, "demo-key", "test");
		plat = new VelviliaPlat(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsLoadGzipped() throws Exception {
		JSONObject data = new JSONObject(new ServerResponse(plat.fetchLoginTicket()).body);
		JSONArray rows = data.getJSONArray("ptads");
		assertEquals(3, rows.length());
		assertEquals(1, data.getInt("ptstatus"));
		Ads first = new Ads(rows.getJSONObject(0).getJSONObject("ad"));
		assertEquals("Notes", first.getName());
		assertFalse(first.isLoader());

		rows = new JSONObject(new ServerResponse(plat.fetchTicketDetail()).body).getJSONArray("ptads");
		assertEquals(2, rows.length());
		rows = new JSONObject(new ServerResponse(plat.fetchPlatDetail()).body).getJSONArray("ptdps");
		assertEquals(3, rows.length());
		assertFalse(new Dps(rows.getJSONObject(0).getJSONObject("deep")).isLoader());
		assertEquals(3, server.gzipRequests);
	}

	@Test
	public void unknownKeyOrDeadServerIsNoSuccess() throws Exception {
		CommonParams.init(RuntimeEnvironment.getApplication(), "other-key", "test");
		assertFalse(new ServerResponse(plat.fetchLoginTicket()).isSuccess(null, "list"));
		server.stop();
		String answer = plat.fetchLoginTicket();
		assertTrue(answer, answer.startsWith("ex:"));
		assertFalse(new ServerResponse(answer).isSuccess(null, "list"));
	}

	@Test
	public void verifyCheckinAndUploadMoveTheStatus() throws Exception {
		Ads ads = new Ads(new JSONObject(new ServerResponse(plat.fetchAdList(101)).body).getJSONObject("ad"));
		assertTrue(ads.isLoader());
		assertEquals(0, ads.getStatus());
		assertEquals(201, ads.getDpsList().get(0).getId());

		ServerResponse started = new ServerResponse(plat.fetchVideoInfo(101, 1));
		assertTrue(started.isSuccess(null, "install"));
		assertEquals(1, new JSONObject(started.body).getInt("open"));
		ServerResponse done = new ServerResponse(plat.fetchVideoInfo(101, 9));
		assertTrue(done.isSuccess(null, "install"));
		assertEquals(10, new JSONObject(done.body).getInt("awarded"));
		assertFalse(new ServerResponse(plat.fetchVideoInfo(101, 9)).isSuccess(null, "install"));

		ads = new Ads(new JSONObject(new ServerResponse(plat.fetchAdList(101)).body).getJSONObject("ad"));
		assertEquals(20, ads.getStatus());
		assertEquals(1, ads.getCksList().get(0).getStatus());
		assertTrue(new ServerResponse(plat.fetchVideoComments(101, 0, 9)).isSuccess(null, "check"));
		ads = new Ads(new JSONObject(new ServerResponse(plat.fetchAdList(101)).body).getJSONObject("ad"));
		assertEquals(2, ads.getCksList().get(0).getStatus());
		assertEquals(1, ads.getCksList().get(1).getStatus());

		File shot = File.createTempFile("shot", ".png");
		SparseArray<String> pics = new SparseArray<String>();
		pics.put(0, shot.getPath());
		ServerResponse uploaded = new ServerResponse(plat.uploadDetail(201, pics, new JSONArray().put("note")));
		assertTrue(uploaded.isSuccess(null, "upload"));
		assertEquals(2, new Dps(new JSONObject(uploaded.body).getJSONObject("deep")).getStatus());
		shot.delete();
	}
}

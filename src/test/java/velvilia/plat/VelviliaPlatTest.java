/*
 * Checks VelviliaPlat's three list fetches against a local VelviliaServer. setUp points the
 * "velvilia_server" preference at that server and initialises CommonParams with a key before
 * building the VelviliaPlat. Each fetch returns a raw string, which ServerResponse wraps and whose
 * body is parsed as JSON. The tests count the rows and the server's gzip requests. A key the
 * server does not know, or a stopped server, must not read as success.
 */
package velvilia.plat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
		// The preference and CommonParams are both set before VelviliaPlat is constructed, so
		// every fetch below sees this server and this key.
		VelviliaPreferences.putString(app, "velvilia_server", server.url());
		CommonParams.init(app, "demo-key", "test");
		plat = new VelviliaPlat(app);
	}

	@After
	public void tearDown() {
		// Each test gets its own server from setUp, so stopping it here leaves nothing running
		// into the next test.
		server.stop();
	}

	@Test
	public void listsLoadGzipped() throws Exception {
		JSONObject data = new JSONObject(new ServerResponse(plat.fetchAds()).body);
		JSONArray rows = data.getJSONArray("ptads");
		assertEquals(3, rows.length());
		assertEquals(1, data.getInt("ptstatus"));
		Ads first = new Ads(rows.getJSONObject(0).getJSONObject("ad"));
		assertEquals("Notes", first.getName());
		assertFalse(first.isLoaded());

		rows = new JSONObject(new ServerResponse(plat.fetchCheckins()).body).getJSONArray("ptads");
		assertEquals(2, rows.length());
		rows = new JSONObject(new ServerResponse(plat.fetchDeeps()).body).getJSONArray("ptdps");
		assertEquals(3, rows.length());
		assertFalse(new Dps(rows.getJSONObject(0).getJSONObject("deep")).isLoaded());
		// All three fetches above must have arrived at the server as gzip requests, not just the
		// first.
		assertEquals(3, server.gzipRequests.get());
	}

	@Test
	public void unknownKeyOrDeadServerIsNoSuccess() throws Exception {
		// The key is changed after plat was built with "demo-key", so this test relies on the key
		// being taken at fetch time.
		CommonParams.init(RuntimeEnvironment.getApplication(), "other-key", "test");
		assertFalse(new ServerResponse(plat.fetchAds()).isSuccess(null, "list"));
		server.stop();
		// With the server gone, the fetch returns a string starting with "ex:" instead of
		// throwing; the assertion prints that string if it fails.
		String answer = plat.fetchAds();
		assertTrue(answer, answer.startsWith("ex:"));
		assertFalse(new ServerResponse(answer).isSuccess(null, "list"));
	}
}

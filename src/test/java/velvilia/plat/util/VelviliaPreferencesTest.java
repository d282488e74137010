/*
 * Robolectric tests for how VelviliaPreferences finds the ad ids of installs in progress, which
 * are stored as keys of the form package:adId. The @Before stores a mix of such keys, and the
 * tests check the lookup for one package and the list over all of them.
 */
package velvilia.plat.util;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VelviliaPreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void storeInstalls() {
		VelviliaPreferences.putString(context, "com.a:1500", "doing");
		VelviliaPreferences.putString(context, "com.b:1600", "done");
		VelviliaPreferences.putString(context, "com.c:1700", "doing");
		VelviliaPreferences.putString(context, "com.d", "doing");
		VelviliaPreferences.putString(context, "com.e:", "doing");
		VelviliaPreferences.putInt(context, "com.f:1800", 1);
	}

	@Test
	public void installingAdId_comesFromTheDoingKeyOfThePackage() {
		assertEquals(1500L, VelviliaPreferences.getInstallingAdId(context, "com.a"));
		assertEquals(-1L, VelviliaPreferences.getInstallingAdId(context, "com.b"));
		// A key with no colon counts as no install in progress, the same as an unknown package.
		assertEquals(-1L, VelviliaPreferences.getInstallingAdId(context, "com.d"));
		assertEquals(-1L, VelviliaPreferences.getInstallingAdId(context, "com.x"));
	}

	@Test
	public void installingAdIds_listTheAdIdsOfDoingKeys() throws Exception {
		JSONArray adIds = VelviliaPreferences.getInstallingAdIds(context);
		Set<String> found = new HashSet<String>();
		for (int i = 0; i < adIds.length(); i++) {
			found.add(adIds.getString(i));
		}
		// Only 1500 and 1700 come out: 1600 is done, com.d and com.e: carry no id, and com.f holds
		// an int.
		assertEquals(new HashSet<String>(Arrays.asList("1500", "1700")), found);
		// The length check catches a duplicate id, which the set would hide.
		assertEquals(2, adIds.length());
	}
}

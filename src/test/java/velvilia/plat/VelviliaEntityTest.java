/*
 * Robolectric tests of the CompAds and CompDps comparators. They sort Ads and Dps built from JSON
 * that holds only an id, a status and a listorder.
 */
package velvilia.plat;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VelviliaEntityTest {

	private static Ads ad(long id, int status, int listorder) throws Exception {
		return new Ads(new JSONObject().put("id", id).put("status", status).put("listorder", listorder));
	}

	private static Dps deep(long id, int status, int listorder) throws Exception {
		return new Dps(new JSONObject().put("id", id).put("status", status).put("listorder", listorder));
	}

	@Test
	public void comparatorsRankByStatusThenListorder() throws Exception {
		List<Ads> ads = new ArrayList<Ads>(Arrays.asList(ad(1, 99, 1), ad(2, 10, 1), ad(3, 0, 2),
				ad(4, 30, 1), ad(5, 20, 1), ad(6, 0, 1)));
		Collections.sort(ads, new CompAds());
		long[] ids = new long[ads.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ads.get(i).getId();
		// Ads ranks statuses as 20, 30, 0, 10, 99. The two with status 0 are split by listorder,
		// id 6 (1) before id 3 (2).
		assertEquals("[5, 4, 6, 3, 2, 1]", Arrays.toString(ids));

		List<Dps> deeps = new ArrayList<Dps>(Arrays.asList(deep(1, 9, 1), deep(2, 0, 1), deep(3, 2, 1),
				deep(4, 3, 1), deep(5, 1, 2), deep(6, 1, 1)));
		Collections.sort(deeps, new CompDps());
		// ids is reused because both lists hold six entries.
		for (int i = 0; i < ids.length; i++)
			ids[i] = deeps.get(i).getId();
		// Dps puts status 1 first, with listorder ordering ids 6 and 5. Then come 3, 2 and 0, with
		// 9 last.
		assertEquals("[6, 5, 4, 3, 2, 1]", Arrays.toString(ids));
	}
}

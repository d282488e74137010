package velvilia.plat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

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

	private static <T extends android.os.Parcelable> T parcel(T in, android.os.Parcelable.Creator<T> creator) {
		Parcel p = Parcel.obtain();
		in.writeToParcel(p, 0);
		p.setDataPosition(0);
		T out = creator.createFromParcel(p);
		p.recycle();
		return out;
	}

	@Test
	public void detailFromJsonKeepsItsStepsThroughParcel() throws Exception {
		JSONObject json = new JSONObject("{\"id\":7,\"name\":\"Notes\",\"package_name\":\"com.example.notes\","
				+ "\"status\":20,\"exp_time\":120,\"guide\":\"Try it\",\"guide_award\":10,"
				+ "\"cks\":[{\"guide\":\"day 2\",\"award\":5,\"status\":2},{\"guide\":\"day 3\",\"award\":6,\"status\":1}],"
				+ "\"dps\":[{\"id\":9,\"desc\":\"Upload\",\"status\":3,\"guide\":\"Shot\",\"upic\":1}]}");
		Ads ads = parcel(new Ads(json), Ads.CREATOR);
		assertTrue(ads.isLoader());
		assertEquals(7, ads.getId());
		assertEquals("com.example.notes", ads.getPackageName());
		assertEquals(120, ads.getExpTime());
		assertEquals(2, ads.getCksList().size());
		assertEquals(6, ads.getCksList().get(1).getAward());
		assertEquals(1, ads.getCksList().get(1).getStatus());
		Dps dps = ads.getDpsList().get(0);
		assertEquals(3, dps.getStatus());
		assertEquals("Upload", dps.getDescription());
		assertEquals(1, dps.getUpic());
		assertTrue(dps.isLoader());

		// a list row has no details, so the detail page loads it
		Ads row = parcel(ad(8, 0, 1), Ads.CREATOR);
		assertFalse(row.isLoader());
		assertNull(row.getCksList());
		assertFalse(parcel(deep(9, 1, 1), Dps.CREATOR).isLoader());
	}

	@Test
	public void comparatorsRankByStatusThenListorder() throws Exception {
		List<Ads> ads = new ArrayList<Ads>(Arrays.asList(ad(1, 99, 1), ad(2, 10, 1), ad(3, 0, 2),
				ad(4, 30, 1), ad(5, 20, 1), ad(6, 0, 1)));
		Collections.sort(ads, new CompAds());
		long[] ids = new long[ads.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ads.get(i).getId();
		assertEquals("[5, 4, 6, 3, 2, 1]", Arrays.toString(ids));

		List<Dps> deeps = new ArrayList<Dps>(Arrays.asList(deep(1, 9, 1), deep(2, 0, 1), deep(3, 2, 1),
				deep(4, 3, 1), deep(5, 1, 2), deep(6, 1, 1)));
		Collections.sort(deeps, new CompDps());
		for (int i = 0; i < ids.length; i++)
			ids[i] = deeps.get(i).getId();
		assertEquals("[6, 5, 4, 3, 2, 1]", Arrays.toString(ids));
	}
}

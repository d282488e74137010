/*
 * Robolectric tests of TaskEntry: reading one from JSON, a round trip through a Parcel, and the
 * natural sort order. The JSON uses org.json's lenient syntax, with unquoted keys and single
 * quotes. It includes a null date, an empty date and an unknown key.
 */
package com.quaderen.util;

import static org.junit.Assert.*;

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
public class TaskEntryTest {

	private static final String JSON = "{id:7,name:'Game',task_cat:3,award:30,package_name:'com.g',listorder:2,"
			+ "total_award:90,percent_c1:20,percent_c2:40,a_status:10,req:1,exp_time:180,pic1:'p1',checkin:1,"
			+ "install_at:'2014-05-01 12:30:00',done_at_c1:null,done_at_c2:'',unknown:1}";

	@Test
	public void fromJson_readsFieldsAndDates() throws Exception {
		TaskEntry t = new TaskEntry(new JSONObject(JSON));
		assertEquals(7L, t.getId());
		assertEquals("com.g", t.getPackageName());
		assertEquals(10, t.getStatus());
		assertEquals(180, t.getExpTime());
		assertEquals(10, t.getPercentX());
		assertEquals("2014-05-01 12:30:00", WifiAppUtils.formatDate(t.getInstall()));
		// Both a JSON null and an empty string give a null date.
		assertNull(t.getDoneFirst());
		assertNull(t.getDoneSecond());
	}

	@Test
	public void parcel_keepsEveryField() throws Exception {
		TaskEntry t = new TaskEntry(new JSONObject(JSON));
		// A value set after parsing must also survive the parcel.
		t.setPercentX(5);
		Parcel p = Parcel.obtain();
		t.writeToParcel(p, 0);
		// Reading has to start where writing began, so the position goes back to 0 first.
		p.setDataPosition(0);
		TaskEntry back = (TaskEntry) TaskEntry.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals("Game", back.getName());
		assertEquals(2, back.getListorder());
		assertEquals(40, back.getPercentSecond());
		assertEquals(5, back.getPercentX());
		assertEquals(10, back.getStatus());
		assertEquals(t.getInstall(), back.getInstall());
		assertNull(back.getDoneFirst());
		assertEquals("p1", back.getPicFirst());
		// The JSON has no pic2, so a null must survive the round trip.
		assertNull(back.getPicSecond());
		assertEquals(1, back.getCheckin());
	}

	@Test
	public void order_byStatusWithReadyAs28_thenListorder() {
		List<TaskEntry> list = new ArrayList<TaskEntry>(Arrays.asList(
				task(99, 1), task(0, 1), task(30, 1), task(10, 2), task(10, 1)));
		Collections.sort(list);
		StringBuilder order = new StringBuilder();
		for (TaskEntry t : list) {
			order.append(t.getStatus()).append('/').append(t.getListorder()).append(' ');
		}
		// Status 10 sorts ahead of 0 even though it is smaller. Equal statuses fall back to
		// listorder, 1 before 2.
		assertEquals("10/1 10/2 0/1 30/1 99/1 ", order.toString());
	}

	private static TaskEntry task(int status, int listorder) {
		TaskEntry t = new TaskEntry();
		t.setStatus(status);
		t.setListorder(listorder);
		return t;
	}
}

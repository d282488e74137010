package com.quaderen.faillog;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FailLogStoreTest {

	private static FailLog log(String sid, String message, int type) {
		FailLog log = new FailLog();
		log.setSsid(sid);
		log.setEncryptType("wifi_failed");
		log.setPassword(message);
		log.setType(type);
		log.setCreatedTime(1000L + type);
		log.setRedirectUrl("");
		return log;
	}

	@Test
	public void storedLogsAreCountedReadOldestFirstAndDeletedOneByOne() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(0L, FailLogStore.getCount(context));

		// a quote in the text must not break the insert
		FailLogStore.insertLog(context, log("s1", "it's down", 20));
		FailLogStore.insertLog(context, log("", "second", 30));
		assertEquals(2L, FailLogStore.getCount(context));

		List<FailLog> logs = FailLogStore.getLogs(context);
		assertEquals(2, logs.size());
		FailLog first = logs.get(0);
		assertEquals("s1", first.getSsid());
		assertEquals("wifi_failed", first.getEncryptType());
		assertEquals("it's down", first.getPassword());
		assertEquals(20, first.getType());
		assertEquals(1020L, first.getCreatedTime());
		assertEquals("", first.getRedirectUrl());
		assertEquals("second", logs.get(1).getPassword());

		FailLogStore.deleteLog(context, first.getId());
		assertEquals(1L, FailLogStore.getCount(context));
		assertEquals("second", FailLogStore.getLogs(context).get(0).getPassword());
	}
}

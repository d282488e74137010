package com.quaderen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoTest {

	@Test
	public void sdcardDirsGiveTheDownloadFolderThatAppDetailWritesTo() {
		Context context = RuntimeEnvironment.getApplication();
		DeviceInfo.prepareSdcardDirs(context);
		String path = context.getSharedPreferences("mtPrefrences", 0).getString("download_path", "");
		// AppDetail downloads into download_path + "/quaderen/"
		assertTrue(new File(path + "/quaderen/").isDirectory());
	}

	@Test
	public void deviceIdStaysTheSameAcrossStarts() {
		Context context = RuntimeEnvironment.getApplication();
		DeviceInfo.initDeviceInfo(context);
		String id = DeviceInfo.getDeviceId();
		assertFalse(TextUtils.isEmpty(id));
		DeviceInfo.initDeviceInfo(context);
		assertEquals(id, DeviceInfo.getDeviceId());
	}
}

package com.quaderen.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(byte[] data) throws IOException {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	@Test
	public void md5IsTheKnownDigestInLowerCaseHexWithLeadingZeros() throws Exception {
		// 0x01 in the digest must come out as "01"
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.computeMd5(file("abc".getBytes("US-ASCII"))));
	}

	@Test
	public void md5CoversFilesLongerThanOneReadBuffer() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			sb.append("0123456789");
		}
		assertEquals("2bb571599a4180e1d542f76904adc3df", HashUtils.computeMd5(file(sb.toString().getBytes("US-ASCII"))));
	}
}

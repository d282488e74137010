package com.quaderen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilTest {

	@Test
	public void encodesBase64OnOneLineAndDecodesBack() {
		assertEquals("AP+A", CodecUtil.encode(new byte[] { 0, -1, -128 }));
		// a DESede ciphertext of this size would be wrapped at 76 characters by plain Base64
		byte[] data = new byte[120];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		String text = CodecUtil.encode(data);
		assertFalse(text.contains("\n"));
		assertArrayEquals(data, CodecUtil.decode(text));
	}

	@Test
	public void decodeSkipsLineBreaks() {
		assertArrayEquals("hello world".getBytes(), CodecUtil.decode("aGVsbG8g\nd29ybGQ=\n"));
	}
}

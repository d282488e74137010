/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, using one fixed
 * key and IV taken as the UTF-8 bytes of strings returned by Jni calls. encrypt prepends the
 * result of Jni.j5 on a fixed string to the CodecUtil encoding of the ciphertext. decrypt strips
 * that many characters before decoding, so both methods must use the same prefix.
 */
package com.quaderen.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCrypto {

	private static DesCrypto instance = null;

	private byte[] desKey = null;

	private byte[] ivBytes = null;

	public DesCrypto() {
		try {
			desKey = Jni.getInstance().j3("kad-==q3ery!#@$oiuu34efd").getBytes("utf-8");
			ivBytes = Jni.getInstance().j4("j$#@%98324sakSAfjdsa!341`").getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run; if it
			// did, desKey or ivBytes would stay null.
			e.printStackTrace();
		}
	}

	public static DesCrypto getInstance() {
		if (instance == null) {
			instance = new DesCrypto();
		}
		return instance;
	}

	/**
	 * 进行3DES加密
	 * 
	 * @param message
	 *            明文
	 * @return 带前缀的密文
	 */
	public String encrypt(String message) throws Exception {
		SecretKey key = new SecretKeySpec(desKey, "DESede");
		// IV 向量
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] plainTextBytes = message.getBytes("utf-8");
		byte[] cipherText = cipher.doFinal(plainTextBytes);
		return Jni.getInstance().j5("dk#@48451!~@-=0-=9DSf,.d") + CodecUtil.encode(cipherText);
	}

	/**
	 * 进行3DES解密
	 * 
	 * @param message
	 *            带前缀的密文
	 * @return 明文
	 */
	public String decrypt(String message) throws Exception {
		SecretKey key = new SecretKeySpec(desKey, "DESede");
		// IV 向量
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		decipher.init(Cipher.DECRYPT_MODE, key, iv);
		// 去掉密文前缀
		String mg = message.substring(Jni.getInstance().j5("dk#@48451!~@-=0-=9DSf,.d").length());
		byte[] m = CodecUtil.decode(mg);
		// Typically throws BadPaddingException when the key, IV or ciphertext do not match.
		byte[] plainText = decipher.doFinal(m);
		return new String(plainText, "UTF-8");
	}
}

/*
 * Encrypts and decrypts under one DES key that the constructor builds once from hex text. Each
 * call creates and initialises a fresh Cipher, so an instance holds no state beyond the key.
 */
package com.brinofen.sxpay.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES/ECB without padding, the key given as 16 hex digits.
 */
public class DesUtil {
	private final SecretKey key;

	/**
	 * DESKeySpec reads the first 8 bytes, so digits past the sixteenth are ignored, and fewer than
	 * 16 digits make it throw.
	 */
	public DesUtil(String keyHex) throws Exception {
		key = SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(ByteUtil.hex2byte(keyHex)));
	}

	// fills the input with zero bytes up to a multiple of 8
	public byte[] encode(byte[] plain) throws Exception {
		// Rounds the length up to a multiple of 8. For example, 9 bytes become 16 with seven zero
		// bytes after them, and an empty array stays empty.
		return crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(plain, (plain.length + 7) / 8 * 8));
	}

	public byte[] decode(byte[] cipher) throws Exception {
		// With no padding, the input must be a multiple of 8 bytes or doFinal throws, and any zero
		// fill from encode stays in the result.
		return crypt(Cipher.DECRYPT_MODE, cipher);
	}

	public byte[] decode(String hex) throws Exception {
		return decode(ByteUtil.hex2byte(hex));
	}

	public static String byte2hex(byte[] bytes) {
		return ByteUtil.byte2hex(bytes);
	}

	private byte[] crypt(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}
}

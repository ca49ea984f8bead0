/*
 * Wraps CryptUtilImpl's MD5 for signing and checking. sign hashes the plain text with the key
 * appended, and verify recomputes that sign and compares it with a supplied digest.
 */
package com.brinofen.web.servlet;

import com.brinofen.crypt.mac.CryptUtilImpl;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class HiMD5Util {

	private Logger log = HiLog.getLogger("SYS.trc");

	private static CryptUtilImpl _impl = new CryptUtilImpl();

	public static String sign(String plain, String key) {
		String signValue = _impl
				.cryptMd5(plain + key);
		return signValue;
	}

	public static String md5(String plain) {
		String signValue = _impl
				.cryptMd5(plain);
		return signValue;
	}
	
	public static boolean verify(String plain, String md5, String key) {
		String signValue = sign(plain, key);
		// With a null on either side, the result is true only when both are null.
		if (signValue == null || md5 == null) {
			return signValue == md5;
		}
		// Both sides are lowercased so hex digests match regardless of case, and isEqual compares
		// the full byte arrays.
		byte[] expected = signValue.toLowerCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8);
		byte[] actual = md5.toLowerCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8);
		return MessageDigest.isEqual(expected, actual);
	}
	
	public static void main(String[] args) {
		String pwd="111111";
		System.out.println(md5(pwd));
	}

}

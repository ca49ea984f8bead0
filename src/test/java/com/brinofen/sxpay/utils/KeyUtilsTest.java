/*
 * Checks that HiICBCSwitchKey.changeKey undoes itself and leaves a 10-digit key as it is. Also
 * checks that EvenOdd.makeOdd changes the bytes in place so each has odd parity.
 */
package com.brinofen.sxpay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class KeyUtilsTest {

	@Test
	public void switchKeyTwiceGivesTheKeyBack() {
		String key = "0123456789ABCDEF";
		String switched = HiICBCSwitchKey.changeKey(key);
		assertEquals("FBD9EAC873516240", switched);
		assertEquals(key, HiICBCSwitchKey.changeKey(switched));
		assertEquals("0123456789", HiICBCSwitchKey.changeKey("0123456789"));
	}

	@Test
	public void makeOddGivesEveryByteOddParity() {
		byte[] key = ByteUtil.hex2byte("4DC435B3FEDCF4FC00FF");
		EvenOdd.makeOdd(key);
		for (byte b : key) {
			// Masking with 0xff keeps a negative byte's sign extension out of the bit count.
			assertEquals(1, Integer.bitCount(b & 0xff) % 2);
		}
		assertNotEquals("4DC435B3FEDCF4FC00FF", ByteUtil.byte2hex(key));
	}
}

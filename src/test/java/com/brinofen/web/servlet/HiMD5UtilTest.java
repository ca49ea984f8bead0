package com.brinofen.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HiMD5UtilTest {

	@Test
	public void signatureVerifiesOnlyWithItsKey() {
		assertEquals("96e79218965eb72c92a549dd5a330112", HiMD5Util.md5("111111"));
		String md5 = HiMD5Util.sign("op01", "k1");
		assertTrue(HiMD5Util.verify("op01", md5.toUpperCase(), "k1"));
		assertFalse(HiMD5Util.verify("op01", md5, "k2"));
		assertFalse(HiMD5Util.verify("op02", md5, "k1"));
	}
}

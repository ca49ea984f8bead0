package com.brinofen.common.util;

import org.apache.commons.codec.binary.Hex;

/**
 * Stand-in for the platform's HiByteUtil.
 */
public class HiByteUtil {

	public static String byteArrayToHex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}
}

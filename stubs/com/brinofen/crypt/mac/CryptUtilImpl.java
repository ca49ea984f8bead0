package com.brinofen.crypt.mac;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the platform's CryptUtilImpl: hex MD5 of the UTF-8 bytes.
 */
public class CryptUtilImpl {

	public String cryptMd5(String plain) {
		return DigestUtils.md5Hex(plain);
	}
}

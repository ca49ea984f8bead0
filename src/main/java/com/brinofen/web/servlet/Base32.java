/*
 * Decodes Base32 text to bytes with the Commons Codec default alphabet.
 */
package com.brinofen.web.servlet;

public class Base32 {

	public static byte[] decode(String data) {
		return new org.apache.commons.codec.binary.Base32().decode(data);
	}
}

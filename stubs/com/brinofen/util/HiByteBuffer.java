package com.brinofen.util;

import java.util.Arrays;

/**
 * Stand-in for the platform's HiByteBuffer: a message body of bytes.
 */
public class HiByteBuffer {
	private final byte[] bytes;

	public HiByteBuffer(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int length() {
		return bytes.length;
	}

	public byte[] subbyte(int offset, int len) {
		return Arrays.copyOfRange(bytes, offset, offset + len);
	}

	public String substr(int offset, int len) {
		return new String(bytes, offset, len);
	}

	public String toString() {
		return new String(bytes);
	}
}

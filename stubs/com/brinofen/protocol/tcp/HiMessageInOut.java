package com.brinofen.protocol.tcp;

import com.brinofen.message.HiMessage;
import com.brinofen.util.HiByteBuffer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the platform's HiMessageInOut: writes and reads a message body, after a length of
 * preLen bytes (ASCII digits, or big-endian binary for the type "bin"), or as it is when preLen
 * is 0.
 */
public class HiMessageInOut {
	private int preLen;
	private String preLenType;

	public void setPreLen(int preLen) {
		this.preLen = preLen;
	}

	public void setPreLenType(String preLenType) {
		this.preLenType = preLenType;
	}

	public void write(OutputStream out, HiMessage msg) throws IOException {
		byte[] body = ((HiByteBuffer) msg.getBody()).getBytes();
		byte[] frame = new byte[preLen + body.length];
		if ("bin".equals(preLenType)) {
			for (int i = 0; i < preLen; i++)
				frame[preLen - 1 - i] = (byte) (body.length >>> (8 * i));
		} else if (preLen > 0) {
			System.arraycopy(String.format("%0" + preLen + "d", body.length).getBytes(), 0, frame, 0, preLen);
		}
		System.arraycopy(body, 0, frame, preLen, body.length);
		out.write(frame);
		out.flush();
	}

	public void read(InputStream in, HiMessage msg) throws IOException {
		byte[] body;
		if (preLen > 0) {
			DataInputStream data = new DataInputStream(in);
			byte[] len = new byte[preLen];
			data.readFully(len);
			int n = 0;
			if ("bin".equals(preLenType)) {
				for (byte b : len)
					n = (n << 8) | (b & 0xff);
			} else {
				n = Integer.parseInt(new String(len).trim());
			}
			body = new byte[n];
			data.readFully(body);
		} else {
			byte[] buf = new byte[65536];
			int n = in.read(buf);
			if (n < 0)
				throw new EOFException("connection closed by peer");
			body = Arrays.copyOf(buf, n);
		}
		msg.setBody(new HiByteBuffer(body));
	}
}

package com.norrivan.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/*
 * Headers of the Medipix stuff.
 */
public class TPX3Header {
	final private byte[] headerBytes = new byte[8];
	final private ByteBuffer head = ByteBuffer.wrap(headerBytes);
	/**
	 * Initializes a TPX3 packet header, including the first 4 bytes "TPX3"
	 */
	public TPX3Header() {
		head.put("TPX3".getBytes()); // 4 bytes
		head.putInt(0); // zeros for the remaining 4 bytes.
		// After the flip the limit is 8, so write always sends all 8 bytes. The setters change the
		// backing array directly.
		head.flip();
	}
	public void setAux(int a, int b) {
		headerBytes[4] = (byte)a;
		headerBytes[5] = (byte)b;
	}
	public void setLength(int len) {
		// The length is stored little-endian in 16 bits, so values above 65535 lose their high
		// bits.
		headerBytes[6] = (byte)(len & 0xff);
		headerBytes[7] = (byte)((len >> 8) & 0xff);
	}
	public void write(WritableByteChannel chan) throws IOException {
		head.rewind();
		chan.write(head);
	}

}

package com.norrivan.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads a recording: the bytes of each chip's packets, by the chip number in their headers. */
class Records {
	static long[] bytesPerChip(Path file) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
		long[] bytes = new long[4];
		while (bb.hasRemaining()) {
			byte[] tag = new byte[4];
			bb.get(tag);
			if (!"TPX3".equals(new String(tag))) {
				throw new IOException("no record header at " + (bb.position() - 4));
			}
			int chip = bb.get();
			bb.get();
			int len = bb.getShort() & 0xffff;
			bytes[chip] += len;
			bb.position(bb.position() + len);
		}
		return bytes;
	}
}

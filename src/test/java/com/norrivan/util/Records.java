/*
 * Splits a recording into packets per chip. Each record is the four bytes "TPX3", a chip byte, one
 * skipped byte, a little-endian 16-bit length and that many payload bytes. packetsPerChip returns
 * four lists indexed by chip, and bytesPerChip sums their payload sizes.
 */
package com.norrivan.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Reads a recording: each chip's packets, by the chip number in their headers. */
class Records {
	static List<List<ByteBuffer>> packetsPerChip(Path file) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
		List<List<ByteBuffer>> packets = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
				new ArrayList<>());
		while (bb.hasRemaining()) {
			byte[] tag = new byte[4];
			bb.get(tag);
			// A mismatch means the reader has lost record alignment; the reported offset is the
			// start of that record.
			if (!"TPX3".equals(new String(tag))) {
				throw new IOException("no record header at " + (bb.position() - 4));
			}
			// The chip byte is signed, and any value outside 0 to 3 makes packets.get throw.
			int chip = bb.get();
			bb.get();
			// & 0xffff keeps lengths above 32767 positive.
			int len = bb.getShort() & 0xffff;
			// The slice shares the file's bytes, and its order is set again because a new slice
			// starts big-endian.
			packets.get(chip).add(bb.slice(bb.position(), len).order(ByteOrder.LITTLE_ENDIAN));
			bb.position(bb.position() + len);
		}
		return packets;
	}

	static long[] bytesPerChip(Path file) throws IOException {
		long[] bytes = new long[4];
		List<List<ByteBuffer>> packets = packetsPerChip(file);
		for (int chip = 0; chip < 4; chip++) {
			for (ByteBuffer packet : packets.get(chip)) {
				bytes[chip] += packet.remaining();
			}
		}
		return bytes;
	}
}

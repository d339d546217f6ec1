/*
 * Copies the payloads of sequence-numbered blocks straight into a region of a byte array, in
 * arrival order. Each block's 2-byte sequence number is checked against the next one expected: a
 * gap moves the write position forward by 896 bytes per missing block and leaves them unwritten,
 * while a repeated or earlier number drops the block. expecting() stays true until the region's
 * byte count is used up.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawRowAssembler implements RowAssembler {
	private static final Logger logger = LoggerFactory.getLogger(RawRowAssembler.class);

	private final byte[] buff;
	private int byteOffset;
	private int byteCount;
	private int seq = 0;
	private int missing = 0;

	static final int blockSize = 896;

	public RawRowAssembler(byte[] buff, int byteOffset, int byteCount) {
		assert (byteOffset >= 0);
		assert (byteCount >= 0);
		assert (byteOffset + byteCount <= buff.length);
		this.buff = buff;
		this.byteOffset = byteOffset;
		this.byteCount = byteCount;
	}

	@Override
	public void processBlock(ByteBuffer bb) {
		int eseq = bb.getShort();
		int dseq = eseq - seq;

		// For example, expecting block 3 and receiving block 5 skips 2 × 896 = 1792 bytes; if that
		// runs past the end of the region, the block is logged and dropped.
		if (dseq > 0) {
			missing += dseq;
			byteCount -= dseq * blockSize;
			if (byteCount < 0) {
				logger.error("Found block " + eseq + " instead of " + seq);
				return;
			} else {
				byteOffset += dseq * blockSize;
			}
		} else if (dseq < 0) {
			logger.error("Found block " + eseq + " instead of " + seq);
			return;
		}
		// Skips the 4-byte field after the sequence number; everything after it is copied.
		bb.getInt();
		int siz = bb.remaining();
		int toCopy = Math.min(byteCount, siz);
		bb.get(buff, byteOffset, toCopy);
		byteOffset += toCopy;
		byteCount -= toCopy;
		seq = eseq + 1;
	}

	@Override
	public boolean expecting() {
		return byteCount > 0;
	}

	@Override
	public void finish() {
		if (missing > 0) {
			logger.warn("Missing " + missing + " records");
		}
	}
}

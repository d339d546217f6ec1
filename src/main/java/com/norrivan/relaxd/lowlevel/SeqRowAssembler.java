/*
 * Decodes a frame that arrives as up to 128 sequence-numbered blocks into 14-bit pixels in a short
 * array. Block n yields rows 2n and 2n+1, each 256 pixels written from offset + row*256, so a full
 * frame covers 65536 entries. Blocks must arrive in increasing order: gaps are counted and leave
 * their rows unwritten, while repeated or earlier blocks are logged and dropped.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeqRowAssembler implements RowAssembler {
	private static final Logger logger = LoggerFactory.getLogger(SeqRowAssembler.class);

	static final int blockSize = 896;
	static final int byteBits = 8;
	static final int pixelBits = 14;
	static final int nChips = 4;
	static final int rowInStride = 448;
	static final int bitStride = 32;

	
	static final int chipStride = 65536;
	
	private static final long bitmap[] = new long[] { 0x0L, 0x1L, 0x10000L, 0x10001L, 0x100000000L, 0x100000001L,
																				0x100010000L, 0x100010001L, 0x1000000000000L, 0x1000000000001L, 0x1000000010000L,
																				0x1000000010001L, 0x1000100000000L, 0x1000100000001L, 0x1000100010000L,
																				0x1000100010001L };

	/**
	 * Holds the current block's payload, from which decodeRow reads both rows.
	 */
	private final byte[] buff = new byte[blockSize];
	/**
	 * Blocks still awaited out of 128; expecting() is true while this is positive.
	 */
	private int expected;
	private int seq = 0;
	private int missing = 0;
	private final short[] output;
	private final int offset;// address of first output[] element

	public SeqRowAssembler(short[] output, int offset, int length) {
		assert (offset >= 0);
		assert (length >= 0);
		assert (offset + length <= output.length);
		this.output = output;
		this.offset = offset;
		expected = 128;
	}

	@Override
	public void processBlock(ByteBuffer bb) {
		int eseq = bb.getShort();
		int dseq = eseq - seq;

		if (dseq > 0) {
			missing += dseq;
			// Gaps count toward the 128; a skipped block leaves its two rows unwritten. This block
			// takes one of those left, so with none left it lies past the last.
			expected -= dseq;
			if (expected <= 0) {
				logger.error("Found block " + eseq + " instead of " + seq);
				return;
			}
		} else if (dseq < 0) {
			logger.error("Found block " + eseq + " instead of " + seq);
			return;
		}
		// Skips the 4-byte field that follows the sequence number.
		bb.getInt();
		int siz = bb.remaining();
		int toCopy = Math.min(blockSize, siz);
		bb.get(buff, 0, toCopy);
		decodeRow(eseq * 2);
		decodeRow(eseq * 2 + 1);
		expected--;
		seq = eseq + 1;
	}

	@Override
	public boolean expecting() {
		return expected > 0;
	}

	@Override
	public void finish() {
		if (missing > 0) {
			logger.warn("Missing " + missing + " records");
		}
	}

	/**
	 * Each row's 448 bytes form 14 bit planes of 32 bytes, and byte g of plane k lies at
	 * groupStart + g + 32*k. Each of the 32 groups takes one byte per plane, with the first plane
	 * ending in the highest bit, giving four pixels from the high nibbles and four from the low
	 * ones; 32 groups of 8 make 256 pixels. For row 5, groupStart is 448 and output starts at
	 * offset + 1280.
	 */
	void decodeRow(int row) {
		final int groupStart = (row & 1) * rowInStride;
		int outIndex = offset + (row * 256);
		for (int group = 0; group < bitStride; group++) {
			long pat0 = 0;// word0 as a bit pattern
			long pat1 = 0;// word1 as a bit pattern
			int in = group;
			int ix = groupStart + in;
			for (int bits = 0; bits < pixelBits; bits++) {
				final byte b = buff[ix];
				ix += bitStride;
				// Spread the four bits of each nibble into four 16-bit lanes
				pat0 <<= 1;
				int ii = (b >> 4) & 0xf;
				pat0 |= bitmap[ii];
				pat1 <<= 1;
				ii = b & 0xf;
				pat1 |= bitmap[ii];
			}
			
			// The lanes are written highest first, and the 0x3fff mask keeps the 14 bits built up
			// in each lane.
			output[outIndex++] =(short) (pat0 >> 0x30 & 0x3fff); 
			output[outIndex++] =(short) (pat0 >> 0x20 & 0x3fff); 
			output[outIndex++] =(short) (pat0 >> 0x10 & 0x3fff); 
			output[outIndex++] =(short) (pat0 & 0x3fff); 
			output[outIndex++] =(short) (pat1  >> 0x30 & 0x3fff); 
			output[outIndex++] =(short) (pat1 >> 0x20 & 0x3fff); 
			output[outIndex++] =(short) (pat1 >> 0x10 & 0x3fff); 
			output[outIndex++] =(short) (pat1 & 0x3fff); 
		}
	}
}

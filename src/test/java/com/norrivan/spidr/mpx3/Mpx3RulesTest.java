/*
 * Checks MPX3 rules that need no board. The counter lookup tables must turn every raw code into a
 * distinct step count. An info header written for an OMR setting must parse back into counter
 * depth and packing. The pixel configuration must reject out-of-range values, place mask,
 * threshold and test bits per pixel, and transpose a row into bit planes. Each test builds its own
 * objects, so the tests can run in any order.
 */
package com.norrivan.spidr.mpx3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrivan.spidr.SpidrException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class Mpx3RulesTest {

	@Test
	public void lookupTablesInvertTheCounterSequences() {
		for (int bits : new int[]{6, 12}) {
			int[] codes = new int[1 << bits];
			for (int i = 0; i < codes.length; i++) {
				codes[i] = i;
			}
			// The table works in place, so it runs on a copy and codes keeps the identity 0, 1, 2,
			// … for the comparison below.
			int[] steps = codes.clone();
			if (bits == 6) {
				Rx6BitsLut.apply(steps);
			} else {
				Rx12BitsLut.apply(steps);
			}
			// The counter runs 0, 1, 3, 7, ... and every code is one step count.
			assertArrayEquals(new int[]{0, 1, 2, 3}, new int[]{steps[0], steps[1], steps[3], steps[7]});
			// Sorted steps equal to 0 … 2^bits − 1 show that the table is a permutation: no two
			// codes share a step count and none is missing.
			Arrays.sort(steps);
			assertArrayEquals(codes, steps, bits + " bits");
		}
		// The two 12-bit halves of a merged word go through the table separately: the high half 7
		// becomes step 3 and the low half 3 becomes step 2, as the sequence asserted above gives.
		int[] merged = {7 << 12 | 3};
		Rx12BitsLut.apply24(merged);
		assertEquals(3 << 12 | 2, merged[0]);
	}

	@Test
	public void infoHeaderRoundTrip() {
		OMR omr = new OMR(0);
		omr.setCountL(1);
		omr.setMode(1);
		ByteBuffer bb = ByteBuffer.allocate(64);
		new InfoHeader(133164, omr).write(bb);
		bb.flip();
		InfoHeader parsed = new InfoHeader();
		// Parsing is fed eight 64-bit words, one per accept call, read in little-endian order.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 8; i++) {
			parsed.accept(bb.getLong());
		}
		// A depth of 6 bits packs 10 pixels into 60 of the 64 bits of a word, and 0x3f masks one
		// pixel's 6 bits.
		assertEquals(6, parsed.counter_depth);
		assertEquals(10, parsed.pix_per_word);
		assertEquals(0x3f, parsed.pixel_mask);
		assertTrue(parsed.is_counterh);
		// Without a chip id the header is dropped.
		assertTrue(new InfoHeader().eof(0xd000000000000000L));
	}

	@Test
	public void pixelConfigRangesAndTranspose() throws Exception {
		PixelConfig pc = new PixelConfig();
		// 256 stands for every column or every row (see below), so 257 is the first bad
		// coordinate; 32 and 16 overflow the 5-bit and 4-bit threshold fields.
		assertThrows(SpidrException.class, () -> pc.configPixelMpx3rx(-1, 0, 0, 0, false));
		assertThrows(SpidrException.class, () -> pc.configPixelMpx3rx(0, 257, 0, 0, false));
		assertThrows(SpidrException.class, () -> pc.configPixelMpx3rx(0, 0, 32, 0, false));
		assertThrows(SpidrException.class, () -> pc.configPixelMpx3(0, 0, 0, 16, false, false, false, false));

		// The array is indexed [row][column], so this masks all 256 columns of row 3, as the check
		// on [3][10] confirms.
		pc.setPixelMaskMpx3rx(256, 3, true);
		pc.configPixelMpx3rx(9, 256, 0x15, 0x1f, true);
		// Row 3, column 9 keeps the earlier mask bit and gains the thresholds at bits 1 and 6 plus
		// the test bit; row 4 has only the new bits.
		assertEquals(MPX3RX.CFG_MASKBIT | 0x15 << 1 | 0x1f << 6 | MPX3RX.CFG_TESTBIT, pc._pixelConfig[3][9]);
		assertEquals(0x15 << 1 | 0x1f << 6 | MPX3RX.CFG_TESTBIT, pc._pixelConfig[4][9]);
		assertEquals(MPX3RX.CFG_MASKBIT, pc._pixelConfig[3][10]);
		// Column 2 of row 4 was not touched by the column-9 call, so only the MPX3 layout's bits
		// are expected there.
		pc.configPixelMpx3(2, 4, 0xf, 0, true, false, true, false);
		assertEquals(MPX3.CFG_CONFIGTHA_0 | MPX3.CFG_CONFIGTHA_1 | MPX3.CFG_CONFIGTHA_2 | MPX3.CFG_CONFIGTHA_3
				| MPX3.CFG_CONFIGTHA_4 | MPX3.CFG_GAINMODE, pc._pixelConfig[4][2]);

		ByteBuffer bb = ByteBuffer.allocate(384);
		// Bits 11 down to 0 give 12 planes of 32 bytes, one bit per column, and all 384 bytes are
		// left readable.
		pc.transpose2ByteBuffer(3, 11, 0, bb);
		assertEquals(384, bb.remaining());
		// bit 11 (test bit) plane: only column 9, the low bit of byte 1 being column 8
		assertEquals(2, bb.get(1));
		// bit 0 (mask) plane is last: every column of row 3
		assertEquals((byte) 0xff, bb.get(11 * 32 + 5));
	}
}

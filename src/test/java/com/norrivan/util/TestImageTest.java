/*
 * Checks TestImage's per-chip buffers by decoding them with MPX3PixelCollector and comparing them
 * with the pattern read straight from its buffer. This is done for each chip at 1, 6 and 12 bits,
 * and at 24 bits with both counter halves merged into one array.
 */
package com.norrivan.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norrivan.spidr.mpx3.MPX3PixelCollector;

import org.junit.jupiter.api.Test;

public class TestImageTest {
	// Where each chip's row 0, column 0 lies in the pattern, and its row and column strides.
	private static final int[] START = {515, 515, 515, 255, 0, 0, 0, 260};
	private static final int[] STRIDE = {-TestImage.siz, -1, -TestImage.siz, -1, TestImage.siz, 1, TestImage.siz, 1};

	private static int[] pattern(TestImage ti, int dev, int scale) {
		int[] out = new int[65536];
		// For chip 0, row 0 column 0 is pattern cell (515, 515) and row 1 column 0 is (514, 515);
		// chips 2 and 3 walk forward instead.
		int start = TestImage.siz * START[dev * 2] + START[dev * 2 + 1];
		for (int r = 0; r < 256; r++) {
			for (int c = 0; c < 256; c++) {
				// scale multiplies every expected value; it matters only for the merged 24-bit
				// case.
				out[r * 256 + c] = scale * ti.buff[start + r * STRIDE[dev * 2] + c * STRIDE[dev * 2 + 1]];
			}
		}
		return out;
	}

	private static int[] decode(TestImage ti, int dev, int mode, int nBits, int[] out) {
		new MPX3PixelCollector(out, 0, false).accept(ti.bufferFromChip(dev, mode, nBits).asLongBuffer());
		return out;
	}

	@Test
	public void chipBuffersDecodeToThePattern() {
		TestImage ti = new TestImage(1);
		for (int nBits : new int[]{1, 6, 12}) {
			for (int dev = 0; dev < 4; dev++) {
				assertArrayEquals(pattern(ti, dev, 1), decode(ti, dev, 0, nBits, new int[65536]), nBits + " bits, chip " + dev);
			}
		}
		// 8 bits is not one of the supported depths.
		assertThrows(IllegalArgumentException.class, () -> ti.bufferFromChip(0, 0, 8));
	}

	@Test
	public void upperCounterMergesIntoTheSamePixels() {
		TestImage ti = new TestImage(0xfff);
		for (int dev = 0; dev < 4; dev++) {
			int[] out = new int[65536];
			decode(ti, dev, 0, 24, out);
			decode(ti, dev, 1, 24, out);
			// Mode 0 adds the value v and mode 1 adds v << 12 into the same pixels, so the
			// expected value is v · 0x1001.
			assertArrayEquals(pattern(ti, dev, 0x1001), out, "chip " + dev);
		}
	}
}

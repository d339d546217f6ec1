/*
 * Checks Relaxd rules that need no board: how row assemblers place 902-byte blocks into a frame
 * and what a missing or out-of-range block leaves behind, how chip names map to ids and back, how
 * shutter masks and chip select bits are found, and where shift registers put bits and DAC values.
 * Expected values are written out as literals so each rule can be read from the test.
 */
package com.norrivan.relaxd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norrivan.relaxd.lowlevel.ParRowAssembler;
import com.norrivan.relaxd.lowlevel.RowAssembler;
import com.norrivan.relaxd.lowlevel.SeqRowAssembler;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class RelaxdRulesTest {

	/** Feeds blocks 0 to n-1 but the skipped one, every bit set, as the board sends them. */
	private static void feed(RowAssembler ra, int n, int skipped) {
		// Each block is a 2-byte sequence number, a 4-byte zero and 896 bytes of data: 896 × 8 =
		// 7168 bits, which is 512 pixels of 14 bits.
		byte[] ones = new byte[896];
		Arrays.fill(ones, (byte) -1);
		for (int seq = 0; seq < n; seq++) {
			if (seq != skipped) {
				ByteBuffer bb = ByteBuffer.allocate(902);
				// Flipped so processBlock reads from the sequence number.
				bb.putShort((short) seq).putInt(0).put(ones).flip();
				ra.processBlock(bb);
			}
		}
		ra.finish();
	}

	@Test
	public void missingBlockLeavesItsRows() {
		short[] one = new short[65536];
		SeqRowAssembler seq = new SeqRowAssembler(one, 0, 65536);
		feed(seq, 128, 5);
		assertFalse(seq.expecting());
		for (int i = 0; i < one.length; i++) {
			int row = i >> 8;
			// 128 blocks hold one chip's 256 rows, two per block, so missing block 5 leaves rows
			// 10 and 11 at 0 and every other pixel at the 14-bit maximum 0x3fff.
			assertEquals(row == 10 || row == 11 ? 0 : 0x3fff, one[i], "pixel " + i);
		}

		// A first block past the last one is dropped.
		short[] two = new short[2 * 65536];
		seq = new SeqRowAssembler(two, 0, 65536);
		byte[] ones = new byte[902];
		Arrays.fill(ones, (byte) -1);
		// The array is all ones except the sequence number 128, one past the last block 0 to 127
		// of a 65536-pixel frame, so nothing may reach the second chip.
		seq.processBlock(ByteBuffer.wrap(ones).putShort(0, (short) 128));
		assertEquals(0, two[65536]);

		short[] four = new short[4 * 65536];
		ParRowAssembler par = new ParRowAssembler(four, 0, four.length);
		feed(par, 512, 15);
		assertFalse(par.expecting());
		for (int i = 0; i < four.length; i++) {
			int row = (i & 0xffff) >> 8;
			// For four chips, 512 blocks cover 256 rows, two blocks per row, so missing block 15
			// leaves row 15 / 2 = 7 at 0 on every chip.
			assertEquals(row == 7 ? 0 : 0x3fff, four[i], "pixel " + i);
		}
	}

	@Test
	public void chipNamesAndIds() {
		RelaxdController c = new RelaxdController();
		// Ids 0 and 0x0100_0000 both give the placeholder name.
		assertEquals("Yxx-Wxxxx-TTT", c.chipName(0));
		assertEquals("Yxx-Wxxxx-TTT", c.chipName(0x0100_0000));
		for (String name : new String[]{"D11-W0100-TPX", "A03-W2047-MXR", "L00-W0001-TPX"}) {
			assertEquals(name, c.chipName(c.name2Id(name)));
		}
		// The lowest id bit is 1 for a TPX name and 0 for an MXR name.
		assertEquals(1, c.name2Id("D11-W0100-TPX") & 1);
		assertEquals(0, c.name2Id("D11-W0100-MXR") & 1);
	}

	@Test
	public void shutterModesByMask() {
		for (ShutterMode m : ShutterMode.values()) {
			assertSame(m, ShutterMode.byMask(m.mask));
		}
		// Mask 3 matches no shutter mode.
		assertNull(ShutterMode.byMask(3));
		assertEquals(0x4000, RelaxdController.setChipSelMask(0x7000 | 0x8001, 2) & 0x7000);
		// The other bits 0x8001 are kept; chip 2 puts 0x4000 in the 0x7000 field and -1 puts
		// 0x1000 there, giving 0x9001.
		assertEquals(0x9001, RelaxdController.setChipSelMask(0x7000 | 0x8001, -1));
	}

	@Test
	public void shiftRegisterBitPlacement() {
		Fsr f = new Fsr(64);
		f.setBits(3, 4, 0b1011);
		f.setBits(60, 40, -1);
		// 0b1011 sits at bits 3 to 6. Of the 40 bits asked for at 60, only the 32 bits of the int
		// -1 are placed: bits 60 to 63 in word 0 and 28 in word 1.
		assertEquals(0b1011L << 3 | 0xfL << 60, f.toLongArray()[0]);
		assertEquals((1L << 28) - 1, f.toLongArray()[1]);

		short[] dacs = new short[15];
		dacs[3] = 0xab;
		dacs[6] = 0x3ff;
		dacs[7] = 0x3;
		FsrTpx tpx = new FsrTpx(dacs, (byte) 1, (byte) 0, 0);
		// DAC 3 (0xab) is split: low nibble at bit 46, high nibble at 56; DAC 6 lands at bit 36 of
		// word 1 and DAC 7 at 46; the flag byte puts one bit at 43.
		assertEquals(0xbL << 46 | 0xaL << 56 | 1L << 43, tpx.toLongArray()[0]);
		assertEquals(0x3ffL << 36 | 0x3L << 46, tpx.toLongArray()[1]);
		FsrMxr mxr = new FsrMxr(dacs, (byte) 0, (byte) 1, 0);
		// MXR places the same DACs one bit lower than TPX, while its set flag byte, the second
		// this time, still puts the bit at 43.
		assertEquals(0xbL << 45 | 0xaL << 55 | 1L << 43, mxr.toLongArray()[0]);
		assertEquals(0x3ffL << 35 | 0x3L << 45, mxr.toLongArray()[1]);
	}
}

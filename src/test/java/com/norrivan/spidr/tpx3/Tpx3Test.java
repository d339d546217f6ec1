/*
 * Checks the Timepix3 side without a board. The tests cover address decoding and how each
 * collector folds a data-driven word into its per-pixel array, by summing, clamping or packing two
 * values. They also cover how FrameAssembler cuts a packet stream into frames on end-of-frame
 * words or by time slice, and the CTPR column bits. pixel builds words field by field, and queue
 * feeds them to an assembler through pooled packets. The FileViewer test closes every window it
 * opened.
 */
package com.norrivan.spidr.tpx3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norrivan.pool.DengObjectPool;
import com.norrivan.pool.ObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.spidr.TPX3;

import java.awt.Frame;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class Tpx3Test {

	/** A data-driven pixel word: address, ToA (or iToT), ToT (or event count), FToA and time. */
	static long pixel(int addr, int toa, int tot, int ftoa, int time) {
		// Top nibble 0xB marks the word as data driven; the fields are address 16 bits at 44, ToA
		// 14 bits at 30, ToT 10 bits at 20, FToA 4 bits at 16 and time in the low 16 bits, and
		// arguments are not masked, so oversized values spill into the next field.
		return 0xBL << 60 | (long) addr << 44 | (long) toa << 30 | (long) tot << 20 | (long) ftoa << 16 | time;
	}

	/** Double column 3 (x 6), super pixel 5 (y 20), pixel 5 (x+1, y+1): x 7, y 21. */
	static final int ADDR = 3 << 9 | 5 << 3 | 5;
	/**
	 * Pixel index is y * 256 + x.
	 */
	static final int INDEX = 21 * 256 + 7;

	@Test
	public void addressAndCollectors() {
		// Address bits are double column (15–9), super pixel (8–3) and pixel (2–0); for 0xffff
		// that is 127, 63 and 7, so x = 2·127 + 7/4 = 255 and y = 4·63 + 7%4 = 255.
		assertEquals(INDEX, TPX3.decodeAddress(ADDR));
		assertEquals(255 * 256 + 255, TPX3.decodeAddress(0xffff));

		short[] s = new short[2 * 65536];
		// Event counts are added, not stored: 9 + 4 = 13, and the offset 65536 places them in the
		// second half of the array.
		new EventCountCollector(s, 65536).add(pixel(ADDR, 0, 9, 0, 0));
		new EventCountCollector(s, 65536).add(pixel(ADDR, 0, 4, 0, 0));
		assertEquals(13, s[65536 + INDEX]);

		// Each word adds one hit and the count stops at Short.MAX_VALUE: MAX − 1 becomes MAX, and
		// the second hit leaves it there.
		s[INDEX] = Short.MAX_VALUE - 1;
		HitCounter hc = new HitCounter(s, 0);
		hc.add(pixel(ADDR, 0, 0, 0, 0));
		hc.add(pixel(ADDR, 0, 0, 0, 0));
		assertEquals(Short.MAX_VALUE, s[INDEX]);

		s[INDEX] = Short.MAX_VALUE - 10;
		// 100 added to MAX − 10 clamps at Short.MAX_VALUE instead of wrapping negative.
		new TOTCollector(s, 0).add(pixel(ADDR, 0, 100, 0, 0));
		assertEquals(Short.MAX_VALUE, s[INDEX]);

		// Only the low 6 bits of the ToA field are kept: 0x7f becomes 0x3f.
		new ConfigCollector(s, 0).add(pixel(ADDR, 0x7f, 0, 0, 0));
		assertEquals(0x3f, s[INDEX]);

		new TOACollector(s, 0, 10).add(pixel(ADDR, 5, 0, 0, 0));
		assertEquals(0x3fff - 4, s[INDEX]);

		int[] i = new int[65536];
		// The upper 16 bits hold the latest ToA (200 replaces 100) and the lower 16 bits the
		// summed ToT (7 + 8 = 15).
		TOA_TOTCollector tt = new TOA_TOTCollector(i, 0);
		tt.add(pixel(ADDR, 100, 7, 0, 0));
		tt.add(pixel(ADDR, 200, 8, 0, 0));
		assertEquals(200 << 16 | 15, i[INDEX]);

		i[INDEX] = 0;
		// The ToA field is read as iToT and summed into the upper half (30 + 12 = 42), and the ToT
		// field is read as an event count and summed into the lower half (2 + 1 = 3).
		EventCount_iTOTCollector ei = new EventCount_iTOTCollector(i, 0);
		ei.add(pixel(ADDR, 30, 2, 0, 0));
		ei.add(pixel(ADDR, 12, 1, 0, 0));
		assertEquals(42 << 16 | 3, i[INDEX]);
	}

	/** Records the words that reach it. */
	static class Words implements PixelCollector {
		final List<Long> got = new ArrayList<>();

		public void add(long pixdata) {
			got.add(pixdata);
		}

		public void clear() {
			got.clear();
		}
	}

	/**
	 * Takes a container from the pool the assembler uses, writes the words one after another in
	 * little-endian order, and hands them over as one packet.
	 */
	static void queue(FrameAssembler fa, ObjectPool<PacketContainer> pool, long... words) {
		PacketContainer pc = pool.take();
		pc.getValue().order(ByteOrder.LITTLE_ENDIAN);
		for (long w : words) {
			pc.getValue().putLong(w);
		}
		fa.accept(pc);
	}

	@Test
	public void frameEndsOnEndOfFrameAndIgnoresOtherHeaders() {
		ObjectPool<PacketContainer> pool = new DengObjectPool<>(() -> new PacketContainer(9000), 8);
		FrameAssembler fa = new FrameAssembler(pool);
		// In the first frame, p1 and the 0x90 word pass through, while the 0x4f, 0x6f, 0x72 and
		// 0x71af headers are dropped and 0x71a0 closes the frame.
		long p1 = pixel(ADDR, 1, 1, 0, 1), p2 = pixel(ADDR, 2, 2, 0, 2), cfg = 0x90L << 56 | 5;
		long ignored = 0x4fL << 56, tdc = 0x6fL << 56, ctrl = 0x72L << 56, ack = 0x71afL << 48;
		long eof = 0x71a0L << 48;
		queue(fa, pool, ignored, p1, tdc, cfg, ctrl, ack, eof, p2);
		// 0x71b0 also ends a frame.
		queue(fa, pool, p2, 0x71b0L << 48);
		Words w = new Words();
		fa.readMatrix(w, false, System.currentTimeMillis() + 1000);
		// The list is never cleared here, so readMatrix must clear the collector first for each
		// assertion to see only one frame.
		assertEquals(List.of(p1, cfg), w.got);
		fa.readMatrix(w, false, System.currentTimeMillis() + 1000);
		assertEquals(List.of(p2), w.got);
		// With nothing left queued, readMatrix returns at the deadline and the frame is empty.
		fa.readMatrix(w, false, System.currentTimeMillis() + 50);
		assertEquals(List.of(), w.got);
	}

	@Test
	public void slicesDeferLaterPixelsToTheNextFrame() {
		ObjectPool<PacketContainer> pool = new DengObjectPool<>(() -> new PacketContainer(9000), 8);
		FrameAssembler fa = new FrameAssembler(pool);
		// With a slice of 10 time ticks, times 105 and 100 fall in one frame, while 120 lies
		// beyond the slice and is held back, then delivered on the next read with nothing new
		// queued.
		fa.setSliceLength(10);
		long a = pixel(ADDR, 0, 0, 0, 100), b = pixel(ADDR, 0, 0, 0, 105), c = pixel(ADDR, 0, 0, 0, 120);
		queue(fa, pool, b, c, a);
		Words w = new Words();
		fa.readMatrix(w, false, System.currentTimeMillis() + 1000);
		assertEquals(List.of(b, a), w.got);
		fa.readMatrix(w, false, System.currentTimeMillis() + 50);
		assertEquals(List.of(c), w.got);
	}

	@Test
	public void ctprMapsColumnsToBits() {
		// Bit n of word n / 64 stands for column n: column 0 is bit 0 of word 0, column 192 is bit
		// 0 of word 3, and column 65 is set then cleared, leaving word 1 zero.
		Ctpr ctpr = new Ctpr();
		ctpr.setCtprBit(0, 1);
		ctpr.setCtprBit(192, 1);
		ctpr.setCtprBit(65, 1);
		ctpr.setCtprBit(65, 0);
		assertArrayEquals(new long[]{1, 0, 0, 1}, ctpr.toLongArray());
	}

	@Test
	public void fileViewerPlacesDataDrivenWords() {
		FileViewer fv = new FileViewer();
		try {
			// Address 10 << 9 | 7 << 3 | 5 decodes to x = 21, y = 29; the field at bit 16 shows
			// divided by 4 (0x1fc gives 0x7f, and on the 0xA word below 0x40 gives 0x10 at x 0, y
			// 1).
			fv.putPixel(0xBL << 60 | 10L << 53 | 7L << 47 | 5L << 44 | 0x1fcL << 16);
			fv.putPixel(0xAL << 60 | 1L << 44 | 0x40L << 16);
			byte[] shown = fv.buffer;
			assertEquals(0x7f, shown[256 * 29 + 21]);
			assertEquals(0x10, shown[256 * 1 + 0]);
			// A word with top nibble 7 blanks the buffer and leaves the window showing.
			fv.putPixel(0x7L << 60);
			assertEquals(0, fv.buffer[256 * 29 + 21]);
			assertEquals(true, fv.ifr.isVisible());
		} finally {
			// Disposes every frame so the viewer's window does not outlive the test.
			for (Frame f : Frame.getFrames()) {
				f.dispose();
			}
		}
	}
}

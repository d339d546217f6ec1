/*
 * Runs a full SpidrInterface acquisition against the emulator and checks that each of three frames
 * equals the emulator's test image. The expected image is built with the same MPX3PixelCollector
 * the read uses, one chip at offset chip × 65536, so only the data path between them is under
 * test.
 */
package com.norrivan.spidr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.norrivan.PixelMode;
import com.norrivan.spidr.mpx3.MPX3PixelCollector;
import com.norrivan.spidr.tpx3.Tpx3PixelMode;
import com.norrivan.util.TestImage;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SpidrInterfaceTest {

	@BeforeAll
	static void emulator() throws Exception {
		EmulatorRunning.start();
	}

	/** Acquisition parameters as a host hands them in. */
	static AcqParams pars(double time, int count) {
		return new AcqParams() {
			public boolean isPolarityPositive() { return true; }
			// Shutter mode 1 with frequency 50, so frames come 20 ms apart (1 / 50 s).
			public int getShutterMode() { return 1; }
			public int getAcqCount() { return count; }
			public double getTime() { return time; }
			public int getFreq() { return 50; }
			public PixelMode getPixelMode() { return Tpx3PixelMode.TOA_TOT; }
		};
	}

	@Test
	public void acquisitionThroughShutterRegistersStreamsEachFrame() throws Exception {
		// The Emulator sends the 12-bit test pattern of amplitude 2000.
		int[] expected = new int[4 * 65536];
		for (int dev = 0; dev < 4; dev++) {
			// Each chip's expected pixels start at chip × 65536, which is where readMatrix is
			// expected to place that chip's frame.
			new MPX3PixelCollector(expected, dev * 65536, false)
					.accept(new TestImage(2000).bufferFromChip(dev, 0, 12).asLongBuffer());
		}
		SpidrInterface si = new SpidrInterface(0);
		si.init();
		si.setAcqPars(pars(0.01, 3));
		si.startAcquisition();
		// Frames come 20 ms apart; all are queued before reading.
		Thread.sleep(300);
		for (int f = 0; f < 3; f++) {
			// A fresh array per frame, so one frame's pixels cannot stand in for the next.
			int[] got = new int[4 * 65536];
			si.readMatrix(0, off -> new MPX3PixelCollector(got, off, false));
			assertArrayEquals(expected, got, "frame " + f);
		}
		si.stopAcquisition();
		si.disconnectHw();
	}
}

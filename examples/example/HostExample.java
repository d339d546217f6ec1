/*
 * The host's part, in short: what an acquisition program does with SpidrInterface and
 * RelaxdInterface. Not part of the library. Run it with the SPIDR Emulator and the Relaxd board
 * stand-in running, as the README says.
 */
package example;

import com.norrivan.InfoItem;
import com.norrivan.PixelMode;
import com.norrivan.medipix.DevInfo;
import com.norrivan.relaxd.RelaxdInterface;
import com.norrivan.spidr.AcqParams;
import com.norrivan.spidr.HW_ITEM;
import com.norrivan.spidr.HwInfo;
import com.norrivan.spidr.SpidrInterface;
import com.norrivan.spidr.mpx3.MPX3PixelCollector;
import com.norrivan.spidr.tpx3.Tpx3PixelMode;

import java.io.File;
import java.util.Arrays;

/**
 * Runs two host sessions one after the other in a single JVM, first against the SPIDR board and
 * then against the first Relaxd board found, each going from init through a short acquisition to
 * disconnectHw.
 */
public class HostExample {

	/** The host's acquisition parameters. */
	static class Pars implements AcqParams {
		/**
		 * The four values are fixed at construction and handed back unchanged by the getters,
		 * while polarity is always positive and the pixel mode always TOA_TOT, whatever the
		 * arguments.
		 */
		final double time;
		final int count;
		final int freq;
		final int shutterMode;

		Pars(double time, int count, int freq, int shutterMode) {
			this.time = time;
			this.count = count;
			this.freq = freq;
			this.shutterMode = shutterMode;
		}

		public boolean isPolarityPositive() { return true; }
		public int getShutterMode() { return shutterMode; }
		public int getAcqCount() { return count; }
		public double getTime() { return time; }
		public int getFreq() { return freq; }
		public PixelMode getPixelMode() { return Tpx3PixelMode.TOA_TOT; }
	}

	/**
	 * int[] and float[] values print element by element; any other value goes through
	 * String.valueOf, so null prints as "null".
	 */
	static String show(Object v) {
		if (v instanceof int[]) return Arrays.toString((int[]) v);
		if (v instanceof float[]) return Arrays.toString((float[]) v);
		return String.valueOf(v);
	}

	static void print(String what, DevInfo d) {
		System.out.println(what + ": " + d.ifaceName + " board " + d.chipboardID + ", " + d.numberOfChips
				+ " chips, " + d.pixCount + " pixels, row " + d.rowLen + ", clocks " + d.clockReadout + "/"
				+ d.clockTimepix + " MHz, type " + d.mpxType);
	}

	/**
	 * Has the shape HwInfo.forEach expects, so it can be passed as a method reference, one call
	 * per item and value.
	 */
	static void print(InfoItem item, Object value) {
		System.out.println("  " + item.getName() + " = " + show(value));
	}

	public static void main(String[] args) throws Exception {
		spidr();
		relaxd();
	}

	static void spidr() throws Exception {
		SpidrInterface spidr = new SpidrInterface(0);
		spidr.init();
		print("SPIDR", spidr.getDevInfo());
		HwInfo hw = spidr.getHwInfo();
		hw.forEach(HostExample::print);
		// The value read back is what the board kept, which need not be the 500 asked for; the
		// board rules test expects 320 from the emulator.
		hw.set(HW_ITEM.READOUTSPEED.ordinal(), 500);
		System.out.println("Readout speed set to 500, reads back " + spidr.getHwInfo().get(HW_ITEM.READOUTSPEED));

		int chips = spidr.getDevInfo().numberOfChips;
		int[] dacs = new int[18];
		Arrays.fill(dacs, 100);
		// One byte per pixel of a 256 by 256 chip; every chip gets the same 18 DACs and the same
		// configuration.
		byte[] config = new byte[256 * 256];
		Arrays.fill(config, (byte) 1);
		for (int chip = 0; chip < chips; chip++) {
			spidr.setDACs(chip, dacs);
			spidr.setPixelConfig(chip, config);
		}

		int frames = 3;
		// Three frames at frequency 50, which gives the 20 ms spacing the wait below counts on (1
		// / 50 s).
		spidr.setAcqPars(new Pars(0.01, frames, 50, 1));
		File dump = File.createTempFile("spidr", ".tpx3");
		// Recording starts before the acquisition and stops after the last frame is read, so the
		// dump spans the whole run.
		spidr.startRecording(dump);
		spidr.startAcquisition();
		// Three frames 20 ms apart: let them all arrive, then read each.
		Thread.sleep(200);
		// One int per pixel for all chips together, 65536 per chip; it is cleared before each read
		// so the printed sum belongs to that frame alone.
		int[] pixels = new int[chips * 65536];
		for (int f = 0; f < frames; f++) {
			Arrays.fill(pixels, 0);
			// readMatrix hands the factory an offset into pixels, and each collector it builds
			// writes the frame's values from there.
			spidr.readMatrix(0, offset -> new MPX3PixelCollector(pixels, offset, false));
			// The sum runs over longs, so a total above Integer.MAX_VALUE does not wrap.
			System.out.println("Frame " + f + ": first pixels " + Arrays.toString(Arrays.copyOf(pixels, 8))
					+ ", sum " + Arrays.stream(pixels).asLongStream().sum());
		}
		spidr.stopRecording();
		spidr.stopAcquisition();
		System.out.println("Recorded " + dump.length() + " bytes to " + dump);
		System.out.println("Timers " + Arrays.toString(spidr.getTimers()));
		spidr.reset();
		spidr.disconnectHw();
	}

	static void relaxd() throws Exception {
		// With no board found the array is empty and ids[0] throws.
		int[] ids = RelaxdInterface.getHwIDs();
		System.out.println("Relaxd boards " + Arrays.toString(ids));
		RelaxdInterface rxd = new RelaxdInterface(ids[0]);
		rxd.init();
		print("Relaxd", rxd.getDevInfo());
		rxd.getHwInfo().forEach(HostExample::print);

		int chips = rxd.getDevInfo().numberOfChips;
		// Relaxd takes 14 short DACs per chip, laid out chip after chip, where SPIDR took 18 ints
		// per chip.
		short[] dacs = new short[chips * 14];
		Arrays.fill(dacs, (short) 100);
		rxd.setDACs(dacs);
		short[] pattern = new short[chips * 65536];
		for (int i = 0; i < pattern.length; i++) {
			// The shift binds tighter than ^, so this is i ^ (i >> 8) cut to 14 bits; for example
			// i = 0x0102 gives 0x0102 ^ 0x01 = 0x0103, and i = 65541 (chip 1, pixel 5) gives
			// 0x10105 & 0x3fff = 0x105.
			pattern[i] = (short) ((i ^ i >> 8) & 0x3fff);
		}
		// -1 selects every chip, and what comes back is the set of chips written; the interface
		// test expects all four the first time and none when the same configuration is sent again.
		System.out.println("Pixel configuration written to chips " + rxd.setPixelsCfg(pattern, -1));
		rxd.setAcqPars(new Pars(0.01, 1, 10, 1));
		rxd.startAcquisition();
		short[] frame = new short[chips * 65536];
		rxd.readMatrix(frame, 0);
		System.out.println("Pattern came back: " + Arrays.equals(pattern, frame)
				+ ", first pixels " + Arrays.toString(Arrays.copyOf(frame, 8)));
		rxd.stopMeasurement();
		rxd.disconnectHw();
	}
}

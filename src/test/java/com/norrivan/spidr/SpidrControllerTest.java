package com.norrivan.spidr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrivan.medipix.DAC;
import com.norrivan.spidr.mpx3.MPX3RX_DAC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import relaxd.RelaxdBoard;

public class SpidrControllerTest {

	@BeforeAll
	static void emulator() throws Exception {
		EmulatorRunning.start();
	}

	@Test
	public void commandsAgainstTheEmulator() throws Exception {
		SpidrController sc = SpidrController.forNet(0);
		sc.setDac(1, MPX3RX_DAC.TP_REF_B, 77);
		// getDac takes the DAC's code while setDac takes the enum value.
		assertEquals(77, sc.getDac(1, MPX3RX_DAC.TP_REF_B.code()));
		sc.setDac(1, MPX3RX_DAC.THRESH_3, 12);
		assertEquals(12, sc.getDac(1, MPX3RX_DAC.THRESH_3.code()));
		sc.reinitDevices();

		// The emulator reports four chip temperatures and three VDD readings.
		assertEquals(4, sc.getChipTemps().length);
		assertEquals(3, sc.getVddNow().length);

		sc.setSpidrReg(0x2a4, 0x12345);
		assertEquals(0x12345, sc.getSpidrReg(0x2a4));

		long t1 = sc.getTimer(0);
		Thread.sleep(5);
		// The timer is expected to grow over a 5 ms sleep.
		assertTrue(sc.getTimer(0) > t1);

		byte[] conf = new byte[256 * 256];
		// Fixed seed, so every run sends the same 6-bit values.
		Random r = new Random(1);
		for (int i = 0; i < conf.length; i++) {
			conf[i] = (byte) r.nextInt(64);
		}
		sc.setPixelConfig(2, conf);
		assertArrayEquals(conf, sc.getPixelConfig(2));
	}

	/** The packets that reach chip 0's port until none comes for 300 ms. */
	private static int packets(DatagramSocket chip0) throws IOException {
		byte[] b = new byte[9000];
		int n = 0;
		try {
			for (;; n++) {
				chip0.receive(new DatagramPacket(b, b.length));
			}
		} catch (SocketTimeoutException e) {
			return n;
		}
	}

	@Test
	public void aQuickRestartOfTheTriggerRunsOneSender() throws Exception {
		SpidrController sc = SpidrController.forNet(0);
		try (DatagramSocket chip0 = new DatagramSocket(8192, InetAddress.getLoopbackAddress())) {
			chip0.setSoTimeout(300);
			sc.stopAutoTrigger();
			// Drains packets left from earlier tests before the reference run.
			packets(chip0);
			sc.setShutterTriggerConfig(4, 1000, 50, 10, 0);
			sc.startAutoTrigger();
			int tenFrames = packets(chip0);
			sc.startAutoTrigger();
			sc.stopAutoTrigger();
			sc.startAutoTrigger();
			// The stopped run sends its first frame only, then the new one sends ten.
			int restarted = packets(chip0);
			// tenFrames / 10 is one frame's packets, the first frame the stopped run still sends;
			// with 400 packets for ten frames, up to 440 may arrive.
			assertTrue(restarted <= tenFrames + tenFrames / 10, restarted + " packets after " + tenFrames);
		}
	}

	@Test
	public void biasVoltageThroughRelaxdBoard() throws Exception {
		RelaxdBoard board = new RelaxdBoard(1);
		board.start();
		System.setProperty("rxdLocal", "");
		// rxdBias is cleared in finally.
		System.setProperty("rxdBias", "");
		try {
			SpidrController sc = SpidrController.forNet(0);
			sc.setBiasVoltage(75);
			// A request of 75 is expected to set the bias DAC to 4095 × 50 / 100 = 2047 in integer
			// arithmetic.
			assertEquals(4095 * 50 / 100, board.dacs[DAC.BIAS_ADJUST_I.ordinal()]);
		} finally {
			System.clearProperty("rxdBias");
			board.close();
		}
	}
}

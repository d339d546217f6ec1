package com.norrivan.spidr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrivan.medipix.DAC;
import com.norrivan.spidr.mpx3.MPX3RX_DAC;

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
		assertEquals(77, sc.getDac(1, MPX3RX_DAC.TP_REF_B.code()));
		sc.setDac(1, MPX3RX_DAC.THRESH_3, 12);
		assertEquals(12, sc.getDac(1, MPX3RX_DAC.THRESH_3.code()));
		sc.reinitDevices();

		assertEquals(4, sc.getChipTemps().length);
		assertEquals(3, sc.getVddNow().length);

		sc.setSpidrReg(0x2a4, 0x12345);
		assertEquals(0x12345, sc.getSpidrReg(0x2a4));

		long t1 = sc.getTimer(0);
		Thread.sleep(5);
		assertTrue(sc.getTimer(0) > t1);

		byte[] conf = new byte[256 * 256];
		Random r = new Random(1);
		for (int i = 0; i < conf.length; i++) {
			conf[i] = (byte) r.nextInt(64);
		}
		sc.setPixelConfig(2, conf);
		assertArrayEquals(conf, sc.getPixelConfig(2));
	}

	@Test
	public void biasVoltageThroughRelaxdBoard() throws Exception {
		RelaxdBoard board = new RelaxdBoard(1);
		board.start();
		System.setProperty("rxdLocal", "");
		System.setProperty("rxdBias", "");
		try {
			SpidrController sc = SpidrController.forNet(0);
			sc.setBiasVoltage(75);
			assertEquals(4095 * 50 / 100, board.dacs[DAC.BIAS_ADJUST_I.ordinal()]);
		} finally {
			System.clearProperty("rxdBias");
			board.close();
		}
	}
}

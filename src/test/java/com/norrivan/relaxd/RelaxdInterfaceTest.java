package com.norrivan.relaxd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrivan.AcqParams;
import com.norrivan.medipix.DAC;
import com.norrivan.medipix.HW_ITEM;
import com.norrivan.medipix.HwInfo;
import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.relaxd.lowlevel.RxdException;
import com.norrivan.relaxd.lowlevel.RxdSocket;
import com.norrivan.relaxd.lowlevel.UdpReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.BitSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import relaxd.RelaxdBoard;

/** Relaxd jobs through RelaxdInterface against the board stand-in on the loopback. */
public class RelaxdInterfaceTest {
	private RelaxdBoard board;
	private RelaxdInterface rxd;

	@BeforeAll
	static void local() {
		// Set once before any test, so every RelaxdInterface made in this class is built with it
		// in place.
		System.setProperty("rxdLocal", "");
	}

	private void open(int chips) throws Exception {
		board = new RelaxdBoard(chips);
		board.start();
		rxd = new RelaxdInterface(0);
		rxd.init();
	}

	/**
	 * rxd is null when a test failed before creating it; the board is closed in every case so the
	 * next test can bind the same port.
	 */
	@AfterEach
	void close() throws Exception {
		if (rxd != null) {
			rxd.disconnectHw();
		}
		board.close();
	}

	/**
	 * The Relaxd AcqParams has no pixel mode; every acquisition here uses 0.003 for the time and
	 * 100 for the frequency.
	 */
	static AcqParams pars(int shutterMode, int count) {
		return new AcqParams() {
			public boolean isPolarityPositive() { return true; }
			public int getShutterMode() { return shutterMode; }
			public int getAcqCount() { return count; }
			public double getTime() { return 0.003; }
			public int getFreq() { return 100; }
		};
	}

	/** A 14-bit pattern that differs in every chip, row and column. */
	static short[] pattern(int chips) {
		short[] cfg = new short[chips * 65536];
		for (int i = 0; i < cfg.length; i++) {
			// Chip number i >> 16 adds 1001 per chip: pixel 1 of chip 0 gets 7, pixel 0 of chip 1
			// gets (458752 + 1001) & 0x3fff = 1001.
			cfg[i] = (short) ((i * 7 + (i >> 16) * 1001) & 0x3fff);
		}
		return cfg;
	}

	@Test
	public void findsBoardAndReadsItsInfo() throws Exception {
		board = new RelaxdBoard(4);
		board.start();
		assertArrayEquals(new int[]{0}, RelaxdInterface.getHwIDs());
		rxd = new RelaxdInterface(0);
		rxd.init();
		assertEquals(4, rxd.getDevInfo().numberOfChips);
		assertEquals(3, rxd.getDevInfo().mpxType);
		HwInfo hw = rxd.getHwInfo();
		assertEquals(0x305, hw.get(HW_ITEM.FWVERSION));
		assertEquals("127.0.0.1", hw.get(HW_ITEM.IPADDR));
		assertEquals(RelaxdBoard.PORT, hw.get(HW_ITEM.PORTNR));
		assertEquals(36, hw.get(HW_ITEM.BOARDTEMP));
		assertEquals(35, hw.get(HW_ITEM.DETECTORTEMP));
		// The raw byte 107 of 255 is scaled to 3.3 V, about 1.385 V, compared to within 1e-6.
		assertEquals(107 / 255f * 3.3f, (float) hw.get(HW_ITEM.VDD), 1e-6);
		assertEquals(104 / 255f * 3.3f, (float) hw.get(HW_ITEM.ANALOGCURR), 1e-6);
		assertEquals("D11-W0100-TPX D10-W0100-TPX D09-W0100-TPX D08-W0100-TPX", hw.get(HW_ITEM.CHIPNAMES));
		assertEquals(0, hw.get(HW_ITEM.CONF_TPX_CLOCK));
		assertEquals(false, hw.get(HW_ITEM.CONF_RO_CLOCK_125MHZ));
		assertEquals(0, hw.get(HW_ITEM.SET_TRIG_TYPE));
	}

	@Test
	public void setHwInfoWritesTheWritableItems() throws Exception {
		open(4);
		assertTrue(rxd.setHwInfo(HW_ITEM.TESTPULSELO.ordinal(), 0.5f));
		assertTrue(rxd.setHwInfo(HW_ITEM.TESTPULSEHI.ordinal(), 2.0f));
		assertTrue(rxd.setHwInfo(HW_ITEM.TESTPULSEFREQ.ordinal(), 30));
		assertTrue(rxd.setHwInfo(HW_ITEM.BIAS_VOLTAGE_ADJUST.ordinal(), 150));
		assertTrue(rxd.setHwInfo(HW_ITEM.VDD_ADJUST.ordinal(), 40));
		assertTrue(rxd.setHwInfo(HW_ITEM.CONF_TPX_CLOCK.ordinal(), 2));
		assertTrue(rxd.setHwInfo(HW_ITEM.CONF_RO_CLOCK_125MHZ.ordinal(), true));
		assertTrue(rxd.setHwInfo(HW_ITEM.SET_TRIG_TYPE.ordinal(), 1));
		// Both test pulse counts match a 2 V span on 4095: 0.5 / 2 × 4095 = 1023.75, kept as 1023,
		// and 1.2 / 2 × 4095 = 2457.
		assertEquals(1023, board.dacs[DAC.TESTPULSE_A_I.ordinal()]);
		assertEquals(2457, board.dacs[DAC.TESTPULSE_B_I.ordinal()]); // clamped to 1.2 V
		assertEquals(4095, board.dacs[DAC.BIAS_ADJUST_I.ordinal()]);
		assertEquals(2457, board.dacs[DAC.VDD_ADJUST_I.ordinal()]);
		HwInfo hw = rxd.getHwInfo();
		// The asked-for 30 reads back as 20, and a bias of 150 is held at 100 with the DAC at its
		// full 4095.
		assertEquals(20, hw.get(HW_ITEM.TESTPULSEFREQ));
		assertEquals(100, hw.get(HW_ITEM.BIAS_VOLTAGE_ADJUST));
		// hw was taken before this second init and is read after it, so the clock and trigger
		// settings stay in that object, and clock setting 2 gives a 10 MHz Timepix clock.
		rxd.init();
		assertEquals(2, hw.get(HW_ITEM.CONF_TPX_CLOCK));
		assertEquals(10., rxd.getDevInfo().clockTimepix);
		assertEquals(true, hw.get(HW_ITEM.CONF_RO_CLOCK_125MHZ));
		assertEquals(1, hw.get(HW_ITEM.SET_TRIG_TYPE));

		// A float item given an int and a read-only item are both refused with false rather than
		// an exception.
		assertFalse(rxd.setHwInfo(HW_ITEM.TESTPULSELO.ordinal(), 1));
		assertFalse(rxd.setHwInfo(HW_ITEM.FWVERSION.ordinal(), 1));
	}

	@Test
	public void pixelConfigComesBackFromAllFourChips() throws Exception {
		open(4);
		short[] dacs = new short[4 * 14];
		Arrays.fill(dacs, (short) 100);
		rxd.setDACs(dacs);
		short[] cfg = pattern(4);
		// All four chips written, bits 0 to 3 (15); a read straight after gives the configuration
		// back without an acquisition.
		assertEquals(BitSet.valueOf(new long[]{15}), rxd.setPixelsCfg(cfg, -1));
		short[] got = new short[4 * 65536];
		rxd.readMatrix(got, 0);
		assertArrayEquals(cfg, got);
		assertTrue(rxd.setPixelsCfg(cfg, -1).isEmpty());
		// The frame after the unchanged second write is read and its contents are not checked.
		rxd.readMatrix(new short[4 * 65536], 0);

		for (ShutterMode mode : new ShutterMode[]{ShutterMode.ACQSTART_TIMERSTOP, ShutterMode.ACQSTART_HWTRIGSTOP,
				ShutterMode.ACQSTART_SWTRIGSTOP, ShutterMode.HWTRIGSTART_TIMERSTOP, ShutterMode.HWTRIGSTART_HWTRIGSTOP,
				ShutterMode.SWTRIGSTART_TIMERSTOP, ShutterMode.SWTRIGSTART_SWTRIGSTOP, ShutterMode.EXTSHUTTER,
				ShutterMode.BURST}) {
			rxd.setAcqPars(pars(mode.mask, 2));
			rxd.startAcquisition();
			for (int f = 0; f < 2; f++) {
				// Cleared before each frame, so a read that left the array untouched would fail
				// instead of passing on old values.
				Arrays.fill(got, (short) 0);
				rxd.readMatrix(got, 0);
				assertArrayEquals(cfg, got, mode + " frame " + f);
			}
		}
		// Raw frames pack 14 bits per pixel: 65536 × 14 / 8 = 114688 bytes per chip.
		byte[] raw = new byte[4 * 114688];
		rxd.setAcqPars(pars(ShutterMode.ACQSTART_SWTRIGSTOP.mask, 1));
		rxd.startAcquisition();
		rxd.readMatrixRaw(raw, 0);
		// A non-zero byte in the last two shows the raw read filled the buffer to its end.
		assertTrue(raw[raw.length - 1] != 0 || raw[raw.length - 2] != 0);
		rxd.stopMeasurement();
		rxd.reset();
	}

	@Test
	public void oneChipReadsRowBlocks() throws Exception {
		open(1);
		short[] cfg = pattern(1);
		rxd.setPixelsCfg(cfg, 0);
		short[] got = new short[65536];
		rxd.readMatrix(got, 0);
		assertArrayEquals(cfg, got);
		rxd.setAcqPars(pars(ShutterMode.ACQSTART_TIMERSTOP.mask, 1));
		rxd.startAcquisition();
		byte[] raw = new byte[114688];
		rxd.readMatrixRaw(raw, 0);
		// bit 13 of pixels 0-7 of row 0 come first
		int b = 0;
		for (int x = 0; x < 8; x++) {
			// Pixel 0 ends up in the top bit of the byte; with this pattern pixels 0 to 7 hold 0,
			// 7, …, 49, all below 8192, so b is 0 here.
			b = b << 1 | (cfg[x] >> 13 & 1);
		}
		assertEquals((byte) b, raw[0]);
	}

	/** A board on the command port that has not answered yet. */
	private static DatagramChannel silentBoard() throws IOException {
		return DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), RelaxdBoard.PORT));
	}

	/**
	 * A board on the command port whose registers read 1, that takes writes and readout commands
	 * without a reply and refuses the rest; it goes away after the first register read that
	 * follows a software trigger.
	 */
	private static DatagramChannel refusingBoard() throws IOException {
		DatagramChannel ch = silentBoard();
		Thread t = new Thread(() -> {
			ByteBuffer in = ByteBuffer.allocate(2048);
			boolean triggered = false;
			try {
				while (true) {
					in.clear();
					SocketAddress from = ch.receive(in);
					int type = in.getInt(0);
					// Writes get no reply; a write to register 0x0C with bit 8 set in the value at
					// offset 8 marks the software trigger.
					if (type == 0xCA110001) {
						triggered |= in.getInt(12) == 0x0C && (in.getInt(8) & 1 << 8) != 0;
					} else if (type != 0xCA110004) {
						// Register reads are answered with their own type and the value 1,
						// anything else with the refusal reply type; each reply is 12 bytes: type,
						// length 4, value.
						int replyType = type == 0xCA110000 ? type : 0xDECEA5ED;
						ch.send(ByteBuffer.allocate(12).putInt(replyType).putInt(4).putInt(1).flip(), from);
						// Checked after the send, so the read following the trigger still gets its
						// reply before the channel closes, and the next receive ends the thread.
						if (triggered) {
							ch.close();
						}
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		// Daemon, so a thread still blocked in receive does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return ch;
	}

	@Test
	public void silentRefusingOrVanishingBoardEndsEachCall() throws Exception {
		open(4);
		RxdSocket io = RxdSocket.create(0, 0);
		io.selectChipAll();
		io.selectChip(2);
		// After selecting chip 2 the chip select field (0x7000) holds 0x4000, the same value
		// setChipSelMask gives in the rules test.
		assertEquals(0x4000, io.readConfigReg() & 0x7000);
		// Closed before the fake boards are made, since they bind the same port.
		board.close();
		// Everything that follows must finish within 20 s, so a call that waits forever fails the
		// test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			try (DatagramChannel silent = silentBoard()) {
				assertThrows(SocketTimeoutException.class, io::readConfigReg);
			}
			try (DatagramChannel refusing = refusingBoard()) {
				assertThrows(RxdException.class, () -> io.readFirmware(0, ByteBuffer.allocate(256)));
				assertThrows(RxdException.class, () -> io.writeFirmware(0, ByteBuffer.allocate(256)));
				// A hardware timer whose end the status never shows: stop ends the wait.
				UdpReceiver worker = new UdpReceiver(io, new ArrayObjectPool<>(() -> new PacketContainer(1000), 4));
				new Thread(worker).start();
				worker.trigger(0, 1 << 9, 0.003, BitSet.valueOf(new long[]{15}));
				Thread.sleep(50);
				worker.stop();

				rxd.setAcqPars(pars(ShutterMode.ACQSTART_SWTRIGSTOP.mask, 1));
				rxd.startAcquisition();
				// The start sends the software trigger, so the refusing board closes after its
				// next reply and the readout ends with an IOException.
				assertThrows(IOException.class, () -> rxd.readMatrix(new short[4 * 65536], 0));
			}
		});
	}
}

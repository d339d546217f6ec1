/*
 * Checks SPIDR rules that need at most the emulator: how error words become exception messages,
 * the device mask read from a system property, how ChipSet numbers only the chips that answer,
 * that a FrameDumper writes what was queued and then stops its writer thread, and, against the
 * emulator, readout speed steps and the packet pool SpidrDaq picks from system properties. Tests
 * that set properties clear them in finally.
 */
package com.norrivan.spidr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrivan.Controller;
import com.norrivan.medipix.ChipSet;
import com.norrivan.medipix.DevInfo;
import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.DengObjectPool;
import com.norrivan.pool.DummyObjectPool;
import com.norrivan.pool.PacketContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

public class SpidrRulesTest {

	@Test
	public void exceptionMessages() {
		assertEquals("0123 produced ILLEGAL_PAR", new SpidrException(0x123, ERR.ILLEGAL_PAR.ordinal()).getMessage());
		// The low byte 0x06 gives TPX3_HARDW and the next byte 0x09 gives UNEXP_REPLY; for that
		// case the top two bytes print as ab -> cd.
		assertEquals("0441 produced TPX3_HARDW, TPX3_ERR_UNEXP_REPLY: ab -> cd",
				new SpidrException(0x441, 0xabcd_0906).getMessage());
		// Sub-code 0x02 names SC_STATE and 0x20 is unknown; for MON_HARDW (0x09) the sub-byte 0x05
		// is read as bits, 0 and 2, so two names are listed.
		assertEquals("0441 produced TPX3_HARDW, TPX3_ERR_SC_STATE", new SpidrException(0x441, 0x0206).getMessage());
		assertEquals("0441 produced TPX3_HARDW, <unknown>", new SpidrException(0x441, 0x2006).getMessage());
		assertEquals("0550 produced MON_HARDW, SPIDR_ERR I2C_INIT MPL_INIT ", new SpidrException(0x550, 0x0509).getMessage());
		assertEquals("067f produced FLASH_STORAGE, STORE_ERRWRITE", new SpidrException(0x67f, 0x020a).getMessage());
		assertEquals("0101 produced <unknown>", new SpidrException(0x101, 0x20).getMessage());
	}

	@Test
	public void deviceMaskSetting() {
		try {
			System.setProperty("deviceMask", "5");
			assertEquals(5, SpidrController.calculateDeviceMask(4));
			// The mask is cut to the chip count: 5 & 0b11 = 1 for two chips.
			assertEquals(1, SpidrController.calculateDeviceMask(2));
			System.setProperty("deviceMask", "0x5");
			// "0x5" is not a decimal number, and all four chips are used (15), the same as with no
			// property at all.
			assertEquals(15, SpidrController.calculateDeviceMask(4));
		} finally {
			System.clearProperty("deviceMask");
		}
		assertEquals(3, SpidrController.calculateDeviceMask(2));
	}

	@Test
	public void chipSetSkipsAbsentChips() throws Exception {
		// Ids 0 and Integer.MAX_VALUE count as absent chips, so only slots 1 and 3 are numbered,
		// as logical chips 0 and 1.
		int[] ids = {0, 0x2a9, Integer.MAX_VALUE, 0x2ab};
		ChipSet cs = new ChipSet(new Controller() {
			public String chipName(int id) { return "c" + id; }
			public int readChipId(int nr) { return ids[nr]; }
			public int getSoftwVersion() { return 0; }
			public int getFirmwVersion() { return 0; }
			public String getIpAddressString() { return null; }
			public int getServerPort(int mode) { return 0; }
		});
		assertEquals(2, cs.size());
		assertEquals(1, cs.getChipPos(0));
		assertEquals(3, cs.getChipPos(1));
		assertEquals(1, cs.getFirstChipNr());
		assertTrue(cs.isTpx());
		// 0x2a9 and 0x2ab are 681 and 683 in decimal.
		assertEquals("c681 c683", cs.chipNames());
		assertEquals(BitSet.valueOf(new long[]{0b1010}), cs.getChipNrs(-1));
		assertEquals(BitSet.valueOf(new long[]{0b1000}), cs.getChipNrs(1));
		// Physical 0 has no logical number and is dropped, physical 3 becomes logical 1.
		assertEquals(BitSet.valueOf(new long[]{0b10}), cs.logicalNrs(BitSet.valueOf(new long[]{0b1001})));
	}

	/** Whether a frame dumper's writer thread runs. */
	private static boolean dumperWrites() {
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(e -> e.getClassName().endsWith("FrameDumper$Queue2File"));
	}

	@Test
	public void frameDumperWritesWhatIsQueuedThenEndsOnClose() throws Exception {
		Path file = Files.createTempFile("frames", ".dump");
		ArrayObjectPool<PacketContainer> pool = new ArrayObjectPool<>(() -> new PacketContainer(16), 4);
		FrameDumper dumper = new FrameDumper(file.toString(), pool);
		PacketContainer p = pool.take();
		p.getValue().putLong(42);
		dumper.accept(p);
		dumper.close();
		// Waits up to 100 × 20 ms = 2 s for the writer thread to end.
		for (int i = 0; i < 100 && dumperWrites(); i++) {
			Thread.sleep(20);
		}
		assertFalse(dumperWrites());
		// Only the 8 bytes written are saved, not the container's full 16.
		assertEquals(8, Files.size(file));
		Files.delete(file);
	}

	@Test
	public void boardRulesAgainstTheEmulator() throws Exception {
		EmulatorRunning.start();
		SpidrController sc = SpidrController.forNet(0);
		assertEquals("W0002_H10", sc.chipName(0x2a8));

		ChipSet cs = new ChipSet(sc);
		HwInfo hw = new HwInfo(sc, new DevInfo("Spidr", cs), cs);
		assertTrue(hw.set(HW_ITEM.READOUTSPEED.ordinal(), 500));
		// 500 is stored as 320 and 10 as 40; a string value and the read-only chip ids are
		// refused.
		assertEquals(320, hw.get(HW_ITEM.READOUTSPEED));
		assertEquals(320, sc.getReadoutSpeed(3));
		assertTrue(hw.set(HW_ITEM.READOUTSPEED.ordinal(), 10));
		assertEquals(40, sc.getReadoutSpeed(0));
		assertFalse(hw.set(HW_ITEM.READOUTSPEED.ordinal(), "640"));
		assertFalse(hw.set(HW_ITEM.CHIPIDS.ordinal(), 1));

		try {
			SpidrDaq daq = new SpidrDaq(sc, cs);
			assertTrue(daq.bufferPool instanceof DengObjectPool);
			// With no properties the pool is a DengObjectPool of 65536.
			assertEquals(65536, daq.bufferPool.capacity());
			daq.stop();
			System.setProperty("pool", "dummy");
			System.setProperty("packetBuffers", "70000");
			daq = new SpidrDaq(sc, cs);
			assertTrue(daq.bufferPool instanceof DummyObjectPool);
			// 70000 buffers give a capacity of 131072, the next power of two; an unparseable count
			// falls back to 65536.
			assertEquals(131072, daq.bufferPool.capacity());
			daq.stop();
			System.setProperty("packetBuffers", "many");
			daq = new SpidrDaq(sc, cs);
			assertEquals(65536, daq.bufferPool.capacity());
			daq.stop();
		} finally {
			System.clearProperty("pool");
			System.clearProperty("packetBuffers");
		}
	}
}

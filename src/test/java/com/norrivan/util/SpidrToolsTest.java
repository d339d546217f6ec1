package com.norrivan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrivan.spidr.EmulatorRunning;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The board tools started as the README says, against the Emulator. Needs a display. */
public class SpidrToolsTest {

	interface Main {
		void run() throws Exception;
	}

	@BeforeAll
	static void emulator() throws Exception {
		EmulatorRunning.start();
	}

	@AfterEach
	void closeWindows() {
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	/** Runs a tool's main and returns what it printed. */
	static String run(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	private static long frameBytes(int dev) {
		return new TestImage(1).bufferFromChip(dev, 0, 12).limit();
	}

	@Test
	public void setReadoutSpeedSetsOnlyValidSpeeds() throws Exception {
		assertTrue(run(() -> SetReadoutSpeed.main(new String[]{"320"})).contains("Readout Speed 320"));
		assertTrue(run(() -> SetReadoutSpeed.main(new String[0])).contains("Readout Speed 320"));
		assertTrue(run(() -> SetReadoutSpeed.main(new String[]{"100"})).contains("Readout Speed 320"));
	}

	@Test
	public void mpx3TestRecordsTenFramesOfEachChip() throws Exception {
		Files.createDirectories(Path.of("/mnt/md0"));
		Path dump = Path.of("/mnt/md0/dump.mpx3");
		Files.deleteIfExists(dump);
		run(() -> Mpx3Test.main(new String[0]));
		long[] bytes = Records.bytesPerChip(dump);
		for (int dev = 0; dev < 4; dev++) {
			assertEquals(10 * frameBytes(dev), bytes[dev], "chip " + dev);
		}
	}

	@Test
	public void scanTHLRunsEveryStep() throws Exception {
		assertTrue(run(() -> ScanTHL.main(new String[0])).contains("THL 149: "));
	}

	@Test
	public void dataDrivenDumpIsReadByParseDumpAndViewDump() throws Exception {
		Path dump = Path.of("/tmp/dump2.tpx3");
		Files.deleteIfExists(dump);
		run(() -> DataDrivenDumpTest.main(new String[0]));
		long[] bytes = Records.bytesPerChip(dump);
		for (int dev = 0; dev < 4; dev++) {
			assertTrue(bytes[dev] >= frameBytes(dev), "chip " + dev);
		}

		Files.copy(dump, Path.of("/tmp/dump.tpx3"), StandardCopyOption.REPLACE_EXISTING);
		String printed = run(() -> ParseDump.main(new String[0]));
		assertTrue(printed.contains("Chip 3 mode 0 length 9000"), printed);

		Path viewed = Path.of("/home/operator/data/Test3/Direct_beam_TOA_THL6_000000.tpx3");
		Files.createDirectories(viewed.getParent());
		Files.copy(dump, viewed, StandardCopyOption.REPLACE_EXISTING);
		run(() -> ViewDump.main(new String[0]));
	}

	@Test
	public void readoutTestRecordsEachChip() throws Exception {
		Field nFrames = ReadoutTest.class.getDeclaredField("nFrames");
		nFrames.setAccessible(true);
		nFrames.setInt(null, 2);
		System.setProperty("fps", "10");
		Files.createDirectories(Path.of("/mnt/md0"));
		Path dump = Path.of("/mnt/md0/dump.tpx3");
		Files.deleteIfExists(dump);
		assertTrue(run(() -> ReadoutTest.main(new String[0])).contains("Trigger at "));
		long[] bytes = Records.bytesPerChip(dump);
		for (int dev = 0; dev < 4; dev++) {
			assertEquals(2 * frameBytes(dev), bytes[dev], "chip " + dev);
		}
	}
}

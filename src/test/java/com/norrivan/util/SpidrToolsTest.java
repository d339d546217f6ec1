/*
 * Runs board tools in this JVM against the Emulator that ToolRuns starts, and checks their printed
 * output or the recording they leave behind.
 */
package com.norrivan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The board tools started as the README says, against the Emulator. Needs a display. */
public class SpidrToolsTest extends ToolRuns {

	private static long frameBytes(int dev) {
		// Size of one 12-bit, mode-0 frame of this chip as TestImage builds it; the pattern value
		// does not affect it.
		return new TestImage(1).bufferFromChip(dev, 0, 12).limit();
	}

	@Test
	public void setReadoutSpeedSetsOnlyValidSpeeds() throws Exception {
		assertTrue(run(() -> SetReadoutSpeed.main(new String[]{"320"})).contains("Readout Speed 320"));
		assertTrue(run(() -> SetReadoutSpeed.main(new String[0])).contains("Readout Speed 320"));
		// 100 is not taken, so the speed set by the first call stays at 320.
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
			// Every chip must have recorded exactly ten frames of that size.
			assertEquals(10 * frameBytes(dev), bytes[dev], "chip " + dev);
		}
	}
}

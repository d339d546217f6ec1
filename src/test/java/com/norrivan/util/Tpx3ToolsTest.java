/*
 * Runs the Timepix3 tools in this JVM against the Emulator and checks what they print, the
 * recordings they write, and the images in their windows. Recordings are read back per chip
 * through Records, and window paints a showing ImageFrame off-screen on the event thread.
 * wordsPerChip turns a recording into each chip's 64-bit words. The tools run without arguments,
 * and the tests use fixed files under /tmp, /mnt/md0 and a data folder.
 */
package com.norrivan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrivan.spidr.tpx3.EventCountCollector;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Timepix3 tools against the Emulator started with -Dtpx3: Maven runs this class in its own JVM
 * with that setting. Needs a display.
 */
public class Tpx3ToolsTest extends ToolRuns {

	/** The image of the tool's window with this title painted into shot, and its text. */
	private static String window(String title, BufferedImage shot) throws Exception {
		// A one-element array lets the lambda hand the label text back.
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) {
				// Only a showing ImageFrame with exactly this title is used; if none matches, the
				// text stays null and shot stays blank.
				if (f instanceof ImageFrame && f.isShowing() && f.getTitle().equals(title)) {
					Component[] parts = ((ImageFrame) f).getContentPane().getComponents();
					// Component 0 is the image and component 1 the label.
					parts[0].paint(shot.getGraphics());
					text[0] = ((JLabel) parts[1]).getText();
				}
			}
		});
		return text[0];
	}

	/** The 64-bit words of each chip's packets in a recording. */
	private static List<List<Long>> wordsPerChip(Path file) throws Exception {
		List<List<Long>> words = new ArrayList<>();
		for (List<ByteBuffer> packets : Records.packetsPerChip(file)) {
			List<Long> chipWords = new ArrayList<>();
			for (ByteBuffer packet : packets) {
				// The packet slices are little-endian, and asLongBuffer takes the buffer's order.
				LongBuffer lb = packet.asLongBuffer();
				while (lb.hasRemaining()) {
					chipWords.add(lb.get());
				}
			}
			words.add(chipWords);
		}
		return words;
	}

	@Test
	public void scanTHLShowsPulsedPatternOfChip0() throws Exception {
		String printed = run(() -> ScanTHL.main(new String[0]));
		// Both frames of each step: each chip's 2752 pulsed pixels and its end-of-readout fill three
		// packets.
		Matcher m = Pattern.compile("(-?\\d+) packets sent").matcher(printed);
		// Each step prints 24 packets (two frames × four chips × three packets), and a run has 50
		// steps.
		int steps = 0;
		while (m.find()) {
			assertEquals("24 packets sent", m.group());
			steps++;
		}
		assertEquals(50, steps);

		BufferedImage shot = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY);
		assertEquals("500", window("img", shot));
		for (int i = 0; i < 256 * 256; i++) {
			int x = i & 255;
			int y = i >> 8;
			// Pulsed pixels lie on every 6th column and every 4th row.
			boolean pulsed = x % 6 == 0 && y % 4 == 0;
			assertEquals(pulsed, shot.getRaster().getSample(x, y, 0) > 0, "pixel " + x + ", " + y);
		}
	}

	@Test
	public void dataDrivenDumpHoldsPulsedPixelsAndEndOfReadout() throws Exception {
		Path dump = Path.of("/tmp/dump2.tpx3");
		Files.deleteIfExists(dump);
		run(() -> DataDrivenDumpTest.main(new String[0]));
		List<List<Long>> words = wordsPerChip(dump);
		// Pixels (100, 100), (170, 100), (100, 152) and (170, 152), as x + 256 · y.
		Set<Integer> pulsed = Set.of(100 + 256 * 100, 170 + 256 * 100, 100 + 256 * 152, 170 + 256 * 152);
		// The collector is used only for its word-decoding methods; its array is never read.
		com.norrivan.spidr.tpx3.PixelCollector pc = new EventCountCollector(new short[65536], 0);
		// Frames are counted from chip 0's end-of-readout words, and every chip must match that
		// count.
		long frames = words.get(0).stream().filter(w -> w >>> 48 == 0x71A0).count();
		assertTrue(frames > 0);
		for (int chip = 0; chip < 4; chip++) {
			Set<Integer> seen = new TreeSet<>();
			int ends = 0;
			for (long w : words.get(chip)) {
				if (pc.isDataDriven(w)) {
					seen.add(pc.decodeAddress(w));
					assertEquals(2, pc.getEventCounter(w));
				} else {
					// Any other word must be an end-of-readout with the chip number at bit 16 and
					// time 0.
					assertEquals(0x71A0L << 48 | (long) chip << 16, w);
					ends++;
				}
			}
			assertEquals(pulsed, seen, "chip " + chip);
			assertEquals(frames, ends, "chip " + chip);
			// Each frame holds four pixel words and one end-of-readout, so five words per frame.
			assertEquals(frames * 5, words.get(chip).size(), "chip " + chip);
		}

		Files.copy(dump, Path.of("/tmp/dump.tpx3"), StandardCopyOption.REPLACE_EXISTING);
		String printed = run(() -> ParseDump.main(new String[0]));
		assertTrue(printed.contains("EndOfReadout on 0003"), printed);
		// Pixel (170, 152) is index 39082 = 0x98aa, with event count 2.
		assertTrue(Pattern.compile(": 98aa +\\d+ +2 ").matcher(printed).find(), printed);

		Path viewed = Path.of("/home/operator/data/Test3/Direct_beam_TOA_THL6_000000.tpx3");
		Files.createDirectories(viewed.getParent());
		Files.copy(dump, viewed, StandardCopyOption.REPLACE_EXISTING);
		printed = run(() -> ViewDump.main(new String[0]));
		assertTrue(printed.contains("EndOfReadout on 0000"), printed);
		BufferedImage shot = new BufferedImage(512, 512, BufferedImage.TYPE_USHORT_GRAY);
		window("viewer", shot);
		// Chip 0 sits in the right half, drawn with y = 0 at the bottom.
		assertTrue(shot.getRaster().getSample(256 + 100, 511 - 100, 0) > 0);
	}

	@Test
	public void readoutTestShowsPulsedPixelsOfEachFrame() throws Exception {
		// nFrames is a private static, set by reflection to 2 to keep the run short.
		Field nFrames = ReadoutTest.class.getDeclaredField("nFrames");
		nFrames.setAccessible(true);
		nFrames.setInt(null, 2);
		System.setProperty("fps", "10");
		Files.createDirectories(Path.of("/mnt/md0"));
		Path dump = Path.of("/mnt/md0/dump.tpx3");
		Files.deleteIfExists(dump);
		assertTrue(run(() -> ReadoutTest.main(new String[0])).contains("Trigger at "));
		// 64 pulsed pixels and an end-of-readout in each of the two frames.
		long[] bytes = Records.bytesPerChip(dump);
		for (int dev = 0; dev < 4; dev++) {
			// Two frames of 65 words of 8 bytes make 1040 bytes per chip.
			assertEquals(2 * 65 * 8, bytes[dev], "chip " + dev);
		}
		BufferedImage shot = new BufferedImage(512, 512, BufferedImage.TYPE_BYTE_GRAY);
		assertEquals("1", window("data driven", shot));
	}
}

/*
 * Shows a 256 by 256 checkerboard in an ImageFrame and paints its image component into a grey
 * image, checking that the component is exactly the image's size and draws every pixel unscaled in
 * its place.
 */
package com.norrivan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Needs a display: the README's test command runs under Xvfb. */
public class ImageFrameTest {

	@Test
	public void frameShowsWholeImage() throws Exception {
		byte[] px = new byte[256 * 256];
		for (int i = 0; i < px.length; i++) {
			// Pixel i lies at x = i & 255, y = i >> 8, and the XOR of their low bits alternates;
			// for example, i 1 gives 255 and i 257 (x 1, y 1) gives 0.
			px[i] = (byte) (((i & 1) ^ ((i >> 8) & 1)) * 255);
		}
		ImageFrame ifr = new ImageFrame("test");
		ifr.setImage(new ByteRasterImage(px, 256, 256));
		ifr.setText("text");
		ifr.setVisible(true);
		try {
			BufferedImage shot = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY);
			// Size and painting are read on the event thread, where Swing components are laid out.
			SwingUtilities.invokeAndWait(() -> {
				Component ic = ifr.getContentPane().getComponent(0);
				assertEquals(256, ic.getWidth());
				assertEquals(256, ic.getHeight());
				ic.paint(shot.getGraphics());
			});
			assertTrue(ifr.isShowing());
			for (int i = 0; i < px.length; i++) {
				// & 0xff turns the signed byte −1 back into the sample 255.
				assertEquals(px[i] & 0xff, shot.getRaster().getSample(i & 255, i >> 8, 0), "pixel " + i);
			}
		} finally {
			ifr.dispose();
		}
	}
}

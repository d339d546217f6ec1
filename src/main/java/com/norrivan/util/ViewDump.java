/*
 * Replays a recorded file of framed TPX3 packets into a 512 × 512 composed image. main reads each
 * 8-byte header in the layout TPX3Header writes, taking byte 4 as the chip number and bytes 6 and
 * 7 as a little-endian length. It then reads that many bytes and feeds them as little-endian
 * 64-bit words to PixelCollectorImpl, which adds pixel values into the image and shows it when an
 * end-of-readout word arrives.
 */
package com.norrivan.util;

import com.norrivan.spidr.tpx3.PixelCollector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class ViewDump {

	/**
	 * Reads a tpx3 dump file and shows the pixel data.
	 * 
	 * @param args
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		PixelCollectorImpl viewer = new PixelCollectorImpl();
		RandomAccessFile raf = new RandomAccessFile("/home/operator/data/Test3/Direct_beam_TOA_THL6_000000.tpx3","r");
		FileChannel fc = raf.getChannel();
		ByteBuffer hb = ByteBuffer.allocate(8);
		ByteBuffer bb = ByteBuffer.allocate(16384); 
		int n;
		// Stops at the first header read that returns fewer than 8 bytes, including -1 at end of
		// file; a length above 16384 makes limit() throw.
		while((n = fc.read(hb)) == 8) {
			hb.flip();
			hb.getInt();
			byte b1 = hb.get();
			hb.get();
			byte b3 = hb.get();
			byte b4 = hb.get();
			// Example: low byte 0x10 and high byte 0x02 give 0x0210 = 528 bytes.
			int siz = (b4 & 0xff)<<8 | (b3 &0xff);
			hb.clear();
			viewer.setChipNr(b1);
			bb.limit(siz);
			n = fc.read(bb);
			bb.flip();
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// Trailing bytes that do not fill a whole long are not passed on.
			LongBuffer lb = bb.asLongBuffer();
			while (lb.hasRemaining()) {
				long l = lb.get();
				viewer.add(l);
			}
			bb.clear();
		}
		raf.close();
	}

	private static class PixelCollectorImpl implements PixelCollector {

		private final ImageFrame ifr = new ImageFrame("viewer");
		private final int width = 512;
		private final int height = 512;
		private final short[] pixels = 
			new short[width*height];
		private int chipId;
		ShortRasterImage img = new ShortRasterImage(pixels, 512, 512);
		
		public PixelCollectorImpl() {
		}

		/**
		 * This implementation can accept mixed data from all four
		 * Tpx3s.
		 */
		public void setChipNr(int c) {
			chipId = c;
		}

		@Override
		public void add(long pixdata) {
			if (isPixel(pixdata)) {
				int address = decodeAddress(pixdata);
				int y = address >>> 8;
				int x = address & 255;
				int factor = 1; // no correction
				// Chip 0 moves to the right half, chip 1 is mirrored in both axes, chip 2 is
				// mirrored in x and moved up, and any other chip number keeps its place. Every
				// chip except 2 scales its value by 16.
				switch (chipId) {
				case 0:
					x += 256;
					factor = 16;
					break;
				case 1: 
					x = 511-x;
					y = 511-y;
					factor = 16;
					break;
				case 2: x = 255-x;
					y = 511-y;
					break;
				default: factor = 16;
				}
				// Rows are flipped so that y grows upward. For example, chip 0 with address 0x0102
				// gives y 1, x 258 and index 512*510+258; sums saturate at Short.MAX_VALUE.
				int index = 512*(511 -y) + x;
				int newValue = 
					pixels[index] + getTOT(pixdata)*factor; 
				pixels[index] =
					newValue > Short.MAX_VALUE ? Short.MAX_VALUE : (short)newValue; 
			} else {
				// Bit 4 of the 16-bit header is masked out
				if ((pixdata >>> 48 & 0xFFEF) == 0x71AF) {
					int chipID = (int)(pixdata >>> 16 & 0xffff);
					System.out.println(String.format("EndOfCommand on %04x at %5d", chipID,
							getTime(pixdata)));
				} else if ((pixdata >>> 48 & 0xFFEF) == 0x71A0) {
					int chipID = (int)(pixdata >>> 16 & 0xffff);
					// img wraps the pixels array, so the frame shows the sums accumulated so far.
					ifr.setImage(img);
					ifr.setVisible(true);
					System.out.println(String.format("EndOfReadout on %04x at %5d", chipID,
							getTime(pixdata)));
				}
			}
		}

		@Override
		public void clear() {
			Arrays.fill(pixels, (short)0);
		}

	}

}

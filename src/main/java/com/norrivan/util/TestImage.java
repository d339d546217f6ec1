/*
 * Builds a 516 × 516 test image of a checkerboard crossed by coded lines and encodes 256 × 256
 * regions of it as per-chip readout data. The constructor fills buff from RasnikPattern, with each
 * pattern cell covering 4 × 4 pixels. bufferFromChip walks one region of buff in that chip's
 * direction and packs the pixel values into 64-bit words after an InfoHeader. main decodes those
 * buffers again with MPX3PixelCollector, times the decoding and shows the results.
 */
package com.norrivan.util;

import com.norrivan.spidr.mpx3.InfoHeader;
import com.norrivan.spidr.mpx3.MPX3PixelCollector;
import com.norrivan.spidr.mpx3.OMR;

import java.awt.Image;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.stream.IntStream;

/**
 * Rasnik image.
 */
public class TestImage {
	static class RasnikPattern {
		/**
		 * Positions that are multiples of 9 always give true; positions 1 to 8 within a block read
		 * bits 7 down to 0 of code.
		 */
		static boolean bit(int code, int position) {
			int shift = position%9;
			return shift==0 || ((code >> (8-shift)) & 1) != 0;
		}
		/**
		 * Lines where x is a multiple of 9 carry the bits of x/9 along y, and columns where y is a
		 * multiple of 9 carry y/9 along x; all other points are false.
		 */
		static boolean code(int x, int y) {
			return  x%9 == 0  ? bit(x/9,y) :
				y%9 == 0 ? bit(y/9,x) :
					false;
		}
		/**
		 * Value at line x, pixel y: a checkerboard, inverted where
		 * the code lines are set.
		 * 
		 * @param x Linenumber
		 * @param y Position within line
		 * @return Value
		 */
		public static boolean value(int x, int y) {
			return (((x ^ y)&1) != 0) != code(x,y);
		}
	}

	static int siz = 9*57+3;
	short[] buff = new short[siz*siz];

	public TestImage(int high) {
		int ix = 0;
		for (int i = 0; i < siz; i++) {
			for (int j = 0; j < siz; j++) {
				// Pattern line numbers start at 9 because of the i/4+9 offset.
				buff[ix++] = RasnikPattern.value(i/4+9, j/4) ? 
						(short)high: 0;
			}
		}
	}

	public static void main(String[] args) {
		TestImage ti = new TestImage(1);
		ByteBuffer[] bufs = new ByteBuffer[4];
		for (int dev = 0; dev < 4; dev++) {
			bufs[dev] = ti.bufferFromChip(dev, 0, 1);
		}


		int[] out = new int[256*256*4];
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			// Each device decodes into its own 65536-entry region of out, so the parallel tasks
			// never share entries.
			IntStream.range(0, 4).parallel().forEach((dev) -> {
				MPX3PixelCollector col = 
						new MPX3PixelCollector(out,dev*65536,false);
				bufs[dev].rewind();
				col.accept(bufs[dev].asLongBuffer());			
			});
		}
		long t1 = System.currentTimeMillis();
		long elapsed = t1-t0;
		System.out.println("elapsed " + elapsed);
		for (int dev = 0; dev < 4; dev++) {
			short[] outs = new short[65536];
			for (int ii = 0,offset = dev*65536; ii < 65536; ii++) {
				outs[ii] = (short)(32000*out[offset+ii]);
			}
			Image im = new ShortRasterImage(outs,256,256);
			ImageFrame ifr = new ImageFrame("test " + dev);
			ifr.setImage(im);
			ifr.setVisible(true);
		}
	}
	/**
	 * Encodes one chip's part of the test image as chip readout data.
	 * 
	 * @param dev   The devnum, 0-3.
	 * @param mode  The OMR mode.
	 * @param nBits The counter depth: 1, 6, 12 or 24.
	 * @return The encoded data, flipped for reading.
	 */
	public ByteBuffer bufferFromChip(int dev, int mode, int nBits) {
		int[] start={515,515,515,255,0,0,0,260};
		int[] strid={-siz,-1,-siz,-1,siz,1,siz,1};
		// Devices 0 and 1 start at row 515 and walk up and left from columns 515 and 255, while
		// devices 2 and 3 start at row 0 and walk down and right from columns 0 and 260. This
		// leaves rows and columns 256 to 259 unread.
		int startIx = siz*start[dev*2]+start[dev*2+1];
		int rs = strid[dev*2];
		int cs = strid[dev*2+1];
		int each = 13320*8;
		OMR omr = new OMR(0);
		omr.setMode(mode);
		switch (nBits) {
		case 1: omr.setCountL(0); break;
		case 6: omr.setCountL(1); break;
		case 12: omr.setCountL(2); break;
		case 24: omr.setCountL(3); break;
		default: throw new IllegalArgumentException("Only 12/24 bits supported");
		}
		ByteBuffer bb = ByteBuffer.allocate(each);
		bb.order(ByteOrder.LITTLE_ENDIAN); 
		new InfoHeader(133160+4*dev,omr).write(bb);
		// A 24-bit depth packs 12 bits per pixel.
		int nbits = nBits == 24 ? 12 : nBits;
		for (int row = 0; row < 256; row++) {
			int shift = 0;
			long word = 0;
			int ix = startIx;
			// The first word of row 0 gets header 11, the first word of other rows gets 10, later
			// words get 3, and the last word of a row gets 14, or 7 on row 255.
			int shdr = row==0 ? 11 : 10;
			for (int col = 0; col < 256; col++) {
				word |= ((long)buff[ix]) << shift;
				ix += cs;
				shift += nbits;
				long hdr = 0;
				if (col == 255) {
					hdr = row==255 ? 7 : 14;
					word |= ((long)row) << 52;
				} else if (shift > 60-nbits) {
					hdr = shdr;
					shdr = 3;
				}
				if (hdr != 0) {
					bb.putLong(word | (hdr << 60));
					word = 0;
					shift = 0;
				}
			}
			startIx += rs;
		}
		bb.flip();
		return bb;
	}

}

/*
 * Same construction as the 12-bit table, over 64 six-bit states, with feedback from bits 0 and 5.
 */
package com.norrivan.spidr.mpx3;

/**
 * Look up table for 6 bit pixel codes
 *
 */
public class Rx6BitsLut {

	static int[] _mpx3Rx6BitsLut = new int[64];
	static {
		int pixcode = 0;
		for (int i = 0; i < 64; i++) {
			_mpx3Rx6BitsLut[pixcode] = i;
			int bit = ((pixcode & 1) ^ ((pixcode & 0x20) >> 5));
			// The flip lets state 0 step to 1, just as in the 12-bit table.
			if ((pixcode & 0x1f) == 0)
				bit ^= 1;
			pixcode = ((pixcode << 1) | bit) & 0x3f;
		}
	}

	public static void apply(int[] pixels) {
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = _mpx3Rx6BitsLut[pixels[i] & 0x3f];

	}

}

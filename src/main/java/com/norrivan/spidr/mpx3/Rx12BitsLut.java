/*
 * Builds a 4096-entry lookup table by stepping a 12-bit feedback shift register from state 0, and
 * stores at each reached state the step count at which it was reached. apply and apply24 then turn
 * raw register states into those counts.
 */
package com.norrivan.spidr.mpx3;

public class Rx12BitsLut {

	static int[] _mpx3Rx12BitsLut = new int[4096];
	static {
		int pixcode = 0;
		for (int i = 0; i < 4096; i++) {
			_mpx3Rx12BitsLut[pixcode] = i;
			// The feedback bit is the XOR of bits 0, 3, 5 and 11 of the current state.
			int bit = (pixcode & 1) ^ ((pixcode & 8) >> 3) ^ ((pixcode & 0x20) >> 5) ^ ((pixcode & 0x800) >> 11);
			// Flipping the feedback when the low 11 bits are zero lets state 0 advance: 0 goes to
			// 1, so the table gets [0]=0 and [1]=1, and then 1 goes to 3, so [3]=2.
			if ((pixcode & 0x7ff) == 0)
				bit ^= 1;
			pixcode = ((pixcode << 1) | bit) & 0xfff;
		}
	}

	public static void apply(int[] pixels) {
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = _mpx3Rx12BitsLut[pixels[i] & 0xfff];

	}

	public static void apply24(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			int pixval = pixels[i];
			// Two 12-bit codes are decoded separately, and the upper result is placed back in bits
			// 12-23. Bits above 23 of the input are dropped.
			pixels[i] = _mpx3Rx12BitsLut[pixval & 0xfff] | (_mpx3Rx12BitsLut[(pixval >> 12) & 0xfff] << 12);
		}

	}

	/**
	 * Prints every state whose count is 2000, and the count stored for state 2000.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 4096; i++) {
			if (_mpx3Rx12BitsLut[i] == 2000)
				System.out.println("Found " + i + " -> " + 2000);
		}
		System.out.println("Found 2000 -> " + _mpx3Rx12BitsLut[2000]);
	}
}

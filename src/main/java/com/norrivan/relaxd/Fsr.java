/*
 * BitSet holding a fast shift register image, with a helper that writes integer fields into it.
 */
package com.norrivan.relaxd;

import java.util.BitSet;

/**
 * Bit image of a chip's fast shift register.
 */
public class Fsr extends BitSet {
    
    protected Fsr(final int nBits) {
        super(nBits);
    }
    /**
     * Writes the low nbits of value, least significant first, from i_dst upward, clearing zero
     * bits; setBits(3, 8, 5) sets only bits 3 and 5 of that range.
     */
    final void setBits(int i_dst, int nbits, int value) {
        if (nbits > 32) {
            nbits = 32;
        }
        int bitmask = 1;
        for (int i = 0; i < nbits; i++) {
            set(i_dst, ((value & bitmask) != 0));
            bitmask <<= 1;
            i_dst++;
        }
    }
}

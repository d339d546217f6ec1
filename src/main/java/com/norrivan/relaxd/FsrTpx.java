/*
 * Builds the 256-bit Timepix shift register image from 14 DAC values at fixed bit positions, plus
 * the column test-pulse word and the sense and external-DAC select bits.
 */
package com.norrivan.relaxd;

/**
 * Fast shift register layout for Timepix chips.
 */
public class FsrTpx extends Fsr {
    
    
    FsrTpx(final short[] dacs, final byte sense_chip, final byte ext_dac_chip, final int col_testpulse_reg) {
        this(dacs);
        setBits(144, 32, col_testpulse_reg);
        
        setBits(43, 1, sense_chip);
        setBits(44, 1, ext_dac_chip);
    }
    
    /**
     * dac[3] and dac[4] are each split into low and high parts in separate fields; dac[6] and
     * dac[7] share the 14-bit field at 100, dac[7] in its top 4 bits.
     */
    private FsrTpx(final short[] dac) {
        super(256);

        setBits(4, 8, dac[0]);
        setBits(12, 8, dac[1]);
        setBits(20, 8, dac[2]);
        setBits(46, 4, dac[3] & 15);
        setBits(56, 4, dac[3] >> 4);
        setBits(60, 5, dac[4] & 31);
        setBits(65, 3, dac[4] >> 5);
        setBits(86, 8, dac[5]);
        setBits(100, 14, (dac[7] << 10) | dac[6]);
        setBits(120, 8, dac[8]);
        setBits(128, 8, dac[9]);
        setBits(136, 8, dac[10]);
        setBits(181, 8, dac[11]);
        setBits(227, 8, dac[12]);
        setBits(235, 8, dac[13]);
    }
}

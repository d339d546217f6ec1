/*
 * Builds the 256-bit Medipix shift register image from 15 DAC values at fixed bit positions, then
 * adds the column test-pulse word and the sense and external-DAC select bits.
 */
package com.norrivan.relaxd;

/**
 * Fast shift register layout for Medipix chips.
 */
public class FsrMxr extends Fsr {
            
    FsrMxr(final short[] dacs, final byte sense_chip, final byte ext_dac_chip, final int col_testpulse_reg) {
        this(dacs);
        setBits(143, 32, col_testpulse_reg);
        
        setBits(42, 1, sense_chip);
        setBits(43, 1, ext_dac_chip);
    }
    
    /**
     * Split fields: dac[3]=0xAB puts 0xB at bits 45–48 and 0xA at 55–58; dac[6] fills the low 10
     * bits of the 14-bit field at 99, dac[7] its top 4.
     */
    private FsrMxr(final short[] dac) {
        super(256);

        setBits(3, 8, dac[0]);
        setBits(11, 8, dac[1]);
        setBits(19, 8, dac[2]);
        setBits(45, 4, dac[3] & 15);
        setBits(55, 4, dac[3] >> 4);
        setBits(59, 5, dac[4] & 31);
        setBits(64, 3, dac[4] >> 5);
        setBits(85, 8, dac[5]);
        setBits(99, 14, (dac[7] << 10) | dac[6]);
        setBits(113, 14, (dac[9] << 10) | dac[8]);
        setBits(127, 8, dac[10]);
        setBits(135, 8, dac[11]);
        setBits(180, 8, dac[12]);
        setBits(226, 8, dac[13]);
        setBits(234, 8, dac[14]);
    }
    
}

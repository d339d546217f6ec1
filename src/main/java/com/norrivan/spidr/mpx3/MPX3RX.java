/*
 * Pixel configuration bit layout for MPX3RX: mask in bit 0, low discriminator in bits 1..5, high
 * discriminator in bits 6..10, and test bit 11.
 */
package com.norrivan.spidr.mpx3;

public class MPX3RX {

    public static final int CFG_MASKBIT = 1;
    public static final int CFG_CFGDISC_L = 0x003e;
    public static final int CFG_CFGDISC_H = 0x1f << 6;
    public static final int CFG_TESTBIT = 1 << 11;

}

/*
 * Lists the 25 MPX3 DACs with label, bit width and chip-specific default, coded by position plus
 * one like `MPX3RX_DAC`. The two enums agree only up to code 13: code 14 is `THRESH_N` here but
 * `SHAPER_TEST` in `MPX3RX_DAC`.
 */
package com.norrivan.spidr.mpx3;

import com.norrivan.spidr.DAC;

public enum MPX3_DAC implements DAC {
    THRESH_0("Threshold[0]", 9, 150),
    THRESH_1("Threshold[1]", 9, 150),
    THRESH_2("Threshold[2]", 9, 256),
    THRESH_3("Threshold[3]", 9, 256),
    THRESH_4("Threshold[4]", 9, 256),
    THRESH_5("Threshold[5]", 9, 256),
    THRESH_6("Threshold[6]", 9, 256),
    THRESH_7("Threshold[7]", 9, 256),
    PREAMP("Preamp", 8, 120),
    IKRUM("Ikrum", 8, 20),
    SHAPER("Shaper", 8, 173),
    DISC("Disc", 8, 255),
    DISC_LS("Disc_LS", 8, 170),
    THRESH_N("ThresholdN", 8, 20),
    PIXEL("DAC_pixel", 8, 118),
    DELAY("Delay", 8, 128),
    TP_BUF_IN("TP_BufferIn", 8, 128),
    TP_BUF_OUT("TP_BufferOut", 8, 50),
    RPZ("RPZ", 8, 255),
    GND("GND", 8, 110),
    TP_REF("TP_REF", 8, 128),
    FBK("FBK", 8, 143),
    CAS("Cas", 8, 191),
    /**
     * 511 is the largest 9-bit value.
     */
    TP_REF_A("TP_REFA", 9, 511),
    TP_REF_B("TP_REFB", 9, 511);

    private final String name;
    private final int bits;
    private final int dflt;

    MPX3_DAC(String name, int bits, int dflt) {
        this.name = name;
        this.bits = bits;
        this.dflt = dflt;
    }

    /**
     * Valid codes are 1..25; other values throw `ArrayIndexOutOfBoundsException`.
     */
    public static MPX3_DAC get(int i) {
        return MPX3_DAC.values()[i - 1];
    }

    public int code(){
        return ordinal()+1;
    }

    public static String name(int i) {
        return MPX3_DAC.values()[i - 1].getName();
    }

    public String getName() {
        return name;
    }

    @Override
    public int getBits() {
        return bits;
    }

    @Override
    public int getDflt() {
        return dflt;
    }

}

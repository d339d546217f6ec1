/*
 * Lists the 27 MPX3RX DACs with label, bit width and default. A DAC's numeric code is its
 * declaration position plus one, so `get` and `name` map codes 1..27 back. Reordering or inserting
 * constants shifts every later code, and code 0 or anything above 27 throws
 * `ArrayIndexOutOfBoundsException`.
 */
package com.norrivan.spidr.mpx3;

import com.norrivan.spidr.DAC;

public enum MPX3RX_DAC implements DAC {
    /**
     * The 9-bit DACs span 0..511 and the 8-bit ones 0..255, so each default here is mid-scale.
     */
    THRESH_0("Threshold[0]", 9, 256),
    THRESH_1("Threshold[1]", 9, 256),
    THRESH_2("Threshold[2]", 9, 256),
    THRESH_3("Threshold[3]", 9, 256),
    THRESH_4("Threshold[4]", 9, 256),
    THRESH_5("Threshold[5]", 9, 256),
    THRESH_6("Threshold[6]", 9, 256),
    THRESH_7("Threshold[7]", 9, 256),
    PREAMP("Preamp", 8, 128),
    IKRUM("Ikrum", 8, 128),
    SHAPER("Shaper", 8, 128),
    DISC("Disc", 8, 128),
    DISC_LS("Disc_LS", 8, 128),
    SHAPER_TEST("Shaper_Test", 8, 128),
    DISC_L("DAC_DiscL", 8, 128),
    TEST("DAC_test", 8, 128),
    DISC_H("DAC_DiscH", 8, 128),
    DELAY("Delay", 8, 128),
    TP_BUF_IN("TP_BufferIn", 8, 128),
    TP_BUF_OUT("TP_BufferOut", 8, 128),
    RPZ("RPZ", 8, 128),
    GND("GND", 8, 128),
    TP_REF("TP_REF", 8, 128),
    FBK("FBK", 8, 128),
    CAS("Cas", 8, 128),
    TP_REF_A("TP_REFA", 9, 256),
    TP_REF_B("TP_REFB", 9, 256);

    /**
     * `getName` returns this label (e.g. "Threshold[0]"), while the inherited `name()` returns the
     * constant name "THRESH_0".
     */
    private final String name;
    private final int bits;
    private final int dflt;

    MPX3RX_DAC(String name, int bits, int dflt) {
        this.name = name;
        this.bits = bits;
        this.dflt = dflt;
    }

    /**
     * Code 1 is `THRESH_0`; code 27 is `TP_REF_B`.
     */
    public static MPX3RX_DAC get(int i) {
        return MPX3RX_DAC.values()[i - 1];
    }

    public int code(){
        return ordinal()+1;
    }

    public static String name(int i) {
        return MPX3RX_DAC.values()[i - 1].getName();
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

/*
 * Constants shared by the MPX3 code. They cover sync codes, per-pixel configuration flags used by
 * `PixelConfig`, and the 4-bit type codes, masks and shifts that split 64-bit readout words.
 */
package com.norrivan.spidr.mpx3;

public class MPX3 {
    final public static int OMR_PRESYNC    = 0x0c00;
    final public static int OP_PRESYNC     = 0x0500;
    final public static int LOAD_PRESYNC   = 0x0a00;
    final public static int POSTSYNC       = 0x0000;
    final public static int CFG_CONFIGTHB_4 = 0x0010;
    final public static int CFG_CONFIGTHA_1 = 0x0020;
    final public static int CFG_CONFIGTHA_2 = 0x0040;
    final public static int CFG_CONFIGTHA_4 = 0x0080;
    final public static int CFG_GAINMODE    = 0x0100;
    final public static int CFG_TESTBIT     = 0x0008;
    final public static int CFG_CONFIGTHB_3 = 0x0010;
    final public static int CFG_CONFIGTHA_0 = 0x0020;
    final public static int CFG_CONFIGTHB_0 = 0x0040;
    final public static int CFG_CONFIGTHA_3 = 0x0080;
    final public static int CFG_CONFIGTHB_2 = 0x0100;
    final public static int CFG_MASKBIT     = 0x0200;
    final public static int CFG_CONFIGTHB_1 = 0x0400;


    /**
     * `ROW_COUNT` is bits 52..59 (an 8-bit row number after `ROW_COUNT_SHIFT`). `FRAME_FLAGS` is
     * bits 36..51 (16 bits after `FRAME_FLAGS_SHIFT`).
     */
    final public static long PKT_TYPE_MASK = 0xF000000000000000L;
    final public static long ROW_COUNT_MASK = 0x0FF0000000000000L;
    final public static long FRAME_FLAGS_MASK = 0x000FFFF000000000L;

    /**
     * Info-header type codes, found in the top 4 bits of a word.
     */
    public static final int INFO_HEADER_SOF = 0x9;
    public static final int INFO_HEADER_MID = 0x1;
    public static final int INFO_HEADER_EOF = 0xd;

    public static final int PIXEL_DATA_SOR = 0xa;   // Start of row
    public static final int PIXEL_DATA_EOR = 0xe;   // End of row
    public static final int PIXEL_DATA_SOF = 0xb;   // Start of frame
    public static final int PIXEL_DATA_EOF = 0x7;   // End of frame
    /**
     * `MPX3PixelCollector` treats this as a continuation word inside a row.
     */
    public static final int PIXEL_DATA_MID = 0x3;

    public static final int ROW_COUNT_SHIFT = 52;
    public static final int FRAME_FLAGS_SHIFT = 36;

}

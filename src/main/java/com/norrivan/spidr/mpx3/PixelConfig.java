/*
 * Keeps an in-memory 256×256 table of per-pixel configuration words and edits it for two chip
 * layouts, MPX3 flags and MPX3RX fields. It also converts one row into a bit-plane byte stream. A
 * coordinate of 256 addresses every row or column, while other values outside 0..255 raise
 * `SpidrException` before any pixel changes. Configuration calls keep only the mask bit and
 * rebuild the rest, so masking and configuring may come in either order.
 */
package com.norrivan.spidr.mpx3;

import com.norrivan.spidr.SpidrException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;

public class PixelConfig {
    // represents the full pixelconfig mask in RAM
    int[][] _pixelConfig = new int[256][256];

    private static final int ALL_PIXELS  = 256;

    /**
     * A half-open span `[start, end)`: input 256 gives 0..256, input 10 gives 10..11.
     */
    private class Range {
        final int start;
        final int end;

        Range(int input) throws SpidrException {
            if (input == ALL_PIXELS) {
                start = 0;
                end = 256;
            } else if (input < 0 || input > 255) {
                throw new SpidrException("Bad Range");
            } else {
                start = input;
                end = input + 1;
            }
        }
    }

    public PixelConfig() {

    }

    public void resetPixelConfig() {
        // Zeroes every word, mask bits included.
        IntStream.range(0, 256).forEach(y -> Arrays.fill(_pixelConfig[y], 0));
    }

    public void configPixelMpx3(int x, int y, int configtha, int configthb, boolean configtha4,
                                boolean configthb4, boolean gainmode, boolean testbit) throws SpidrException {
        Range rx = new Range(x);
        Range ry = new Range(y);

        boolean invalid_parameter = false;

        // Thresholds carry four bits here. The fifth bit comes separately, as `configtha4` or
        // `configthb4`.
        if (configtha < 0 || configtha > 15) {
            invalid_parameter = true;
        }

        if (configthb < 0 || configthb > 15) {
            invalid_parameter = true;
        }

        if (invalid_parameter) {
            throw new SpidrException("Invalid pixel config parameter");
        }
        for (int yi = ry.start; yi < ry.end; yi++) {
            for (int xi = rx.start; xi < rx.end; xi++) {
                int pcfg = _pixelConfig[yi][xi];

                // The earlier threshold, gain and test bits are dropped; only the mask survives.
                pcfg &= MPX3.CFG_MASKBIT;
                //------
                if ((configtha & 0x1) != 0) {
                    pcfg |= MPX3.CFG_CONFIGTHA_0;
                }
                if ((configtha & 0x2) != 0) {
                    pcfg |= MPX3.CFG_CONFIGTHA_1;
                }
                if ((configtha & 0x4) != 0) {
                    pcfg |= MPX3.CFG_CONFIGTHA_2;
                }
                if ((configtha & 0x8) != 0) {
                    pcfg |= MPX3.CFG_CONFIGTHA_3;
                }
                if (configtha4) {
                    pcfg |= MPX3.CFG_CONFIGTHA_4;
                }
                //------
                if ((configthb & 0x1) != 0) {
                    pcfg |= MPX3.CFG_CONFIGTHB_0;
                }
                if ((configthb & 0x2) != 0) {
                    pcfg |= MPX3.CFG_CONFIGTHB_1;
                }
                if ((configthb & 0x4) != 0) {
                    pcfg |= MPX3.CFG_CONFIGTHB_2;
                }
                if ((configthb & 0x8) != 0) {
                    pcfg |= MPX3.CFG_CONFIGTHB_3;
                }
                if (configthb4) {
                    pcfg |= MPX3.CFG_CONFIGTHB_4;
                }
                if (gainmode) {
                    pcfg |= MPX3.CFG_GAINMODE;
                }
                if (testbit) {
                    pcfg |= MPX3.CFG_TESTBIT;
                }

                _pixelConfig[yi][xi] = pcfg;
            }
        }
    }

    /**
     * For each bit plane from `hi_bit` down to `lo_bit`, packs the 256 columns into 32 bytes, with
     * column `c+k` landing in bit `k` of its byte. Planes 11..0 give 384 bytes, so `bb` needs room
     * for `(hi_bit-lo_bit+1)*32` bytes. If `hi_bit` is below `lo_bit`, the result is empty.
     */
    public void transpose2ByteBuffer(int row, int hi_bit, int lo_bit, ByteBuffer bb) {
        bb.clear();

        int[] pconfig = _pixelConfig[row];
        for(int pixelbit = hi_bit; pixelbit >= lo_bit; pixelbit--){
            int pixelbitmask = 1 << pixelbit;
            for(int column = 0; column < 256; column += 8){
                int bit;
                byte byt = 0;
                byte bitmask = 1;
                for(bit = 0; bit < 8; bit++){
                    if((pconfig[column+bit] & pixelbitmask) != 0) {
                        byt |= bitmask;
                    }
                    bitmask <<= 1;
                }
                bb.put(byt);
            }
        }
        // Leaves the buffer ready to read from position 0 up to the bytes written.
        bb.flip();
    }

    public void configPixelMpx3rx(int x, int y, int discl, int disch, boolean testbit) throws SpidrException {
        Range rx = new Range(x);
        Range ry = new Range(y);

        boolean invalid_parameter = false;

        // Both discriminators are 5-bit, 0..31.
        if (discl < 0 || discl > 31) {
            invalid_parameter = true;
        }

        if (disch < 0 || disch > 31) {
            invalid_parameter = true;
        }

        if (invalid_parameter) {
            throw new SpidrException("Invalid pixel config parameter");
        }

        for (int yi = ry.start; yi < ry.end; yi++) {
            for (int xi = rx.start; xi < rx.end; xi++) {
                int pcfg = _pixelConfig[yi][xi];

                pcfg &= MPX3RX.CFG_MASKBIT; // keep only the mask bit
                // `discl` goes to bits 1..5 and `disch` to bits 6..10. For example, `discl` 3 and
                // `disch` 1 give 0x06 | 0x40 = 0x46, or 0x846 with the test bit.
                pcfg |= (discl << 1);
                pcfg |= (disch << 6);
                if (testbit) {
                    pcfg |= MPX3RX.CFG_TESTBIT;
                }

                _pixelConfig[yi][xi] = pcfg;
            }
        }
    }

    /**
     * The MPX3 mask is 0x0200, while the MPX3RX mask below is bit 0.
     */
    public void setPixelMaskMpx3(int x, int y, boolean b) throws SpidrException {
        setPixelBit(x, y, MPX3.CFG_MASKBIT, b);
    }

    public void setPixelMaskMpx3rx(int x, int y, boolean b) throws SpidrException {
        setPixelBit(x, y, MPX3RX.CFG_MASKBIT, b);
    }

    /**
     * Sets or clears just the bits in `bitmask`, leaving the others as they are.
     */
    public void setPixelBit(int x, int y, int bitmask, boolean b) throws SpidrException {
        Range rx = new Range(x);
        Range ry = new Range(y);

        if (b) {
            for (int yi = ry.start; yi < ry.end; yi++) {
                for (int xi = rx.start; xi < rx.end; xi++) {
                    _pixelConfig[yi][xi] |= bitmask;
                }
            }
        } else {
            for (int yi = ry.start; yi < ry.end; yi++) {
                for (int xi = rx.start; xi < rx.end; xi++) {
                    _pixelConfig[yi][xi] &= ~bitmask;
                }
            }
        }
    }
}

/*
 * Decodes the info-header words of the readout stream. An SOF word resets a word counter; mid
 * words 4 and 5 after it carry a chip id and the upper OMR bits. The EOF word carries the lower
 * OMR bits, from which `eof` derives the pixel geometry fields that `MPX3PixelCollector` uses for
 * unpacking. `write` emits eight header words in the same layout from `chipId` and `omr`.
 */
package com.norrivan.spidr.mpx3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InfoHeader {

    private int infoIndex;
    private int chipId;
    private int omrHigh;
    private OMR omr;
    /**
     * Package-private geometry, read directly by `MPX3PixelCollector`; all zero until `eof` has
     * run.
     */
    int counter_depth;
    int pix_per_word;
    int pixel_mask;
    boolean is_counterh;
    int counter_bits;


    public InfoHeader() {
        this(0, null);
    }

    public InfoHeader(int chipId, OMR omr) {
        this.chipId = chipId;
        this.omr = omr;
    }


    public void accept(long pixelword) {
        // The unsigned shift leaves the top 4 bits as a 0..15 type code.
        int header = (int) (pixelword >>> 60);
        switch (header) {
            case MPX3.INFO_HEADER_MID:
                mid(pixelword);
                break;
            case MPX3.INFO_HEADER_SOF:
                sof();
                break;
            case MPX3.INFO_HEADER_EOF:
                eof(pixelword);
                break;
            default:
                break;

        }
    }


    /**
     * parse footer
     * @param pixelword
     * @return true if packet is dropped
     */
    public boolean eof(long pixelword) {
        // `chipId` stays 0 until mid word 4 supplies one. Until then the previous OMR and geometry
        // are kept.
        if (chipId == 0) {
            return true;
        }

        int omrLowRev = (int) (pixelword & 0xffffffffL);

        // The low word arrives bit-reversed. Reversing it back and placing `omrHigh` in bits
        // 32..47 rebuilds the OMR value.
        omr = new OMR(((long) omrHigh) << 32 | (Integer.reverse(omrLowRev) & 0xffffffffL));

        // `getCountL` masks to 2 bits, so each value 0..3 hits a case.
        switch (omr.getCountL()) {
            case 0:
                counter_depth = 1;
                break;
            case 1:
                counter_depth = 6;
                break;
            case 2:
                counter_depth = 12;
                break;
            case 3:
                counter_depth = 24;
                break;
        }
        // Pixels are packed into the 60 bits below the 4-bit header. Depth 6 gives 10 pixels per
        // word with mask 0x3f; depth 12 gives 5 per word with mask 0xfff. Depth 24 is capped at 12
        // bits, so it arrives as two 12-bit passes.
        counter_bits = Math.min(counter_depth, 12);
        pix_per_word = 60 / counter_bits;
        pixel_mask = (1 << counter_bits) - 1;
        // Mode 1 marks the pass carrying the upper 12 bits of a 24-bit counter.
        is_counterh = omr.getMode() == 1;
        return false;
    }

    public void mid(long pixelword) {

        int low = (int) (pixelword & 0xFFFFFFFF);
        // `infoIndex` counts mid words since the last SOF, starting at 0.
        if (infoIndex == 4) {
            chipId = low;

        } else if (infoIndex == 5) {
            if (chipId != 0) {

                // Keeps the low 16 bits of the bit-reversed low word, and only once a chip id is
                // known.
                omrHigh = Integer.reverse((int) pixelword) & 0xffff;
            }
        }
        infoIndex++;
    }

    public void sof() {
        infoIndex = 0;
    }

    /**
     * Needs 64 bytes remaining and a non-null `omr`. It also switches `bb` to little-endian.
     */
    public void write(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(0x9000000000000000L);
        bb.putLong(0x1000000000000000L);
        bb.putLong(0x1000000000000000L);
        bb.putLong(0x1000000000000000L);
        bb.putLong(0x1000000000000000L);
        // The chip id is the fifth mid word (index 4), matching what `mid` reads back.
        bb.putLong(0x1000000000000000L | (long) chipId);
        bb.putLong(0x1000000000000000L | (long) omr.getHighR());
        // keep the 0xd header intact when the reversed low word has its sign bit set
        bb.putLong(0xd000000000000000L | (omr.getLowR() & 0xffffffffL));
    }

    /**
     * Prints the 64 written bytes as four rows of 16 hex values.
     */
    public static void main(String[] args) {

        InfoHeader ih = new InfoHeader(133176, new OMR(Integer.reverse(239075840)));

        byte[] out = new byte[64];
        ByteBuffer outb = ByteBuffer.wrap(out);

        ih.write(outb);

        for (int i = 0; i < 64; i += 16) {
            for (int ii = i; ii < i+16; ii++) {
                System.out.print(String.format("%02x ", out[ii]));
            }
            System.out.println();
        }
    }
}

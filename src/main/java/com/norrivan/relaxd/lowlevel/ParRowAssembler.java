/*
 * Decodes the data blocks of a parallel readout of four chips into a short array of 14-bit pixel
 * values. processBlock checks each block's sequence number against the next expected one and
 * copies even blocks into the first half of a two-block row buffer and odd blocks into the second
 * half. Once a row's odd block is in, the row is decoded for all four chips together, each chip
 * starting chipStride values after the one before. finish logs how many blocks were skipped.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packed data assembler for parallel read
 * <p>
 * 512 blocks, two blocks per row of 4 chips with 256 columns each,
 * 14 bits per pixel
 *
 */

public class ParRowAssembler implements RowAssembler {

    private static final Logger logger = LoggerFactory.getLogger(ParRowAssembler.class);

    static final int blockSize = 896;
    static final int byteBits = Byte.SIZE;
    static final int pixelBits = 14;
    static final int nChips = 4;
    /**
     * Two blocks of 896 bytes, 1792 in all, hold one row as 14 bit planes of 128 bytes each.
     */
    static final int rowInStride = nChips * blockSize / 2;
    /**
     * Bytes between successive bit planes of the same pixel group.
     */
    static final int bitStride = 128;
    /**
     * Output values per chip: 256 rows of 256 pixels.
     */
    static final int chipStride = 256 * 256;

    /**
     * Precalculated to speed things up: bit j of the index maps to bit 16 * j
     */
    private static final long[] bitmap = {0L, 0x1L, 0x10000L, 0x10001L,
            0x100000000L, 0x100000001L, 0x100010000L, 0x100010001L,
            0x1000000000000L, 0x1000000000001L, 0x1000000010000L, 0x1000000010001L,
            0x1000100000000L, 0x1000100000001L, 0x1000100010000L, 0x1000100010001L};

    /**
     * Local buffer to hold two blocks (one row)
     */
    private final byte[] buff = new byte[rowInStride];

    /**
     * Blocks still expected, starting at 512; skipped blocks are taken off as well.
     */
    private int expected;

    /**
     * Next expected block sequence number
     */
    private int seq = 0;

    /**
     * Counts the number of blocks skipped
     */
    private int missing = 0;

    // -----------------------------

    private final short[] output;
    private final int offset;

    public ParRowAssembler(short[] output, int offset, int length) {
        assert (offset >= 0);
        assert (length >= 0);
        assert (offset + length <= output.length);
        this.output = output;
        this.offset = offset;
        expected = 512;
    }

    @Override
    public void processBlock(ByteBuffer bb) {

        // Example: expecting 10 and getting 13 counts 3 missing and takes 3 off expected, then
        // processes 13 and expects 14 next. A number below the expected one is logged and the
        // block is dropped.
        int eseq = bb.getShort(); // encoded sequence
        int dseq = eseq - seq; // delta
        if (dseq > 0) {
            missing += dseq;
            expected -= dseq;
            // This block takes one of those left, so with none left it lies past the last.
            if (expected <= 0) {
                logger.error("Found block " + eseq + " instead of " + seq);
                return;
            }
        }
        else if (dseq < 0) {
            logger.error("Found block " + eseq + " instead of " + seq);
            return;
        }

        bb.getInt(); // timestamp

        int siz = bb.remaining();

        // A short block fills only part of its half; the rest keeps bytes from the previous row.
        int toCopy = Math.min(blockSize, siz);
        if ((eseq & 1) == 0) {
            bb.get(buff, 0, toCopy);
        }
        else {
            // Odd block 2r+1 completes row r; blocks 6 and 7, for instance, give row 3.
            bb.get(buff, blockSize, toCopy);
            // decode the row
            decodeRow(eseq / 2);
        }

        --expected;
        seq = eseq + 1;

    }

    /**
     * @return true if still expecting data
     */
    @Override
    public boolean expecting() {
        return expected > 0;
    }

    @Override
    public void finish() {
        if (missing > 0) {
            logger.warn("Missing " + missing + " records");
        }
    }

    /**
     * Rebuilds 256 pixels of one row for each of the four chips. The row buffer is bit-sliced: for
     * pixel group g, bytes 2g and 2g+1 of each 128-byte plane hold one bit of 16 pixels, four per
     * nibble. The 14 planes run from the most significant bit to the least.
     */
    void decodeRow(int row) {

        int outIndex = offset + row * 256;

        for (int group = 0; group < 64; ++group) {

            long pat0 = 0;
            long pat1 = 0;
            long pat2 = 0;
            long pat3 = 0;

            int ix = 2 * group;
            for (int b = 0; b < pixelBits; ++b) {
                byte b1 = buff[ix];
                // bitmap spreads a nibble's four bits into four 16-bit lanes, so each shift adds
                // one bit to four pixels at once, and after 14 planes each lane holds a 14-bit
                // value. Example: nibble 1010 adds bits 48 and 16, a 1 for the first and third
                // pixels.
                pat0 = (pat0 << 1) | bitmap[b1 >> 4 & 0x0F];
                pat1 = (pat1 << 1) | bitmap[b1 & 0x0F];

                byte b2 = buff[ix + 1];
                pat2 = (pat2 << 1) | bitmap[b2 >> 4 & 0x0F];
                pat3 = (pat3 << 1) | bitmap[b2 & 0x0F];

                ix += bitStride;
            }

            int ox = outIndex;

            // The low nibble of the second byte belongs to the first chip, then the high nibble of
            // that byte, then the low and high nibbles of the first byte. Within a nibble the
            // highest bit is the leftmost pixel.
            output[ox] = (short) (pat3 >> 48 & 0x3FFF);
            output[ox + 1] = (short) (pat3 >> 32 & 0x3FFF);
            output[ox + 2] = (short) (pat3 >> 16 & 0x3FFF);
            output[ox + 3] = (short) (pat3 & 0x3FFF);

            ox += chipStride;
            output[ox] = (short) (pat2 >> 48 & 0x3FFF);
            output[ox + 1] = (short) (pat2 >> 32 & 0x3FFF);
            output[ox + 2] = (short) (pat2 >> 16 & 0x3FFF);
            output[ox + 3] = (short) (pat2 & 0x3FFF);

            ox += chipStride;
            output[ox] = (short) (pat1 >> 48 & 0x3FFF);
            output[ox + 1] = (short) (pat1 >> 32 & 0x3FFF);
            output[ox + 2] = (short) (pat1 >> 16 & 0x3FFF);
            output[ox + 3] = (short) (pat1 & 0x3FFF);

            ox += chipStride;
            output[ox] = (short) (pat0 >> 48 & 0x3FFF);
            output[ox + 1] = (short) (pat0 >> 32 & 0x3FFF);
            output[ox + 2] = (short) (pat0 >> 16 & 0x3FFF);
            output[ox + 3] = (short) (pat0 & 0x3FFF);

            // Four pixels per group, so 64 groups cover 256 columns.
            outIndex += 4;
        }

    }

}

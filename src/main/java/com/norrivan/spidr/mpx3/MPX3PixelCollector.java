/*
 * Unpacks the 64-bit readout words of one frame into an int array of 256-pixel rows. The top 4
 * bits of each word choose the action. Info-header words update an `InfoHeader` that fixes pixel
 * width. Row-start and mid words unpack pixels into a 256-slot row buffer. Row-end and frame-end
 * words finish that row and copy it to `offset + row*256`. Frame-end sets `full`, which
 * `FrameAssembler` polls; `clear` must run before the next frame.
 */
package com.norrivan.spidr.mpx3;

import com.norrivan.spidr.PixelCollector;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPX3PixelCollector implements PixelCollector {
    private final static Logger logger = LoggerFactory.getLogger(MPX3PixelCollector.class);

    private int index;
    /**
     * `temp` holds the row being assembled; `index` is its next free slot.
     */
    private final int[] temp = new int[256];

    private final boolean _applyLut;

    /**
     * Must hold `offset` plus 256 entries past the highest row number written.
     */
    private final int[] pixels;
    private final int offset;

    /**
     * Starting at -1 makes the first counted row 0.
     */
    private int rownr = -1;
    private boolean full = false;
    private int flags;
    private final InfoHeader infoHeader;

    public MPX3PixelCollector(int[] buff, int offset, boolean applyLut) {
        this.pixels = buff;
        this.offset = offset;
        _applyLut = applyLut;
        infoHeader = new InfoHeader();
    }

    @Override
    public void add(long pixelword){
        assert !full;
        int header = (int) (pixelword >>> 60);
        switch (header) {
            case MPX3.INFO_HEADER_MID:
                infoHeader.mid(pixelword);
                break;
            case MPX3.INFO_HEADER_SOF:
                infoHeader.sof();
                break;
            case MPX3.PIXEL_DATA_SOF:
            case MPX3.PIXEL_DATA_SOR:
                // Falls through: start words reset the row, then unpack their own pixels like a
                // mid word.
                index = 0;
                Arrays.fill(temp, 0);
            case MPX3.PIXEL_DATA_MID:
                // Caps unpacking at the free slots. At 12 bits (5 per word), SOR plus 50 mid words
                // fill 255 slots and the end word supplies the last one. Before any info EOF,
                // `pix_per_word` is 0 and nothing is unpacked.
                int end = Math.min(infoHeader.pix_per_word, 256 - index);
                for (int j = 0; j < end; j++) {
                    assert index < 256;
                    // The lowest bits hold the first pixel of the word.
                    temp[index] = (int) (pixelword & infoHeader.pixel_mask);
                    pixelword >>= infoHeader.counter_bits;
                    index++;
                }
                break;

            // Falls through, so a frame end also completes the last row.
            case MPX3.PIXEL_DATA_EOF:
                full = true;
                flags = (int) ((pixelword & MPX3.FRAME_FLAGS_MASK) >> MPX3.FRAME_FLAGS_SHIFT);
            case MPX3.PIXEL_DATA_EOR:
                // With the LUT, the row comes from the word's 8-bit row field. Otherwise rows are
                // numbered in arrival order.
                if (_applyLut) {
                    rownr = (int) ((pixelword & MPX3.ROW_COUNT_MASK) >> MPX3.ROW_COUNT_SHIFT);
                } else {
                    rownr++;
                }

                assert ((256 - index) <= infoHeader.pix_per_word);

                // read rest of word
                while (index < 256) {
                    temp[index] = (int) (pixelword & infoHeader.pixel_mask);
                    pixelword >>= infoHeader.counter_bits;
                    index++;
                }

                // For example, offset 0 and row 3 start at index 768.
                int jd = offset + rownr * 256;
                // Upper-counter pass of 24-bit mode: these bits are ORed in above bit 12 of the
                // same pixels that the lower counter filled.
                if ((infoHeader.counter_depth == 24) && (infoHeader.is_counterh)) { // merge the two 12-bit counters
                    for (int j = 0; j < 256; j++) {
                        pixels[jd++] |= (temp[j] << 12);
                    }
                } else {
                    System.arraycopy(temp, 0, pixels, jd, 256);
                }
                break;

            case MPX3.INFO_HEADER_EOF:
                infoHeader.eof(pixelword);
                break;

            default:
                logger.warn(String.format("Hdr1: %01x", header));
                break;
        }

        // Runs once per frame, because `add` must not be called again until `clear` resets `full`.
        // The whole `pixels` array is passed.
        if (full && _applyLut) {
            switch (infoHeader.counter_depth) {
                case 6:
                    Rx6BitsLut.apply(pixels);
                    break;
                case 12:
                    Rx12BitsLut.apply(pixels);
                    break;
                case 24:
                    if(infoHeader.is_counterh) // merge the counters
                        Rx12BitsLut.apply24(pixels);
                    break;
            }
        }
    }
    /**
     * Only the row counter and `full` reset. `temp`, `index` and the header geometry persist into
     * the next frame.
     */
    public void clear(){
        rownr = -1;
        full = false;
    }

    public boolean isFull(){
        return full;
    }

}

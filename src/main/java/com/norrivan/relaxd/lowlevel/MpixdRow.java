/*
 * Payload holding one row block: frame count, block number, a timestamp, then 896 data bytes.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

/**
 * RELAXD/MPIXD message wrapper to hold a packaged row block
 */
class MpixdRow extends MpixdData {

    short framecnt;
    short number;
    int timestamp;
    ByteBuffer bytes;

    MpixdRow(int framec, int num, ByteBuffer data) {
        // Truncated to 16 bits, so 70000 becomes 4464.
        framecnt = (short) framec;
        number = (short) num;
        // Whole seconds since the epoch, cut to 32 bits.
        timestamp = (int) (System.currentTimeMillis() / 1000);
        bytes = data;
    }

    @Override
    public void toByteBuffer(ByteBuffer bb) {
        bb.putShort(framecnt);
        bb.putShort(number);
        bb.putInt(timestamp);
        if (bytes != null) {
            bb.put(bytes.slice());
        }
        else {
            // Without data, the 896 data bytes are skipped, leaving whatever the buffer held
            // there.
            bb.position(bb.position() + 128 * 7);
        }
    }

    @Override
    public int size() {
        return 2 + 2 + 4 + 128 * 7;
    }

}

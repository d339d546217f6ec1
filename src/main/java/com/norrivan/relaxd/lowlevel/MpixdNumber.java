package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

/**
 * RELAXD/MPIXD message wrapper to hold a single number
 */
class MpixdNumber extends MpixdData {

    int number;

    MpixdNumber(int n) {
        number = n;
    }

    @Override
    public void toByteBuffer(ByteBuffer bb) {
        // One int, 4 bytes, matching size().
        bb.putInt(number);
    }

    @Override
    public int size() {
        return 4;
    }

}

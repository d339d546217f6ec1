/*
 * Payload carrying an array of longs, written last element first.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

/**
 * RELAXD/MPIXD message wrapper to hold an FSR
 */
public class MpixdFsr extends MpixdData {

    final long[] fsr;

    MpixdFsr(long[] fsr) {
        this.fsr = fsr;
    }

    @Override
    public void toByteBuffer(ByteBuffer bb) {
        // Reverse order: for four longs, fsr[3] is written first and fsr[0] last.
        for (int i = fsr.length - 1; i >= 0; --i) {
            bb.putLong(fsr[i]);
        }
    }

    @Override
    public int size() {
        // Fixed at 32 bytes, which is four longs.
        return 32;
    }

}

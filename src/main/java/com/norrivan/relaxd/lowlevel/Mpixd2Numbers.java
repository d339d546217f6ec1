package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

/**
 * RELAXD/MPIXD message wrapper to hold a pair of numbers
 */
class Mpixd2Numbers extends MpixdData {

    int number1, number2;

    Mpixd2Numbers(int n1, int n2) {
        number1 = n1;
        number2 = n2;
    }

    @Override
    public void toByteBuffer(ByteBuffer bb) {
        // Writes 8 bytes, number1 first, in the buffer's byte order.
        bb.putInt(number1);
        bb.putInt(number2);
    }

    @Override
    public int size() {
        return 8;
    }

}

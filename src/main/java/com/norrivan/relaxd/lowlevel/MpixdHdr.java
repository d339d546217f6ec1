/*
 * Eight-byte message header: the type, then the payload length.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

/**
 * RELAXD/MPIXD message wrapper
 */
class MpixdHdr {

    final int HEADER_SIZE = 8;

    int type;
    int length;


    MpixdHdr() {
    }

    MpixdHdr(int type) {
        this.type = type;
    }

    public void toByteBuffer(ByteBuffer bb) {
        bb.putInt(type);
        // Length is derived as size() minus the header, so subclasses that grow size() get their
        // payload length here.
        bb.putInt(size() - HEADER_SIZE);
    }

    public int size() {
        return HEADER_SIZE;
    }

}

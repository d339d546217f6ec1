/*
 * Message made of the header plus one payload, serialised into a reusable buffer.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

/**
 * RELAXD/MPIXD message wrapper
 */
class MpixdMsg extends MpixdHdr {

    MpixdData data;

    MpixdMsg() {
    }

    MpixdMsg(int type, MpixdData d) {
        super(type);
        data = d;
        length = data.size();
    }

    @Override
    public void toByteBuffer(ByteBuffer bb) {
        // Clears the buffer first and flips it at the end, so it holds exactly size() bytes ready
        // to read. A row payload of 904 bytes gives a 912-byte message.
        bb.clear();
        super.toByteBuffer(bb);
        data.toByteBuffer(bb);
        bb.flip();
    }

    public void setData(MpixdData d) {
        data = d;
        length = data.size();
    }

    @Override
    public int size() {
        // Needs data set; the no-argument constructor leaves it null until setData.
        return super.size() + data.size();
    }

}

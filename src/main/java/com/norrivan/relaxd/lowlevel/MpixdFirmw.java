/*
 * Wraps one 256-byte firmware page for sending, taken from a larger buffer.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

/**
 * RELAXD/MPIXD message wrapper to hold firmware page info
 */
class MpixdFirmw extends MpixdData {

    short page;
    ByteBuffer bytes;

    /**
     * The constructor expects data positioned at page*256 and moves it 256 bytes on, so successive
     * pages walk the buffer: page 3 starts at 768 and leaves 1024. The asserts run only when
     * assertions are enabled.
     */
    MpixdFirmw(int page, ByteBuffer data) {
        this.page = (short) page;
        int pos = data.position();
        assert (pos == page * 256);
        bytes = data.slice();
        assert (bytes.limit() >= 256);
        bytes.limit(256);
        data.position(pos + 256);
    }

    @Override
    public void toByteBuffer(ByteBuffer bb) {
        bb.putShort(page);
        bb.put(bytes.slice());
    }

    /**
     * Two bytes of page number plus the 256-byte page.
     */
    @Override
    public int size() {
        return 2 + 256;
    }

}

package com.norrivan.pool;

import java.nio.ByteBuffer;

import sun.misc.Cleaner;
import sun.nio.ch.DirectBuffer;

/**
 * Direct byte buffer holding one packet, with its sequence number.
 */
public class PacketContainer implements Cleanable {
    private final ByteBuffer buffer;

    public PacketContainer(int size) {
        buffer = ByteBuffer.allocateDirect(size);
    }
    
    public int seq;
    
    public final void clear() {
        buffer.clear();
    }       
    
    public final ByteBuffer getValue() {
        return buffer;
    }
    
    public boolean isEmpty() {
        return buffer.position() == 0;
    }
    
    @Override
    public void clean() {
        // Frees the direct memory at once instead of waiting for garbage collection; the buffer
        // must not be used afterwards.
        final DirectBuffer db = (DirectBuffer) buffer ;
        final Cleaner c = db.cleaner() ;
        if (c != null) {
            c.clean();
        }
    }
    
}

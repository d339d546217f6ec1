/*
 * Wraps one direct ByteBuffer as a poolable packet slot with a public sequence number. clear
 * resets position and limit for refilling, isEmpty reports whether nothing has been written since,
 * and clean releases the buffer's native memory through Unsafe.
 */
package com.norrivan.pool;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * Direct byte buffer holding one packet, with its sequence number.
 */
public class PacketContainer implements Cleanable {
    /**
     * Read from the private theUnsafe field by reflection; any failure aborts class
     * initialization.
     */
    private static final Unsafe UNSAFE;
    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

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
        // Frees the direct memory at once, so the buffer must not be used after clean.
        UNSAFE.invokeCleaner(buffer);
    }
    
}

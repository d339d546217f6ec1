package com.norrivan.pool;

/**
 * Pool of reusable objects.
 * @param <T> pooled object type
 */
public interface ObjectPool<T extends Cleanable> {

    int capacity();

    T take();

    /**
     * Pools that keep objects override this; the default just disposes of the object.
     */
    default void release(T t) {
        t.clean();
    }

    interface Factory<T> {
        T create();
    }
}

package com.norrivan.pool;

import java.lang.reflect.Array;

/**
 * Fixed ring of preallocated objects; taking cycles through them and releasing is a no-op.
 * @param <T> pooled object type
 */
public class ArrayObjectPool<T extends Cleanable> implements ObjectPool<T> {
    
    private final T[] pool;
    private final int mask;
    private int nextIx;
    
    public ArrayObjectPool(Factory<T> factory, int capacity) {
        mask = capacity - 1;
        assert (mask & capacity) == 0; // must be power of 2 in this simple implementation
        T first = factory.create();
        // The array's element type is taken from the first created object, so every later factory
        // result must be assignable to that runtime class.
        pool = (T[]) Array.newInstance(first.getClass(), capacity);
        pool[0] = first;
        for (int i = 1; i < capacity; ++i) {
            pool[i] = factory.create();
        }
        nextIx = 0;
    }

    @Override
    public int capacity() {
        return mask + 1;
    }

    @Override
    public final T take() {
        T result = pool[nextIx];
        // Wraps with the mask, so with capacity 8 index 7 goes back to 0; callers get the same
        // object again after capacity takes.
        nextIx = (nextIx + 1) & mask;
        return result;
    }

    @Override
    public final void release(T t) {}

    public interface Factory<T> {
        T create();
    }
}

package com.norrivan.pool;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Lock-free stack of pooled objects; creates new ones when empty.
 * @param <T> pooled object type
 */
public class DengObjectPool<T extends Cleanable> implements ObjectPool<T> {
    private final Factory<T> factory;
    private final AtomicReferenceArray<T> objects;
    private final AtomicInteger top = new AtomicInteger(0);
    
    public DengObjectPool(Factory<T> factory, int cap) {
        this.factory = factory;
        this.objects = new AtomicReferenceArray<>(cap);
    }
    
    @Override
    public T take() {
        for(;;) {
            int n = top.get();
            if (n == 0) {
                // An empty stack never blocks; a fresh object is made instead.
                return factory.create();
            }
            // The slot is claimed first, then emptied; a null slot means a releaser has raised top
            // but not yet stored, so the taker waits for that store.
            if (top.compareAndSet(n, n - 1)) {
                T e;
                while ((e = objects.getAndSet(n - 1, null)) == null) {
                    Thread.onSpinWait();
                }
                return e;
            }
        }
    }
    
    @Override
    public void release(T e) {
        int n;
        do {
            n = top.get();
            // When full, the object is cleaned and dropped rather than stored.
            if (n == objects.length()) {
                e.clean();
                return;
            }
        } while (!top.compareAndSet(n, n + 1));
        // The slot may still hold an object that a taker has claimed but not yet emptied.
        while (!objects.compareAndSet(n, null, e)) {
            Thread.onSpinWait();
        }
    }
    
    @Override
    public int capacity() {
        return objects.length();
    }
}

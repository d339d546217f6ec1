/*
 * Pool that never reuses anything: each take builds a new object from the factory, and the
 * inherited release only calls clean on it. The capacity passed in is reported back, never
 * enforced.
 */
package com.norrivan.pool;

public class DummyObjectPool<T extends Cleanable> implements ObjectPool<T> {
    private final Factory<T> factory;
    private final int capacity;
    
    public DummyObjectPool(Factory<T> factory, int capacity) {
        this.factory = factory;
        this.capacity = capacity;
    }
    
    @Override
    public int capacity() {
        return capacity;
    }
                  
    @Override
    public final T take() {
        return factory.create();
    }
}

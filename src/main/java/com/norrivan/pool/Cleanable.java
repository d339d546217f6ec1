/*
 * Hook that pools call on an object they release or drop.
 */
package com.norrivan.pool;

public interface Cleanable {
    void clean();
}

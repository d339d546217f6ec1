package com.norrivan.spidr;

import java.nio.LongBuffer;

/**
 * Collector for a stream of pixel addresses. Implementations must provide an
 * accumulator supporting the {@code add} method and defining which pixels are
 * to be incremented.
 *
 */
public interface PixelCollector {

	/**
	 * Increment the accumulator at given position.
	 * @param pixdata pixel data word
	 */
	public void add(long pixdata);

	/**
	 * Clear accumulator data.
	 */
	public void clear();

	
	/**
	 * Optionally signal completed accumulation.
	 * This might be used to make a waiting reader return immediately.
	 * @return true when the accumulation is complete
	 */
	public default boolean isFull(){
		// Returns false by default, so a reader waits its full time unless an implementation
		// reports completion.
		return false;
	}

	/**
	 * Add a stream of pixel addresses to the collector.
	 * @param lb buffer of pixel data words
	 */
	public default void accept(LongBuffer lb){
		// Consumes the buffer from position to limit, leaving it with no remaining data.
		while(lb.hasRemaining()){
			add(lb.get());
		}
	}
	
}

package com.norrivan.spidr;

/**
 * Factory to create a PixelCollector for the given begin of a chunk of pixel
 * data.
 *
 */
public interface PixelCollectorFactory {

	/**
	 * chunkStart is the index of the first pixel of the chunk; SpidrDaq passes multiples of
	 * 256*256 added to its offset.
	 */
	public PixelCollector create(int chunkStart);
	
}

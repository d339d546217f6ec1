package com.norrivan.spidr;

import com.norrivan.PixelMode;

/**
 * Read-only interface to acquisition parameters.
 *
 */
public interface AcqParams extends com.norrivan.AcqParams {

	/**
	 * Pixel mode of the acquisition, in addition to the inherited parameters.
	 */
	PixelMode getPixelMode();

}

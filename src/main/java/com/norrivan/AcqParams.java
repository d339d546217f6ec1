package com.norrivan;

/**
 * Minimal interface for controller acquisition parameters required by controller for Pixel setup.
 */
public interface AcqParams {

	/** 
	 * Determines polarity of incoming pulses (positive = electrons, negative = holes)
	 * Needed for pixel setup
	 */
	boolean isPolarityPositive();
	
	/** Determines shutter mode */
	int getShutterMode();

	/** 
	 * Determines number of frames
	 * Needed for continuous counting mode only
	 */
	int getAcqCount();

	/** 
	 * Determines acquisiton time in seconds.
	 * Needed for continuous counting mode only
	 */
	double getTime();

	/** 
	 * Determines frequency in Hertz (1000 / freqms)
	 * Needed for charge summing mode only
	 */
	int getFreq();
}

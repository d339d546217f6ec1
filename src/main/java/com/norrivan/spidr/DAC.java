package com.norrivan.spidr;

/**
 * Interface for providing information about DACs.
 *
 */
public interface DAC {

	/**
	 * Numeric identifier of the DAC.
	 */
	int code();

	String getName();

	/**
	 * Number of bits in the DAC value.
	 */
	int getBits();

	int getDflt();

}

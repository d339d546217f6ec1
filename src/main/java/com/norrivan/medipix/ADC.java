/*
 * Analog input channels read from the controller; the 8-bit maximum 255 corresponds to 3.3.
 */
package com.norrivan.medipix;

public enum ADC {

	MPIX0_DAC_I,
	MPIX1_DAC_I,
	MPIX2_DAC_I,
	MPIX3_DAC_I,
	MPIXA_CURRENT_I,
	MPIXD_CURRENT_I,
	MPIXA_VOLTAGE_I,
	MPIXD_VOLTAGE_I;

	public static final int RESOLUTION = 8; // digital resolution
	public static final int DIGITAL_MAX_VALUE = (1 << RESOLUTION) - 1;
	public static final float ANALOG_MAX_VALUE = 3.3f;
}

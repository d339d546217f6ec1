/*
 * Output channels written by the controller; 12 bits give a digital maximum of 4095 for 2.0.
 */
package com.norrivan.medipix;

public enum DAC {

	MPIX0_I,
	MPIX1_I,
	MPIX2_I,
	MPIX3_I,
	BIAS_ADJUST_I,
	VDD_ADJUST_I,
	TESTPULSE_A_I,
	TESTPULSE_B_I;

	public static final int RESOLUTION = 12; // digital resolution
	public static final int DIGITAL_MAX_VALUE = (1 << RESOLUTION) - 1;
	public static final float ANALOG_MAX_VALUE = 2.0f;
}

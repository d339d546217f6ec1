/*
 * Maps a device error word to an error constant by its low byte, giving null past the last
 * constant.
 */
package com.norrivan.spidr;

/**
 * Error codes reported by the device.
 */
public enum ERR
{
	NONE,

	UNKNOWN_CMD,

	MSG_LENGTH,

	SEQUENCE,

	ILLEGAL_PAR,

	NOT_IMPLEMENTED,

	TPX3_HARDW,

	ADC_HARDW,

	DAC_HARDW,

	MON_HARDW,

	FLASH_STORAGE;

	static ERR byId(int err) {
		int errid = err & 255;
		// Example: 0x0305 keeps byte 5, NOT_IMPLEMENTED; bytes 11 to 255 give null.
		return errid >= values().length ? null : values()[errid];
	}

}

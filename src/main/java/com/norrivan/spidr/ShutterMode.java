/*
 * Lists five shutter modes, each with a one-hot mask whose bit index equals its ordinal.
 */
package com.norrivan.spidr;

public enum ShutterMode {
	PEXSTART_NEXSTOP(1, "PEXSTART_NEXSTOP"),
	NEXSTART_PEXSTOP(1<<1, "NEXSTART_PEXSTOP"),
	PEXSTART_TIMERSTOP(1<<2, "PEXSTART_TIMERSTOP"),
	NEXSTART_TIMERSTOP(1<<3, "NEXSTART_TIMERSTOP"),
	AUTOTRIGSTART_TIMERSTOP(1<<4, "AUTOTRIGSTART_TIMERSTOP"),
	;

	public final int mask;
	/** name of the enum value. */
	public final String name;

	private ShutterMode(int mask, String name) {
		this.mask = mask;
		this.name = name;
	}
	
	/**
	 * Uses the lowest set bit: mask 4 gives index 2, PEXSTART_TIMERSTOP.
	 */
	static ShutterMode byMask(int mask){
        return ShutterMode.values()[Integer.numberOfTrailingZeros(mask)];
	}

}

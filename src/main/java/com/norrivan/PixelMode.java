package com.norrivan;

/**
 * Cicada's pixel modes - required to be available here
 */
public interface PixelMode {
	
	/**
	 * Ordinal and name match those of an enum implementing this interface.
	 */
	public int ordinal();

	public String name();

	public String getDescription();
}

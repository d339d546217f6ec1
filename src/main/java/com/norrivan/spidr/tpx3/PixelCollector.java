/*
 * Supplies default decoders for fields of a 64-bit pixel word. Several getters read the same bits
 * under different names: TOA and iTOT read bits 30-43, TOT and event counter read bits 20-29, and
 * hit counter and fine TOA read bits 16-19. The meaning of a field therefore depends on which
 * collector reads it. decodeAddress passes the word from bit 44 up, header included, with an
 * arithmetic shift.
 */
package com.norrivan.spidr.tpx3;

import com.norrivan.spidr.TPX3;

public interface PixelCollector extends com.norrivan.spidr.PixelCollector {

	public default int decodeAddress(final long pixdata) {
		return TPX3.decodeAddress((int) (pixdata >> 44));
	}

	public default int getTime(final long pixdata) {
		return (int) (pixdata & 0xffffL);
	}

	public default int getTOA(final long pixdata) {
		return (int) ((pixdata >> 30) & 0x3fffL);
	}

	public default int getTOT(final long pixdata) {
		return (int) ((pixdata >> 20) & 0x3ffL);
	}

	public default int getITOT(final long pixdata) {
		return (int) ((pixdata >> 30) & 0x3fffL);
	}

	public default int getEventCounter(final long pixdata) {
		return (int) ((pixdata >> 20) & 0x3ffL);
	}

	public default int getHitCounter(final long pixdata) {
		return (int) ((pixdata >> 16) & 0x0f);
	}

	public default int getFTOA(final long pixdata) {
		return (int) ((pixdata >> 16) & 0x0f);
	}

	/** data driven: header nibble 0xB */
	public default boolean isDataDriven(final long pixdata) {
		return (pixdata >>> 60) == 11;
	}

	/** sequential: header nibble 0xA */
	public default boolean isSequential(final long pixdata) {
		return (pixdata >>> 60) == 0xa;
	}

	/** pixel data: header nibble 0xA or 0xB */
	public default boolean isPixel(final long pixdata) {
		// Checks that the top three bits are 101, leaving bit 60 free.
		return (pixdata >>> 61) == 5;
	}

}

/*
 * Adds the iTOT value shifted into the upper 16 bits, plus the event count in the lower 16, to the
 * pixel's int.
 */
package com.norrivan.spidr.tpx3;

public class EventCount_iTOTCollector extends IntPixelCollector {

	public EventCount_iTOTCollector(int[] buff, int offset) {
		super(buff, offset);
	}

	@Override
	public void add(final long pixdata) {
		buff[offset + decodeAddress(pixdata)] += (getITOT(pixdata) << 16) + getEventCounter(pixdata);
	}

}

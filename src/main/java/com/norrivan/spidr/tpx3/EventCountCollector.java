/*
 * Adds each packet's 10-bit field at bits 20-29 to the pixel's short count. The sum wraps on
 * overflow.
 */
package com.norrivan.spidr.tpx3;

public class EventCountCollector extends ShortPixelCollector {

	public EventCountCollector(short[] buff, int offset) {
		super(buff, offset);
	}

	@Override
	public void add(final long pixdata) {
		buff[offset + decodeAddress(pixdata)] += (short) getEventCounter(pixdata);
	}

}

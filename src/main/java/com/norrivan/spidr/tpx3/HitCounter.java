/*
 * Counts one per packet, saturating at Short.MAX_VALUE.
 */
package com.norrivan.spidr.tpx3;

public class HitCounter extends ShortPixelCollector {

	public HitCounter(short[] buff, int offset) {
		super(buff, offset);
	}

	@Override
	public void add(final long pixdata) {
		int index = offset + decodeAddress(pixdata);
		short current = buff[index];
		if (current < Short.MAX_VALUE)
			buff[index] = (short) (current + 1);
	}

}

/*
 * Adds each packet's 4-bit field at bits 16-19 to the pixel's short count.
 */
package com.norrivan.spidr.tpx3;

public class HitCountCollector extends ShortPixelCollector {

	public HitCountCollector(short[] buff, int offset) {
		super(buff, offset);
	}

	@Override
	public void add(final long pixdata) {
		buff[offset + decodeAddress(pixdata)] += (short) getHitCounter(pixdata);
	}

}

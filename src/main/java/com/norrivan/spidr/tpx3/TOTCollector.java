package com.norrivan.spidr.tpx3;

/**
 * Accumulates TOT and saturates at 32767. Since TOT is at most 1023, an overflow shows as a
 * negative sum: 32700+100 wraps negative and stores 32767.
 */
public final class TOTCollector extends ShortPixelCollector {

	public TOTCollector(short[] buff, int offset) {
		super(buff, offset);
	}

	@Override
	public void add(final long pixdata) {
		int index = offset + decodeAddress(pixdata);
		short val = buff[index];
		if (val < Short.MAX_VALUE) {
			val += (short) getTOT(pixdata);
			buff[index] = val < 0 ? Short.MAX_VALUE : val;
		}
	}
}

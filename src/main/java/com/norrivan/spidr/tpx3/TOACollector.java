/*
 * Overwrites each pixel with its 14-bit TOA minus the shutter start, masked to 14 bits, so toa 5
 * with start 10 gives 16379.
 */
package com.norrivan.spidr.tpx3;

public class TOACollector extends ShortPixelCollector {

	long sStart;

	public TOACollector(short[] buff, int offset, long shutterStart) {
		super(buff, offset);
		sStart = shutterStart;
		System.out.println("Start " + String.format("%8x", shutterStart));
	}

	int count = 50;

	@Override
	public void add(final long pixdata) {
		int toa = getTOA(pixdata);
		if (count > 0) {
			--count;
		}
		buff[offset + decodeAddress(pixdata)] = (short) (((toa - sStart)) & 0x3fffl);

	}

	/**
	 * Converts Gray code to binary by XOR-folding shifted copies, so 110 becomes 100.
	 */
	static int grayToBinary32(int num) {
		num = num ^ (num >> 16);
		num = num ^ (num >> 8);
		num = num ^ (num >> 4);
		num = num ^ (num >> 2);
		num = num ^ (num >> 1);
		return num;
	}
}

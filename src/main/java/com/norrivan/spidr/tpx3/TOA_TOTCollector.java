/*
 * The low half keeps a running TOT sum and the upper half is replaced by the latest TOA.
 */
package com.norrivan.spidr.tpx3;

public class TOA_TOTCollector extends IntPixelCollector {

	public TOA_TOTCollector(int[] buff, int offset) {
		super(buff, offset);
	}

	@Override
	public void add(final long pixdata) {
		int index = offset + decodeAddress(pixdata);
		int tot = (buff[index] & 0xffff) + getTOT(pixdata);
		buff[index] = (getTOA(pixdata) << 16) + tot;
	}

}

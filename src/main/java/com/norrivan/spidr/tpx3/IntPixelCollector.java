/*
 * Each collector owns 65536 ints, one 256x256 frame, starting at offset. clear zeroes only that
 * range.
 */
package com.norrivan.spidr.tpx3;

import java.util.Arrays;

public abstract class IntPixelCollector implements PixelCollector {

	protected final int[] buff;
	protected final int offset;

	public IntPixelCollector(int[] buff, int offset) {
		this.buff = buff;
		this.offset = offset;
	}

	@Override
	public void clear() {
		Arrays.fill(buff, offset, offset + 65536, 0);
	}

}

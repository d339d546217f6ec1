/*
 * Each collector owns 65536 shorts starting at offset. Subclass sums wrap at 16 bits unless they
 * check.
 */
package com.norrivan.spidr.tpx3;

import java.util.Arrays;

public abstract class ShortPixelCollector implements PixelCollector {

	protected final short[] buff;
	protected final int offset;

	public ShortPixelCollector(short[] buff, int offset) {
		this.buff = buff;
		this.offset = offset;
	}

	@Override
	public void clear() {
		Arrays.fill(buff, offset, offset + 65536, (short) 0);
	}

}

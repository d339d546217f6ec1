/*
 * Holds a 256-bit set of column flags, either empty or loaded from big-endian longs.
 */
package com.norrivan.spidr.tpx3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;

public class Ctpr {

	private final BitSet content;

	public Ctpr() {
		content = new BitSet(256);
	}

	public Ctpr(ByteBuffer bb) {
		// slice() leaves the caller's buffer position untouched, and the long view covers only its
		// remaining bytes.
		bb = bb.slice().order(ByteOrder.BIG_ENDIAN);
		content = BitSet.valueOf(bb.asLongBuffer());
	}

	public void setCtprBit(int col, int val) {
		// XOR with 0xc0 flips bits 6 and 7, so column 0 maps to bit 192 and column 200 maps to bit
		// 8.
		col ^= 0xc0;// remap column index to bit position
		if (val == 0)
			content.clear(col);
		else
			content.set(col);
	}

	public long[] toLongArray() {
		return content.toLongArray();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Ctpr ? content.equals(((Ctpr) other).content) : false;
	}

	@Override
	public String toString() {
		return "CTPR" + content.toString();
	}

}

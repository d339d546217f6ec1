/*
 * Implementations take sequence-numbered data blocks through processBlock while expecting() is
 * true, then finish() reports how many went missing.
 */
package com.norrivan.relaxd.lowlevel;

import java.nio.ByteBuffer;

public interface RowAssembler {

	void processBlock(ByteBuffer buf);

	boolean expecting();

	void finish();
}

package com.norrivan;

/**
 * A descriptive item whose flags decide whether it can be written and whether it is re-read on
 * every refresh.
 */
public interface InfoItem {

	public int ordinal();

	public String getDesc();

	public int getFlags();

	public String getName();

	public TYPE getType();

	/** Whether device must be contacted periodically for current value or only on request */
	public boolean needsRefresh();
}

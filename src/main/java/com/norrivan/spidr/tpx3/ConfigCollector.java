/*
 * Overwrites each pixel's slot with the 6-bit field at bits 30-35 of its packet.
 */
package com.norrivan.spidr.tpx3;

public class ConfigCollector extends ShortPixelCollector {

	public ConfigCollector(short[] buff, int offset) {
		super(buff, offset);
	}

	@Override
	public void add(final long pixdata) {
		buff[offset + decodeAddress(pixdata)] = (short) ((pixdata >> 30) & 0x3fL);
	}

}

/*
 * Names three Timepix3 pixel readout modes, each with a human-readable description.
 */
package com.norrivan.spidr.tpx3;

import com.norrivan.PixelMode;

public enum Tpx3PixelMode implements PixelMode {
    TOA_TOT("ToA & ToT"), TOA("Only ToA"), EVT_ITOT("Event Count & Integral ToT");

    final String description;

    Tpx3PixelMode(String description) {
        this.description = description;
    }

    @Override
	public String getDescription() {
        return description;
    };

}

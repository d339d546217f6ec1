/*
 * Relaxd device info adding timer limits, in seconds.
 */
package com.norrivan.relaxd;

import com.norrivan.medipix.ChipSet;

public class DevInfo extends com.norrivan.medipix.DevInfo {

    /**
     * (2^32 − 1) × 1e-5 s = 42949.67295 s.
     */
    public final double timerMaxVal = 42949.67295; // 32-bit counter in 10us steps
    public final double timerMinVal = 1e-5; // 10us
    public final double timerStep = 1e-5; // 10us
    
    public DevInfo(String name, ChipSet chipSet) {
        super(name, chipSet);
    }
}

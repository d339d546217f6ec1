/*
 * Lists the shutter modes, each with a one-bit mask, a display name and a flag for whether it runs
 * the hardware timer; only the three TIMERSTOP modes set that flag.
 */
package com.norrivan.relaxd;

public enum ShutterMode {
    ACQSTART_TIMERSTOP(0x1, "ACQSTART_TIMERSTOP", true),
    ACQSTART_HWTRIGSTOP(0x2, "ACQSTART_HWTRIGSTOP", false),
    ACQSTART_SWTRIGSTOP(0x4, "ACQSTART_SWTRIGSTOP", false),
    HWTRIGSTART_TIMERSTOP(0x10, "HWTRIGSTART_TIMERSTOP", true),
    HWTRIGSTART_HWTRIGSTOP(0x20, "HWTRIGSTART_HWTRIGSTOP", false),
    SWTRIGSTART_TIMERSTOP(0x40, "SWTRIGSTART_TIMERSTOP", true),
    SWTRIGSTART_SWTRIGSTOP(0x80, "SWTRIGSTART_SWTRIGSTOP", false),
    EXTSHUTTER(0x100, "EXTSHUTTER", false),
    SWTRIGMASTER_HWTRIGSLAVE(0x200, "SWTRIGMASTER_HWTRIGSLAVE", false),
    BURST(0x1000, "BURST", false);

    public final int mask;
    public final String name;
    public final boolean useHwTimer;

    ShutterMode(int mask, String name, boolean useHwT) {
        this.mask = mask;
        this.name = name;
        useHwTimer = useHwT;
    }

    /**
     * Needs an exact mask match: 0x10 gives HWTRIGSTART_TIMERSTOP, while a combined mask such as
     * 0x11, or an unknown one, gives null.
     */
    static ShutterMode byMask(int mask) {
        for (ShutterMode m : values()) {
            if (m.mask == mask) {
                return m;
            }
        }
        return null;
    }

}

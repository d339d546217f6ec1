package com.norrivan.spidr;

/**
 * <pre>
 * Xilinx emulated counters
 * - T0_RESET_I:   Input, active high
 * - T0_RESET_O:   Output, active high
 * - BUSY_I:       Input, active high
 * - BUSY_LB:      Output, active low
 * - SHUTTER_I:    Input, active high
 * - SHUTTER_O:    Output, active high
 * - TEST_PULSE_I: Input, rising edge
 * - MONITOR_I:    Input, logic level
 * - HIGH_Z:       High-impedance output, for testing input bias currents
 * - CONST_0:      Constant output 0
 * - CONST_1:      Constant output 1
 * - X_CLK_I:      Test input
 * - X_CLK_O:      Test output
 * </pre>
 */
public enum FAST_CTR {
    /**
     * Ordinal order matters because position gives the signal code: T0_RESET_I is 0 and X_CLK_O is
     * 0x11.
     */
    T0_RESET_I, T0_RESET_O, BUSY_I, BUSY_LB, SHUTTER_I, SHUTTER_O, TEST_PULSE_I, MONITOR_I,
    /**
     * Placeholders keep codes 8 to 0xC reserved, so HIGH_Z falls at 0xD.
     */
    _8, _9, _A, _B, _C,
    HIGH_Z, CONST_0, CONST_1,
    X_CLK_I, X_CLK_O;
}

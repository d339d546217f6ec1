/*
 * Lists the hardware items that HwInfo caches, each with a display name, a description, flag bits
 * and a value type. The flags are a bit set: HwInfo only writes items with bit 2, and needsRefresh
 * reports bit 8, which makes HwInfo.init(false) read the item again. Here only DETECTORTEMP has
 * bit 8, while LOGLEVEL, the three test pulse items, FIRSTCHIPNR, PERIPH_CLK_80, the two bias
 * items, READOUTSPEED and RESERVED have bit 2. HwInfo stores values by ordinal, so reordering the
 * constants changes the index each item has there.
 */
package com.norrivan.spidr;

import com.norrivan.InfoItem;
import com.norrivan.TYPE;

public enum HW_ITEM implements InfoItem {
    SWVERSION("SW version", "Software version", 0, TYPE.U32),
    FWVERSION("FW version", "Firmware version", 0, TYPE.U32),
    IPADDR("IP Address", "Module IP Address", 0, TYPE.STRING),
    PORTNR("IP Port number", "Module IP Port number", 0, TYPE.U32),
    LOGLEVEL("Logging level", "Level of console logging", 2, TYPE.U32),
    BOARDTEMP("FPGATemperature", "FPGA temperature [C]", 0, TYPE.U32),
    DETECTORTEMP("DetectorTemperature", "Detector temperature [C]", 8, TYPE.U32),
    VDD("VDD", "VDD readings (mV, mA, mW)", 0, TYPE.FLOAT),
    AVDD("AVDD", "AVDD readings (mV, mA, mW)", 0, TYPE.FLOAT),
    TESTPULSELO("TestPulseLow", "Test pulse voltage low [V]", 2, TYPE.FLOAT),
    TESTPULSEHI("TestPulseHigh", "Test pulse voltage high [V]", 2, TYPE.FLOAT),
    TESTPULSEFREQ("TestPulseFreq", "Test pulse frequency [0.5kHz]", 2, TYPE.U32),
    BIAS_SUPPLY_ENABLED("BiasSupplyEnabled", "Bias supply enabled", 3, TYPE.BOOL),
    BIAS_VOLTAGE("BiasAdjust", "Sensor bias voltage [12 .. 104]", 3, TYPE.U32),
    CHIPBOARD("ChipboardID", "Chipboard ID", 0, TYPE.U32),
    CHIPIDS("ChipID", "Chip identifiers", 0, TYPE.U32),
    CHIPNAMES("ChipNames", "ChipIDs translated to names", 0, TYPE.STRING),
    FIRSTCHIPNR("FirstChipNumber", "First chip number", 2, TYPE.U32),
    PERIPH_CLK_80("PeriphClk80", "TPX3 SysClock (false = 40, true = 80 MHz)", 2, TYPE.BOOL),
    READOUTSPEED("ReadoutSpeed", "Readout clock (40, 80, 160, 320, 640)", 3, TYPE.U32),
    RESERVED("ConfHvBiasDisable", "Disables sensor bias supply (True=supply off False=supply on)", 3, TYPE.BOOL),
    DUMMY("Dummy", "Dummy", 0, TYPE.U32);
    private final String name;
    private final String desc;
    private final int flags;
    private final TYPE type;

    private HW_ITEM(String name, String desc, int flags, TYPE t) {
        this.name = name;
        this.desc = desc;
        this.flags = flags;
        this.type = t;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public TYPE getType() {
        return type;
    }

    @Override
    public boolean needsRefresh() {
        return (flags & 8) != 0;
    }
}

/*
 * Catalogues hardware info items, each with a display name, description, flag bits and value type.
 * The ordinal serves as the slot index in HwInfo's data array and as the index passed to
 * HwInfo.set, so reordering or inserting constants shifts every index. Flags are tested bitwise:
 * WRITE marks items HwInfo.set accepts, REFRESH marks items reread when HwInfo.init runs with all
 * set to false.
 */
package com.norrivan.medipix;

import com.norrivan.InfoItem;
import com.norrivan.TYPE;

public enum HW_ITEM implements InfoItem {

	/**
	 * Flags 2 and 3 both contain the WRITE bit, so those items are writable; only DETECTORTEMP
	 * carries REFRESH (8); 0 marks an item that can't be written and is read only on a full init.
	 */
	LIBVERSION("HW-lib version", "Hardware-lib version", 0, TYPE.U32),
	FWVERSION("FW version", "Firmware version", 0, TYPE.U32),
	IPADDR("IP Address", "Module IP Address", 0, TYPE.STRING),
	PORTNR("IP Port number", "Module IP Port number", 0, TYPE.U32),
	BOARDTEMP("FPGATemperature", "FPGA temperature [C]", 0, TYPE.U32),
	DETECTORTEMP("DetectorTemperature", "Detector temperature [C]", 8, TYPE.U32),
	VDD("MpixVDD", "Medipix digital voltage [Vadc]", 0, TYPE.FLOAT),
	VDDA("MpixVDDA", "Medipix analog voltage [Vadc]", 0, TYPE.FLOAT),
	TESTPULSELO("TestPulseLow", "Test pulse voltage low [V]", 2, TYPE.FLOAT),
	TESTPULSEHI("TestPulseHigh", "Test pulse voltage high [V]", 2, TYPE.FLOAT),
	TESTPULSEFREQ("TestPulseFreq", "Test pulse frequency [0.5kHz]", 2, TYPE.U32),
	BIAS_VOLTAGE_ADJUST("BiasAdjust", "Sensor bias voltage adjustment [0..100%]", 3, TYPE.U32),
	VDD_ADJUST("MpixVddAdjust", "Medipix digital voltage adjustment [0..100%] (ca 1.8-2.3V)", 3, TYPE.U32),
	ANALOGCURR("MpixAnalogCurrent", "Medipix analog current [Vadc]", 0, TYPE.FLOAT),
	DIGITALCURR("MpixDigitalCurrent", "Medipix digital current [Vadc]", 0, TYPE.FLOAT),
	CHIPIDS("ChipID", "Chip identifier (24-bits)", 0, TYPE.U32),
	CHIPNAMES("ChipNames", "ChipIDs translated to names", 0, TYPE.STRING),
	FIRSTCHIPNR("FirstChipNumber", "First chip number", 2, TYPE.U32),
	STOREPIXELSCFG("StorePixelsCfg", "Store next pixels configuration", 2, TYPE.BOOL),
	STOREDACS("StoreDacs", "Store current DAC configuration", 2, TYPE.BOOL),
	ERASE_STORED_CFG("EraseStoredConfig", "Erase stored pixels+DAC configuration", 2, TYPE.BOOL),
	CONF_TPX_CLOCK("ConfTpxClock", "Timepix measurement clock (MHz: 0=100 1=50 2=10 3=Ext)", 2, TYPE.U32),
	CONF_RO_CLOCK_125MHZ("ConfRoClock125MHz", "Readout clock (True=150MHz False=62.5MHz)", 3, TYPE.BOOL),
	CONF_TPX_PRECLOCKS("ConfTpxPreclocks", "Use preclocks when a trigger is received", 0, TYPE.BOOL),
	RESERVED("ConfHvBiasDisable", "Disables sensor bias supply (True=supply off False=supply on)", 3, TYPE.BOOL),
	SET_TRIG_TYPE("TriggerType", "Trigger type (0=Negative, 1=Positive, 2=Pulse)", 3, TYPE.U32),
	INVALID_LUT_ZERO("InvalidLutZero", "Invalid lookup table entry is zero", 3, TYPE.BOOL),
	DUMMY("Dummy", "Dummy", 0, TYPE.U32);

    /** flag bit: value may be changed */
    static final int WRITE = 2;
    /** flag bit: value is re-read on every refresh */
    static final int REFRESH = 8;

    /**
     * Display label returned by getName, distinct from the constant's own name().
     */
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

        /** {@inheritDoc } */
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

	/** {@inheritDoc } */
	@Override
	public boolean needsRefresh() {
		// For example DETECTORTEMP has flags 8, so 8 & 8 is non-zero and it refreshes; TESTPULSELO
		// has 2, giving 0.
		return (flags & REFRESH) != 0;
	}
}

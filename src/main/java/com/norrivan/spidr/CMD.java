package com.norrivan.spidr;

/**
 * Command codes sent to the SPIDR board. Several codes are shared by more than one name, so a
 * received code cannot always be mapped back to a single name.
 */
public class CMD {

	public static final int NOP = 0x0;

	// SPIDR General commands
	public static final int GET_SOFTWVERSION = 0x901;
	public static final int GET_FIRMWVERSION = 0x902;
	public static final int GET_DEVICETYPE = 0x903; // Get the device type
	// (Timepix, Medipix, ...)
	// on index 'devnr'
	public static final int SET_DEVICETYPE = 0x904; // Set the device type for
	// all detectors. The
	// necessary network
	// communication will be
	// done
	public static final int GET_UDPPACKET_SZ = 0x905; // Get the number of
	// bytes per UDP data
	// packet
	public static final int SET_UDPPACKET_SZ = 0x906;
	/**
	 * Same codes as GET_UDPPACKET_SZ and SET_UDPPACKET_SZ.
	 */
	public static final int GET_HEADERFILTER = 0x905;
	public static final int SET_HEADERFILTER = 0x906;
	public static final int RESET_MODULE = 0x907; // Reset via Ethernet board
	public static final int SET_BUSY = 0x908; // from Remote (SHUTTER)
	public static final int CLEAR_BUSY = 0x909; // from Remote (SHUTTER)
	public static final int SET_LOGLEVEL = 0x90A; // 0=showNothing, 1=showOnly
	// Errors, 2=all layers
	public static final int DISPLAY_INFO = 0x90B; // Shows info on command line
	// console
	public static final int SET_TIMEOFDAY = 0x90C; // Set Ethernet time-of-day
	public static final int GET_DEVICECOUNT = 0x90D;
	public static final int GET_PORTCOUNT = 0x90E; // Get the number of TCP/IP
	// ports supported by this
	// Ethernet interface
	public static final int GET_CHIPBOARDID = 0x90F;

	// Generic device commands
	public static final int GET_DEVICEID = 0x110;
	public static final int GET_DEVICEIDS = 0x111;
	public static final int GET_IPADDR_SRC = 0x112; // Get the IP address on
	// index 'chipNr'/'portNr'
	public static final int SET_IPADDR_SRC = 0x113;
	public static final int GET_IPADDR_DEST = 0x114;
	public static final int SET_IPADDR_DEST = 0x115;
	public static final int SET_DEVICEPORT = 0x118; // Set the server portnr
	// for communication to
	// index 'devnr'
	public static final int GET_DEVICEPORT = 0x116;
	public static final int GET_SERVERPORT = 0x117;
	public static final int SET_SERVERPORT = 0x119;
	public static final int GET_DAC = 0x11A;
	public static final int SET_DAC = 0x11B;
	public static final int SET_DACS = 0x11C;
	public static final int SET_DACS_DFLT = 0x11F;
	public static final int CONFIG_CTPR = 0x120;
	public static final int SET_CTPR = 0x121;
	public static final int GET_ACQENABLE = 0x122;
	public static final int SET_ACQENABLE = 0x123;
	/**
	 * GET_CTPR and SET_CTPR_LEON share codes with GET_ACQENABLE and SET_ACQENABLE.
	 */
	public static final int GET_CTPR = 0x122;
	public static final int SET_CTPR_LEON = 0x123;
	public static final int RESET_DEVICE = 0x124;
	public static final int RESET_DEVICES = 0x125;
	public static final int SET_READY = 0x126;
	/**
	 * Same code as SET_READY.
	 */
	public static final int REINIT_DEVICE = 0x126; // Re-initializes the chip
	// on index 'chipNr' (same
	// as reset)
	public static final int REINIT_DEVICES = 0x127; // Re-initializes all
	// chips (same as reset)
	public static final int GET_EFUSES = 0x128;
	public static final int BURN_EFUSE = 0x129;

	// Timepix-specific pixel commands (0x2xx)
	// Medipix-specific pixel commands (0x3xx)
	public static final int PIXCONF_MPX3_0 = 0x22A;
	public static final int PIXCONF_MPX3_1 = 0x22B;
	public static final int PIXCONF_MPX3RX = 0x22C;
	public static final int SET_CRW = 0x330;
	public static final int SET_POLARITY = 0x331;
	public static final int SET_DISCCSMSPM = 0x332;
	public static final int SET_INTERNALTP = 0x333;
	public static final int SET_COUNTERDEPTH = 0x334;
	public static final int SET_EQTHRESHH = 0x335;
	public static final int SET_COLOURMODE = 0x336;
	public static final int SET_CSMSPM = 0x337;
	public static final int REINIT_MACADDR = 0x787;
	/**
	 * Same code as PIXCONF_MPX3_0.
	 */
	public static final int SET_PIXCONF = 0x22A;
	public static final int GET_PIXCONF = 0x22D;
	public static final int RESET_PIXELS = 0x22E;

	// (b)-layer pixel commands (0x3xx)
	public static final int GET_TPPERIODPHASE = 0x330;
	public static final int SET_TPPERIODPHASE = 0x331;
	public static final int SET_TPNUMBER = 0x332;
	public static final int GET_TPNUMBER = 0x333;

	// Timepix3- and SPIDR-specific commands (b-layer as well)
	public static final int GET_GENCONFIG = 0x334;
	public static final int SET_GENCONFIG = 0x335;
	public static final int GET_PLLCONFIG = 0x336;
	public static final int SET_PLLCONFIG = 0x337;
	public static final int SET_SENSEDAC = 0x338;
	public static final int SET_PS = 0x339;
	public static final int SET_EXTDAC = 0x33A;

	public static final int WRITE_OMR = 0x33B;

	public static final int SET_GAINMODE = 0x33C;
	public static final int GET_OMR = 0x33D;
	/**
	 * UPLOAD_PACKET, GET_OUTBLOCKCONFIG and SET_OUTBLOCKCONFIG repeat WRITE_OMR, SET_GAINMODE and
	 * GET_OMR.
	 */
	public static final int UPLOAD_PACKET = 0x33B;
	public static final int GET_OUTBLOCKCONFIG = 0x33C;
	public static final int SET_OUTBLOCKCONFIG = 0x33D;
	public static final int GET_SLVSCONFIG = 0x33E;
	public static final int SET_SLVSCONFIG = 0x33F;

	// SPIDR-specific commands
	public static final int GET_TRIGCONFIG = 0x440; // Get trigger
	// configuration/period
	public static final int SET_TRIGCONFIG = 0x441;
	public static final int AUTOTRIG_START = 0x442; // Start automatic
	// triggering
	public static final int AUTOTRIG_STOP = 0x443; // Stop automatic
	// triggering
	public static final int TRIGGER_READOUT = 0x444;
	public static final int SEQ_READOUT = 0x445;
	public static final int DDRIVEN_READOUT = 0x446;
	public static final int PAUSE_READOUT = 0x447;
	public static final int GET_ADC = 0x548;
	public static final int GET_REMOTETEMP = 0x549;
	public static final int GET_LOCALTEMP = 0x54A;
	public static final int GET_AVDD = 0x54B;
	public static final int GET_DVDD = 0x54C;
	public static final int GET_AVDD_NOW = 0x54D;
	public static final int GET_SPIDR_ADC = 0x54E;
	public static final int GET_DVDD_NOW = 0x54F;
	public static final int RESTART_TIMERS = 0x550;
	public static final int RESET_TIMER = 0x551;
	public static final int GET_TIMER = 0x552;
	public static final int SET_TIMER = 0x553;
	public static final int GET_SHUTTERSTART = 0x554; // From Remote
	public static final int GET_SHUTTEREND = 0x555; // From Remote
	public static final int GET_EXTSHUTTERCNTR = 0x556; // From Remote
	public static final int GET_SHUTTERCNTR = 0x557; // From Remote
	public static final int RESET_COUNTERS = 0x558; // From Remote
	public static final int GET_PWRPULSECONFIG = 0x55B;
	public static final int SET_PWRPULSECONFIG = 0x55C;
	public static final int PWRPULSE_ENA = 0x55D;
	public static final int TPX_POWER_ENA = 0x55E;
	public static final int BIAS_SUPPLY_ENA = 0x55F;
	public static final int SET_BIAS_ADJUST = 0x560;
	public static final int DECODERS_ENA = 0x561;
	public static final int SET_OUTPUTMASK = 0x562;
	public static final int SET_READOUTSPEED = 0x563;
	public static final int GET_READOUTSPEED = 0x564;
	public static final int T0_SYNC = 0x565; // Do a synchronization pulse
	// next time
	public static final int GET_FPGATEMP = 0x568;
	public static final int GET_FANSPEED = 0x569;
	public static final int SET_FANSPEED = 0x56A;
	public static final int SELECT_CHIPBOARD = 0x56B;
	public static final int GET_VDD = 0x56C;
	public static final int GET_VDD_NOW = 0x56D;
	public static final int GET_HUMIDITY = 0x56E;
	public static final int GET_PRESSURE = 0x56F;
	public static final int STORE_ADDRPORTS = 0x670;
	public static final int STORE_DACS = 0x671; // Store DAC values in flash
	public static final int STORE_REGISTERS = 0x672; // Store register values in
	// flash
	public static final int STORE_PIXCONF = 0x673;
	public static final int ERASE_ADDRPORTS = 0x674;
	public static final int ERASE_DACS = 0x675; // Erase DAC values in flash
	public static final int ERASE_REGISTERS = 0x676; // Erase register values in
	// flash
	public static final int ERASE_PIXCONF = 0x677;
	public static final int VALID_ADDRPORTS = 0x678;
	public static final int VALID_DACS = 0x679; // Check if DAC values in flash
	// are valid
	public static final int VALID_REGISTERS = 0x67A; // Check if register values
	// in flash are valid
	public static final int VALID_PIXCONF = 0x67B;
	public static final int STORE_STARTOPTS = 0x67C;
	public static final int GET_STARTOPTS = 0x67D;
	public static final int READ_FLASH = 0x67E;
	public static final int WRITE_FLASH = 0x67F;

	public static final int GET_GPIO = 0x780;
	public static final int SET_GPIO = 0x781;
	public static final int SET_GPIO_PIN = 0x782;
	public static final int GET_SPIDRREG = 0x783;
	public static final int SET_SPIDRREG = 0x784;
	public static final int SET_CHIPBOARDID = 0x785;
	/**
	 * Flag bits combined with a command code; MASK keeps the low 16 bits, which drops them again.
	 */
	public static final int REPLY = 0x00010000; // Specifies a reply
	public static final int NOREPLY = 0x00080000; // Specifies no reply

	public static final int MASK = 0xFFFF; // Used to mask the 'reply' bit

}

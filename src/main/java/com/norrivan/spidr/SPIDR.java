package com.norrivan.spidr;

/**
 * Register addresses and error bits of the SPIDR board.
 */
public class SPIDR {
	/* Communication registers: */
	// 16 consecutive registers for every port
	public static final int MAC_SRC_ADDR_LO_I = 0x0000; // MAC source address low word
	/**
	 * Per-port blocks are 0x40 bytes apart, which gives room for 16 consecutive 32-bit registers.
	 */
	public static final int MAC_SRC_ADDR_HI_I = 0x0040; // MAC source address high word
	public static final int MAC_DST_ADDR_LO_I = 0x0080; // MAC destination address low word
	public static final int MAC_DST_ADDR_HI_I = 0x00c0; // MAC destination address high word
	public static final int IP_SRC_ADDR_I     = 0x0100; // IP source address
	public static final int IP_DST_ADDR_I     = 0x0140; // IP destination address
	public static final int UDP_PORTS_I       = 0x0180; // source port and destination port
	// status registers:
	public static final int MAC_IP_STATUS_I   = 0x01c0;
	// 32-bit registers:
	public static final int CPU2TPX_WR_I      = 0x01c8; // Command to ASIC(s) (write port)
	public static final int CPU2TPX_RD_I      = 0x01cc; // Command to ASIC(s) (read port)
	public static final int TPX2CPU_I         = 0x01d0; // Data from ASIC(s)
	// transceiver registers:
	public static final int TPX_FE_CONFIG_I   = 0x0210; // configuration of FE
	public static final int TPX_FE_FILTER_I   = 0x0250;
	
	public static final int SHUTTERTRIG_CTRL_I   = 0x290; // Shutter trigger mode/control
	public static final int SHUTTERTRIG_CNT_I    = 0x294; // nShutter trigger count (# pulses)
	public static final int SHUTTERTRIG_INTRV_I  = 0x298; // Shutter trigger interval (# clock cycles between pulses)
	public static final int SHUTTERTRIG_LENGTH_I = 0x29c; // Shutter trigger length (# clock cycles)
	
	public static final int DECODER_CONTROL  = 0x2a8; // Decoder errors
	
	public static final int SHUTTERTRIG_DELAY_I  = 0x2ac; // Shutter trigger delay (# of clock cycles)

	public static final int DEVICES_AND_PORTS_I  = 0x2c0; // Configuration of available devices and ports
	
	public static final int LEDS_I           = 0x2C4; // LED register
	public static final int SWITCHES_I       = 0x2C8; // Onboard switches register
	public static final int DATE_REV_ID_I    = 0x2Cc; // SPIDR firmware date/revision/id
	public static final int BOARD_CTRL_I     = 0x2d0; // SPIDR board control register
	public static final int FANSPEED_CTRL_I  = 0x2d4; // SPIDR fan speed control register

	public static final int DEBUGHEADER_OUT_I = 0x2d8; // Debug output to be sent in debug headers
	public static final int DEBUGHEADER_IN_I  = 0x2dc; // Debug input received from debug headers
	public static final int FAN_TACHO_I      = 0x2e0; // Fan tacho.
	public static final int VC707_FAN_TACHO_I     = 0x2e4; // VC707 fan tacho.
	public static final int FPGA_TEMPERATURE_I = 0x02e8; // FPGA temperature (before scaling)
	public static final int SW_DATE_REV_ID_I   = 0x02ec; // software date/revision/id

	public static final int TDC_TRIGGERCOUNTER_I = 0x02f8; // Trigger counter for outbound triggers
	public static final int FE_GTX_CTRL_STAT_I = 0x0300; // FrontEnd Gigabit Transceiver Control/Status registers
	public static final int PIXEL_PKTCOUNTER_I = 0x0340; // Pixel packet counter for all
	public static final int IPMUX_CONFIG_I     = 0x0380; // UDP interface mux config
	public static final int UDP_PKTCOUNTER_I   = 0x0384; // Counter for all UDP packets to CPU
	public static final int UDPMON_PKTCOUNTER_I= 0x0388; // Counter for UDP control packets
	public static final int UDPPAUSE_PKTCOUNTER_I = 0x038c; // Counter for UDP control pause packets
	public static final int PIXEL_PKTCOUNTER_OLD_I = 0x390;
	
	public static final int PIXEL_FILTER_I  = 0x0394; // Pixel filtering mask
	
	public static final int HDMI_SWITCH     = 0x810; 

	public static final int EXT_SHUTTER_CNTR_I = 0x2a0;
	public static final int SHUTTER_CNTR_I  = 0x2a4;
	
	/* FPGA/CPU interface: */
	public static final int CPU_DATA_I     = 0x00001000; // read/write command packets
	public static final int CPU_DATA_CTRL_I= 0x00001004; // data valid flag/control
	
	public static final int SHUTTER1_PERIOD_I = 0x00001008;
	public static final int MUX_CTRL_I     = 0x00001030;
	public static final int ACQ_ENABLE_I   = 0x00001034; // acquisition enable
	public static final int CPU_MUX_CTRL_I = 0x00001038; // nReg: 0-15
	public static final int NWORDS_I       = 0x00001040; // nPackets[31:16] nWords[15:0]
	public static final int OMR_LO_I       = 0x00001044; // MPX3 OMR[31:0]
	public static final int OMR_HI_I       = 0x00001048; // MPX3 OMR[67:32]

	public static final int MPX3_CTRL_I         = 0x00001090; // MPX3 control register
	
	/** Bit 3: power all TP switches. */
	public static final int TP_SWITCH_BIT = 3;
	
	/** 'Old' MPX3 clock speed register. */
	public static final int MPX3_CLOCK_OLD_I    = 0x000010b0;
	
	public static final int MPX3_CLOCK_I        = 0x000010b4;
	public static final int SHUTTER_INH_CNTR_I = 0x000010b8;
	public static final int ENA_SHUTTER1_CNTRSEL_BIT = 9;

	public static final int TPSWITCH_FREQ_I = 0x00010bc;
	public static final int TP_LENGTH_I    = 0x000010c0;
	
	/**
	 * Each constant's position is its bit number in the error id, so the declaration order must
	 * not change.
	 */
	public static enum ERR {
		/** 0x0001xx. */ I2C_INIT,
		/** 0x0002xx. */ LINK_INIT,
		/** 0x0004xx. */ MPL_INIT,
		/** 0x0008xx. */ MPU_INIT,
		/** 0x0010xx. */ MAX6642_INIT,
		/** 0x0020xx. */ INA219_0_INIT,
		/** 0x0040xx. */ INA219_1_INIT,
		/** 0x0080xx. */ I2C, ;

		/**
		 * errid is the bit field already shifted down by 8; bits above the last constant are not
		 * listed. For example, errid 0x05 appends "I2C_INIT MPL_INIT ".
		 */
		static void append(StringBuilder sb, int errid) {
			// values() is called again on every pass and returns a new array each time.
			for(int bit=0; bit<ERR.values().length; ++bit){
				if((errid & (1<<bit)) != 0) {
					sb.append(ERR.values()[bit]).append(" ");
				}
			}
		}
	}
	
}

package com.norrivan.spidr;

public class TPX3 {

	/** Read/write analog periphery registers. */
	public static final int HDR_ANALOGPERIPHERY = 0x00;
	/** Read/write output block configuration. */
	public static final int HDR_OUTBLOCKCONFIG = 0x10;
	/** Read/write PLL configuration. */
	public static final int HDR_PLLCONFIG = 0x20;
	/** Write the operation mode configuration. */
	public static final int HDR_GENERALCONFIG = 0x30;
	/** Read/write current timer value. */
	public static final int HDR_TIMER = 0x40;
	/** Read/write TDC configuration. */
	public static final int HDR_TDC = 0x60;
	/** Control operation. */
	public static final int HDR_CONTROLOP = 0x70;
	/** Load matrix configuration. */
	public static final int HDR_LOADCONFIGMATRIX = 0x80;
	/** Read matrix configuration. */
	public static final int HDR_READCONFIGMATRIX = 0x90;
	/** Sequential matrix readout. */
	public static final int HDR_READMATRIXSEQ = 0xa0;
	/** Data-driven matrix readout. */
	public static final int HDR_READMATRIXDATADRIV = 0xb0;
	/** Write configuration bits to CTPR register. */
	public static final int HDR_LOADCTPR = 0xc0;
	/** Read configuration bits from CTPR register. */
	public static final int HDR_READCTPR = 0xd0;
	/** Reset sequential readout. */
	public static final int HDR_RESETSEQ = 0xe0;
	/** Stop matrix data readout. */
	public static final int HDR_STOPMATRIXREADOUT = 0xf0;
	
	public static final int PIXCFG_BITS = 6;
	/** Unmask pixel (when 0). */
	public static final int PIXCFG_MASKBIT = 0x01;
	public static final int PIXCFG_THRESHBIT3 = 0x02;
	public static final int PIXCFG_THRESHBIT2 = 0x04;
	public static final int PIXCFG_THRESHBIT1 = 0x08;
	public static final int PIXCFG_THRESHBIT0 = 0x10;
	/** Enable test pulse for pixel. */
	public static final int PIXCFG_TESTBIT = 0x20;
	public static final int PIXCFG_THRESH_MASK = 0x3e;

	/** Analog periphery register address of bandgap output. */
	public static final int BANDGAP_OUTPUT = 0x1c;
	/** Analog periphery register address of bandgap temperature. */
	public static final int BANDGAP_TEMP = 0x1d;
	/** Analog periphery register address of ibias DAC. */
	public static final int IBIAS_DAC = 0x1e;
	/** Analog periphery register address of ibias DAC cascode. */
	public static final int IBIAS_DAC_CAS = 0x1f;

	/** Sense level is offset by VTHRESH. */
	public static final int SENSEOFF = 0x0000;
	/** Input is unipolar, signal is negative, collect electrons. */
	public static final int POLARITY_EMIN = (1<<0);
	/** Input is unipolar, signal is positive, collect holes. */
	public static final int POLARITY_HPLUS = (0<<0);
	/** Return toa+tot, combi mode. */
	public static final int ACQMODE_TOA_TOT = (0<<1);
	/** Return toa only. */
	public static final int ACQMODE_TOA = (1<<1);
	/** Return event number and iTOT. */
	public static final int ACQMODE_EVT_ITOT = (2<<1);
	/** Mask of the acquisition mode bits. */
	public static final int ACQMODE_MASK = (3<<1);

	public static final int GRAYCOUNT_ENA = (1<<3);
	public static final int ACKCOMMAND_ENA = (1<<4);
	public static final int TESTPULSE_ENA = (1<<5);
	public static final int FASTLO_ENA = (1<<6);
	public static final int TIMER_OVERFL_CTRL = (1<<7); // Timer overflow control
	public static final int SELECTTP_DIGITAL = (1<<9);  // digital testpulse
	public static final int SELECTTP_EXT_INT = (1<<10); // external input (used to be injection)
	public static final int SELECT_TOA_CLK = (1<<11); // select local (ToA) clock

	/** Error values returned by TPX3_STAT register and emitted with decoder
	 * errors. */
	public static enum ERR {
		/** success */ NONE, // to be ignored
		/** 01xx */ SC_ILLEGAL, // SpidrController command illegal
		/** 02xx */ SC_STATE,   // SpidrController state violation
		/** 03xx */ SC_ERRSTATE, //  Spidrcontroller in ERROR state
		/** 04xx */ SC_WORDS,
		/** 05xx */ TX_TIMEOUT, //  Tx FIFO timeout
		/** 06xx */ EMPTY, //  Tx FIFO empty
		/** 07xx */ NOTEMPTY, //  Tx FIFO not empty
		/** 08xx */ FULL, //  Tx FIFO full
		/** 09xx */ UNEXP_REPLY, //  Got unexpected reply
		/** 0Axx */ UNEXP_HEADER, //  Missing expected reply header from ASIC
		/** 0Bxx */ LINKS_UNLOCKED, // Links unlocked
		;
		
		static String explain(int i) {
			// Asserts the low byte is 6, so that bits 8-15 hold the ERR index.
			assert (i & 0xff) == 6;  // only tackle decoder errors here
			final int ix = (i & 0xff00) >> 8;
			if(ix >= values().length) {  // TPX error ids can clash with other errs
				return "<unknown>";
			}
			ERR err = values()[ix];
			StringBuilder sb = new StringBuilder(20);
			sb.append("TPX3_ERR_").append(err.toString());
			switch(err){
				case UNEXP_HEADER:
				case UNEXP_REPLY:
					sb.append(String.format(": %02x -> %02x", 
							(i & 0xff000000) >>>24,
							(i & 0x00ff0000) >> 16));
				// The cases above fall through to here, which adds nothing.
				default:
					// no extra info
			}
			return sb.toString();
		}
	}

	public static int decodeAddress(int pixdata) {
		// Double-column bits 15:9 are shifted by 8 only, so x gets the double column times 2.
		final int dcol = (pixdata & 0x0000_fe00) >> 8; // (d[15:9]<<1)
		final int spix = (pixdata & 0x0000_01f8) >> 1; // (s[8:3]<<2)
		final int pix = (pixdata & 0x0000_0007);       // (p[2:0])
		// Pixel bits 0-2: bit 2 selects the column within the double column and bits 0-1 select
		// the row; for example, pix 5 gives x+1, y+1.
		final int x = dcol + pix/4;
		final int y = spix + (pix&3);
		// Row-major index in a 256-wide matrix, from 0 to 65535.
		return y*256+x;
	}
	
}

/*
 * Lists 19 chip DACs, each with a display name, a bit width and a default value. code() is the
 * ordinal, so the order of the constants is the DAC numbering, and reordering them changes every
 * code. Every default except SenseOFF is half the range: 2^(bits-1), so 8 bits give 128, 9 give
 * 256 and 4 give 8.
 */
package com.norrivan.spidr.tpx3;

import com.norrivan.spidr.DAC;

public enum TPX3_DAC implements DAC {
	
	SENSEOFF               ("SenseOFF", 0,0),
	IBIAS_PREAMP_ON        ("Ibias_Preamp_ON", 8,128),
	IBIAS_PREAMP_OFF       ("Ibias_Preamp_OFF", 4,8),
	VPREAMP_NCAS           ("VPreamp_NCAS", 8,128),
	IBIAS_IKRUM            ("Ibias_Ikrum", 8,128),
	VFBK                   ("Vfbk", 8,128),
	VTHRESH_FINE           ("Vthreshold_fine", 9,256),
	VTHRESH_COARSE         ("Vthreshold_coarse", 4,8),                 
	IBIAS_DISCS1_ON        ("Ibias_DiscS1_ON", 8,128),           
	IBIAS_DISCS1_OFF       ("Ibias_DiscS1_OFF", 4,8),             
	IBIAS_DISCS2_ON        ("Ibias_DiscS2_ON", 8,128),               
	IBIAS_DISCS2_OFF       ("Ibias_DiscS2_OFF", 4,8),         
	IBIAS_PIXELDAC         ("Ibias_PixelDAC", 8,128),               
	IBIAS_TPBUFIN          ("Ibias_TPbufferIn", 8,128),        
	IBIAS_TPBUFOUT         ("Ibias_TPbufferOut", 8,128),           
	VTP_COARSE             ("Vtp_coarse", 8,128),                       
	VTP_FINE               ("Vtp_fine", 9,256),                     
	IBIAS_CP_PLL           ("Ibias_CP_PLL", 8,128),                 
	PLL_VCNTRL             ("Pll_Vcntrl", 8,128);                       


	/**
	 * This is distinct from Enum.name(), which returns the constant's identifier rather than this
	 * display string.
	 */
	private final String name;
	private final int bits;
	private final int dflt;

	TPX3_DAC(String name, int bits, int dflt) {
		this.name = name;
		this.bits=bits;
		this.dflt=dflt;
	}

	/**
	 * Valid indexes are 0-18, and any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static TPX3_DAC get(int i) {
		return TPX3_DAC.values()[i];
	}

	@Override
	public int code() {
		return ordinal();
	}

	/**
	 * Returns the display name, not the constant identifier.
	 */
	public static String name(int i) {
		return TPX3_DAC.values()[i].getName();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getBits() {
		return bits;
	}

	@Override
	public int getDflt() {
		return dflt;
	}

}

package com.norrivan.medipix;

/**
 * Derived geometry comes from the chip set; clone() is shallow, which is enough because all fields
 * are primitives or strings.
 */
public class DevInfo implements Cloneable {

	public static final int MPX_MXR = 2;
	public static final int MPX_TPX = 3;
	public static final int MPX_3 = 4;
	/** interface type (Usb, Udp) */
	public String ifaceName;
	
	public String chipboardID;
	
	/** total number of pixels = numberOfChips * 65536 */
	public int pixCount;
	
	/** number of chips in use */
	public int numberOfChips;
	
	/** 1, or 2 when more than two chips are in use */
	public int numberOfRows;
	
	/** total width or length of the detector = numberOfChips * 256 divided by numberOfRows */
	public int rowLen;
	
	/** clock speed for Readout in MHz */
	public double clockReadout;
	/** clock speed for active Timepix in MHz */
	public double clockTimepix;

	/** mpx Type */
	public int mpxType;

	/** StdACQ(1) | ToT/ToA(2) | Contin(3) | Charge(4) | MuRIS(5) */
	public int suppAcqModes;

    /** maximum number of pulses for test mode being enabled */
	public final int maxPulseCount = 10000;    
    /** maximum pulse height in volts for test mode being enabled */
	public final double maxPulseHeight = 1.2;
    /** minimal period in seconds between test mode pulses being enabled */
	public final double maxPulsePeriod = 0.002;    
	
    public DevInfo(String name, ChipSet chipSet) {
        super();
        this.ifaceName = name;
        this.numberOfChips = chipSet.size();
        // Example: four chips give 2 rows, 262144 pixels and rowLen 512; one chip gives 1 row and
        // rowLen 256.
        this.numberOfRows = (this.numberOfChips > 2) ? 2 : 1;
        this.pixCount = this.numberOfChips * 65536;
        this.rowLen = this.numberOfChips * 256 / this.numberOfRows;
        this.mpxType = chipSet.isTpx() ? MPX_TPX : MPX_MXR;
        
        this.chipboardID = chipSet.getBoardName();
        this.clockReadout = 62.5;
        this.clockTimepix = 100;
        // 0x35 sets bits 0, 2, 4 and 5.
        this.suppAcqModes = 0x35;
    }
	@Override
	public DevInfo clone() {
		try {
			return (DevInfo) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException("DevInfo clone() failed",ex);
		}
	}

	public double getTimerStep() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}

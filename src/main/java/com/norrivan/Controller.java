package com.norrivan;

import java.io.IOException;

/** Read-only interface to a detector controller */
public interface Controller {

	/** Identify chip type */
	String chipName(int chipID);

	/** Read specified ChipID from specified (logical) chip nr  */
	int readChipId(int chipNr) throws IOException ;

	/** Returns software version information  */
	int getSoftwVersion() throws IOException;

	/** Returns firmware version information  */
	int getFirmwVersion() throws IOException;

	/** Returns controller IP address */
	String getIpAddressString() throws IOException;

	/** Get server port number for image retrieval of requested image modality  */
	int  getServerPort(int pixelMode) throws IOException;
}

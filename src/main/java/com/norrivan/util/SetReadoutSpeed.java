/*
 * Resets the controller picked by the "net" system property (default 1). It sets device 0's
 * readout speed only when the first argument is 40, 80, 160, 320 or 640, then prints the speed
 * read back.
 */
package com.norrivan.util;

import com.norrivan.spidr.SpidrController;

import java.io.IOException;

public class SetReadoutSpeed {

	public static void main(String[] args) throws IOException {
		SpidrController sc = SpidrController.forNet(Integer.getInteger("net", 1));
		sc.reset(0);
		if (args.length >= 1) {
			int speed = Integer.parseInt(args[0]);
			switch (speed) {
			case 40: case 80: case 160: case 320: case 640:
				sc.setReadoutSpeed(0,speed);
			}
		}
		int spd = sc.getReadoutSpeed(0);
		System.out.println("Readout Speed " + spd);
	}

}

/*
 * Runs a threshold scan on the chips of a SPIDR controller and shows each step as an image. main
 * resets the controller chosen by the "net" system property (default 100) and configures every
 * chip in the ChipSet for test pulses. It then enables the decoders and hands the controller, the
 * acquisition object and one ImageFrame to datadrivenTHscan. When the scan returns, main stops the
 * acquisition.
 */
package com.norrivan.util;

import com.norrivan.medipix.ChipSet;
import com.norrivan.spidr.SpidrController;
import com.norrivan.spidr.SpidrDaq;
import com.norrivan.spidr.tpx3.Ctpr;
import com.norrivan.spidr.tpx3.EventCountCollector;
import com.norrivan.spidr.tpx3.TPX3_DAC;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScanTHL {

	public static void main(String[] args) throws IOException, Exception {
		SpidrController sc = SpidrController.forNet(Integer.getInteger("net", 100));
		System.out.println("Reset says " + sc.reset(1));
		System.out.println("getDeviceCount "
				+ String.format("%8x", sc.getDeviceCount()));
		sc.getDeviceIds();
		ChipSet ch = new ChipSet(sc);
		SpidrDaq daq = new SpidrDaq(sc,ch);
		ch.devNrs().forEach((dev_nr) -> {
			// The lambda cannot throw the checked IOException, so a failure on one chip is logged
			// and the loop goes on with the next chip.
			try {
				sc.setDac(dev_nr, TPX3_DAC.IBIAS_IKRUM, 10);
				sc.setDac(dev_nr, TPX3_DAC.VTHRESH_COARSE, 6);
				sc.resetPixels(dev_nr);
				byte[] conf = new byte[256*256];
				Arrays.fill(conf, (byte)0);
				sc.setPixelConfig(dev_nr, conf);
				sc.setGenConfig(dev_nr, 44);
				byte[] pixConf = sc.getPixelConfig(dev_nr);
				Ctpr ctpr = new Ctpr();
				// Enable the test pulse on every 6th column and every 4th row
				for (int col = 0; col < 256; col += 6) {
					for (int y = 0; y < 256; y += 4) {
						// Index col+256*y addresses a 256-wide row-major matrix: columns 0, 6,
						// ..., 252 and rows 0, 4, ..., 252 mark 43 × 64 = 2752 pixels.
						pixConf[col+256*y] |= 0x20;
					}
					ctpr.setCtprBit(col, 1);
				}
				sc.setPixelConfig(dev_nr, pixConf);
				sc.setCtpr(dev_nr, ctpr);
				sc.setDac(dev_nr, TPX3_DAC.VTP_COARSE, 640);
				sc.setDac(dev_nr, TPX3_DAC.VTP_FINE, 4);
				sc.setTpNumber(dev_nr, 500);
				sc.setTpPeriodPhase(dev_nr, 200,2);

			} catch (IOException ex) {
				Logger.getLogger(ScanTHL.class.getName()).log(Level.SEVERE, null, ex);
			}
			});
		sc.setDecodersEna(true);

		ImageFrame ifr = new ImageFrame("img");
		datadrivenTHscan(sc,daq,ifr);
		daq.stop();
	}

	private static void datadrivenTHscan(SpidrController sc, SpidrDaq daq, ImageFrame ifr) 
	throws InterruptedException,IOException {
		{
			int hf = sc.getHeaderFilter(0);
			sc.setHeaderFilter(0, hf|0x80);
		}
		int nf = 2;
		int trigMode = 4;
		int trigLen = 2;
		int trigFreq = 100*1000;
		sc.datadrivenReadout();
		sc.setShutterTriggerConfig(trigMode, trigLen, trigFreq, nf, 0);
		daq.flush();
		short[] buf = new short[4*256*256];
		// Fifty steps, thresholds 100 to 149, each set on device 0 only; the auto trigger starts
		// at the beginning of a step and stops at its end, before the next DAC change.
		for (int thl = 100; thl < 150; thl++) {
			sc.setDac(0, TPX3_DAC.VTHRESH_FINE, thl);
			int pkt0 = sc.getSpidrReg(900);
			sc.startAutoTrigger();
			for (int f = 0; f < nf; f++) {
				// Each read gets a deadline 200 ms after the current time, and each collector is
				// built on the shared buf with the offset that readMatrix passes in.
				daq.readMatrix(0,
						offset -> new EventCountCollector(buf,offset),
						System.currentTimeMillis() + 200);
				
			}
			int pkt1 = sc.getSpidrReg(900);
			// The difference of SPIDR register 900 across the step is printed as the packet count.
			System.out.println(pkt1-pkt0 + " packets sent");
			pkt0 = pkt1;
			System.out.println("THL " + thl + ": " + SpidrController.vdd2str(sc.getVddNow()));
			int max = 0;
			for (int j = 0; j < buf.length; j++) {
				if (buf[j] > max) max = buf[j];
			}
			// Scale the image so that its maximum becomes 30000
			if (max > 0) {
				// Example: a maximum of 600 gives mul 50, so a count of 12 becomes 600 and the
				// maximum becomes 30000. The compound assignment truncates the float product back
				// to short, and the max shown in the frame text is the value before scaling.
				float mul = 30000f/max;
				for (int j = 0; j < buf.length; j++) {
					buf[j] *= mul;
				}
			}
			// Only the first 256 × 256 shorts of the 4 × 256 × 256 buffer fall inside the image.
			ifr.setImage(new ShortRasterImage(buf, 256, 256));
			ifr.setText(Integer.toString(max));
			ifr.setVisible(true);
			sc.stopAutoTrigger(); 
		}
		
	}

}

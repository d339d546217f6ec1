/*
 * Configures every chip for test pulses into a few pixels, records the raw readout stream to a
 * file and shows one data-driven frame set as an image. main sets DACs and pixel and CTPR
 * configuration per chip, opens the recording channel and enables the decoders, then calls
 * datadrivenTHscan. That method arms the trigger, reads nf frames of event counts into one shared
 * buffer, scales them for display and stops the trigger. Recording and the DAQ are stopped only
 * after the scan returns.
 */
package com.norrivan.util;

import com.norrivan.medipix.ChipSet;
import com.norrivan.spidr.SpidrController;
import com.norrivan.spidr.SpidrDaq;
import com.norrivan.spidr.tpx3.Ctpr;
import com.norrivan.spidr.tpx3.EventCountCollector;
import com.norrivan.spidr.tpx3.TPX3_DAC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Test data-driven readout by dumping pixels to file.
 * 
 */
public class DataDrivenDumpTest
{
    
    public static void main(String args[]) throws IOException, Exception
    {
	// Connects to the controller at 192.168.100.10, or on the network the net setting names.
	SpidrController control = SpidrController.forNet(Integer.getInteger("net", 100));
	System.out.println("Reset says " + control.reset(1));
	System.out.println("getDeviceCount "+String.format("%8x",control.getDeviceCount()));
	ChipSet chipSet = new ChipSet(control);
	SpidrDaq daq = new SpidrDaq(control, chipSet);

	// A chip whose configuration throws IOException is logged and skipped, and the loop goes on
	// with the next chip.
	chipSet.devNrs().forEach(dev_nr -> {
	    try
	    {
		control.setDac(dev_nr, TPX3_DAC.IBIAS_IKRUM, 10);
		control.setDac(dev_nr, TPX3_DAC.VTHRESH_COARSE, 6);
		control.resetPixels(dev_nr);
		control.setGenConfig(dev_nr, 0x228);
		byte[] pixConf = control.getPixelConfig(dev_nr);
		Arrays.fill(pixConf, (byte)1);
		Ctpr ctpr = new Ctpr();
		// col takes 100 and 170 and y takes 100 and 152, so four pixels per chip get 0x20 and two
		// CTPR columns are set.
		for (int col=100; col < 200; col += 70)
		{
		    for (int y=100; y < 200; y += 52)
		    {
			// The pixel config is a 256-wide row-major array, so the index is col + 256 * y.
			pixConf[col + 256 * y] = 0x20;
		    }
		    ctpr.setCtprBit(col, 1);
		}
		control.setPixelConfig(dev_nr, pixConf);
		control.setCtpr(dev_nr, ctpr);
		control.setDac(dev_nr, TPX3_DAC.VTP_COARSE, 640);
		control.setDac(dev_nr, TPX3_DAC.VTP_FINE, 4);
		control.setTpNumber(dev_nr, 2);
		control.setTpPeriodPhase(dev_nr, 2, 1);
	    }
	    catch (IOException ex)
	    {
		Logger.getLogger(DataDrivenDumpTest.class.getName()).log(Level.SEVERE, null, ex);
	    }
	});
	FileOutputStream fos = new FileOutputStream(new File ("/tmp/dump2.tpx3"));
	WritableByteChannel chan = fos.getChannel();
	// Recording starts before the decoders are enabled, so the file captures the stream from its
	// first packets.
	daq.startRecording(chan);
	control.setDecodersEna(true);
	final ImageFrame ifr = new ImageFrame("img");
	
	datadrivenTHscan(control, daq, ifr);
	daq.stopRecording();
	daq.stop();
    }
    
    private static void datadrivenTHscan(SpidrController sc, SpidrDaq daq, ImageFrame ifr) throws InterruptedException, IOException
    {
	int hf = sc.getHeaderFilter(0);
	// OR keeps the existing filter bits and only adds 0x80.
	sc.setHeaderFilter(0, hf | 0x80);	// Enable 3f header
	int nf=10;
	sc.datadrivenReadout();
	sc.setShutterTriggerConfig(4, 2100, 4, nf, 0);
	daq.flush();

	// Sized for four chips of 256 x 256 pixels; only the first 65536 entries are shown in the
	// image.
	short[] buf = new short[4 * 65536];
	// With thl starting at 100 and a step of 20, the body runs once, at threshold 100.
	for (int thl=100; thl < 110; thl+=20)
	{	sc.setDac(0, TPX3_DAC.VTHRESH_FINE, thl);
	    sc.startAutoTrigger();
	    // The difference between two reads of register 900 is printed as the packet count for this
	    // threshold.
	    int pkt0 = sc.getSpidrReg(900); // Packets sent
	    for (int f=0; f < nf; ++f)
	    {	daq.readMatrix(0, (int off) -> new EventCountCollector(buf, off), System.currentTimeMillis() + 200);
	    }
	    int pkt1 = sc.getSpidrReg(900);
	    System.out.println(pkt1-pkt0+" packets sent");
	    pkt0 = pkt1;
	    System.out.println("THL "+thl+": "+SpidrController.vdd2str(sc.getVddNow()));
	    
	    // Find max pixel
	    int max = 0;
	    // The max is over all four chips' counts.
	    for (int j=0; j < buf.length; ++j)
	    {	if (buf[j] > max)
		{   max = buf[j];
		}
	    }

	    // Scale pixels for display
	    if (max > 0)
	    {	float mul = 30000f / max;
		for (int j=0; j < buf.length; ++j)
		    if (buf[j] < 0)
		    {
			// Mark an overflowed pixel
			buf[j] = (short)30000;
		    }
		    else
		    {
			// The compound assignment converts the float product back to short.
			buf[j] *= mul;
		    }
	    }
	    
	    ifr.setImage(new ShortRasterImage(buf,256,256));
	    ifr.setText(Integer.toString(max));
	    ifr.setVisible(true);
	    // The image stays up for 300 ms before the trigger is stopped.
	    Thread.sleep(300);
	    sc.stopAutoTrigger();
	}
    }


}

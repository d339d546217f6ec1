/*
 * Sets up each chip to inject test pulses into a sparse, shifting grid of pixels, records the raw
 * readout to a file and shows per-frame hit counts. main reads an optional fps property,
 * configures the chips, starts recording and calls rundaq. rundaq runs nFrames single-trigger
 * frames, counting hits per pixel into an int buffer that is cleared for every frame. It scales
 * the counts into a short image for the frame and stops the trigger before pausing.
 */
package com.norrivan.util;

import com.norrivan.medipix.ChipSet;
import com.norrivan.spidr.SpidrController;
import com.norrivan.spidr.SpidrDaq;
import com.norrivan.spidr.tpx3.Ctpr;
import com.norrivan.spidr.tpx3.IntPixelCollector;
import com.norrivan.spidr.tpx3.TPX3_DAC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the data-driven readout with test pulses, records the data to file
 * and displays the hit counts per frame.
 */
public class ReadoutTest
{
    private static final Logger logger = LoggerFactory.getLogger (ReadoutTest.class);
    private static final int PIXELS = 256*256;
    
    /**
     * nFrames and fps drive the trigger loop in rundaq; only fps can be overridden, through the
     * fps system property.
     */
    private static int nFrames = 100;
    private static int fps = 1;
    
    public static final int exposure = 1000000; // us
    private static int pulses = 100;
    private static int colStride = 32;
    private static int rowStride = 32;
    
    public static int period = 100;
    
    public static void main (String[] args) throws IOException, Exception
    {
	// Honour some JVM parameters
	String fpsProp = System.getProperty("fps");
	// A non-numeric fps value is reported and the default of 1 is kept.
	if (fpsProp != null)
	{
	    try
	    {
		int f = Integer.parseInt (fpsProp);
		fps = f;
	    }
	    catch (NumberFormatException nfe)
	    {
		System.err.println("Not a good fps value: "+fpsProp);
	    }
	}
	

	SpidrController control = SpidrController.forNet(Integer.getInteger("net", 100));
	ChipSet chipSet = new ChipSet(control);
	SpidrDaq daq = new SpidrDaq(control, chipSet);
	chipSet.devNrs().forEach(dev_nr -> 
	{
	    try
	    {	
		control.setDac    (dev_nr, TPX3_DAC.IBIAS_IKRUM,       10);
		control.setDac    (dev_nr, TPX3_DAC.VTHRESH_COARSE,    5);
		control.resetPixels   (dev_nr);
		control.setGenConfig(dev_nr, 0x228);
		byte[] pixConf = control.getPixelConfig(dev_nr);
		Arrays.fill (pixConf, (byte) 1);
		Ctpr ctpr = new Ctpr();
		int x0 = 0;
		int y0 = 0;
		// Columns 0, 32, ..., 224 are pulsed. The starting row moves down by one for each column,
		// so column 32 uses rows 1, 33, and so on, giving 64 pixels per chip.
		for (int col=x0 % colStride;  col < 256; col += colStride)
		{
		    for (int y=y0 % rowStride; y < 256; y += rowStride)
		    {
			pixConf[col + 256 * y] = 0x20;
			// Setting the same column bit again for each row has the same effect as setting it
			// once.
			ctpr.setCtprBit(col, 1);
		    }
		    y0++;
		}
		control.setPixelConfig (dev_nr, pixConf);
		control.setCtpr    (dev_nr, ctpr);
		control.setDac(dev_nr, TPX3_DAC.VTP_COARSE, 400);
		control.setDac(dev_nr, TPX3_DAC.VTP_FINE,    0);
		control.setTpNumber(dev_nr, pulses);
		control.setTpPeriodPhase(dev_nr, period, 0);
	    }
	    catch (IOException ex)
	    {	logger.warn("IOEX",ex);
	    }
	});
	FileOutputStream fos = new FileOutputStream (new File ("/mnt/md0/dump.tpx3"));
	WritableByteChannel chan = fos.getChannel();
	daq.startRecording(chan);

	rundaq (control,daq);
	daq.stopRecording();
	daq.stop();
    }
	
    
    private static void rundaq (SpidrController sc, SpidrDaq daq) throws InterruptedException, IOException
    {   int nChips = 4;
	// Four 256 x 256 chips give 4 * 65536 = 512 * 512 pixels, displayed as one square image.
	int width = nChips > 1 ? 512: 256;

	sc.datadrivenReadout();
	ImageFrame ifr = new ImageFrame("data driven");
	
	// One trigger of exposure microseconds per frame, at the fps rate.
	sc.setShutterTriggerConfig(4, exposure, fps, 1, 0);
	daq.flush();
	System.out.println(String.format("Trigger at %x counter %d",sc.getTimer(0),sc.getSpidrReg(760)));
	
	int[] ibuf = new int[nChips * 65536];
	for (int f=0; f < nFrames; ++f)
	{   sc.startAutoTrigger();
	    // A fresh buffer each frame stays all zero when no hits arrive, because scaling is
	    // skipped.
	    short[] buf = new short[nChips * 65536];
	    Arrays.fill(ibuf,0);
	    daq.readMatrix(0, (int off) -> new IntPixelCollector(ibuf,off){
		    @Override
		    public void add(long pixdata)
		    {
			// Counts hits per pixel rather than storing a value; offset selects the chip's
			// 65536-entry slice.
			ibuf[offset+decodeAddress(pixdata)]++;
		    }
		}, System.currentTimeMillis() + 200);

	    // Find max pixel
	    int max = Arrays.stream(ibuf).summaryStatistics().getMax();

	    // Scale pixels for display
	    if (max > 0)
	    {	float mul = 30000f / max;
		for (int j=0; j < buf.length; ++j)
		{
		    // Counts are scaled so the largest maps to 30000, e.g. max 100 gives mul 300 and a
		    // count of 50 becomes 15000.
		    buf[j] = (short)(ibuf[j] * mul);
		}
	    }
	    
	    // The flat buffer is read as 512-wide rows, so each chip's 65536 entries fill 128
	    // consecutive rows.
	    ifr.setImage(new ShortRasterImage(buf,width,width));
	    ifr.setText(Integer.toString(max));
	    ifr.setVisible(true);
	    sc.stopAutoTrigger();
	    Thread.sleep(1000);
	}

	Thread.sleep(1000);
    }

        

}

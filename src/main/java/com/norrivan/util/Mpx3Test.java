/*
 * Reads identity and status from a SPIDR controller and sets every chip to 12-bit pixel depth. It
 * then records a short auto-triggered acquisition to a file. Frames are read through the DAQ, one
 * readMatrix per trigger, while the raw stream is written to the recording channel; recording, the
 * DAQ and the file are closed at the end.
 */
package com.norrivan.util;

import com.norrivan.medipix.ChipSet;
import com.norrivan.spidr.ShutterMode;
import com.norrivan.spidr.SpidrController;
import com.norrivan.spidr.SpidrDaq;
import com.norrivan.spidr.mpx3.MPX3PixelCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public class Mpx3Test
{
    
    public static void main(String args[]) throws IOException, Exception
    {
	SpidrController spidrcontrol = SpidrController.forNet(Integer.getInteger("net", 100));
	System.out.println("Reset says " + spidrcontrol.reset(1));
	spidrcontrol.setLogLevel(1);
	System.out.println(String.format("FW %08x",spidrcontrol.getFirmwVersion()));
	System.out.println(String.format("SW %08x",spidrcontrol.getSoftwVersion()));
	System.out.println("getDeviceCount "+String.format("%8x",spidrcontrol.getDeviceCount()));
	int[] ids = spidrcontrol.getDeviceIds();
	for (int i: ids)
	{
	    System.out.println(String.format("Chip %08x",i));
	}
	System.out.println("getAcqEnable: "+spidrcontrol.getAcqEnable());
	
	ChipSet chipSet = new ChipSet(spidrcontrol);
	
	SpidrDaq daqs = new SpidrDaq(spidrcontrol, chipSet);
	
	// Assumes four devices regardless of the count reported above.
	for (int dev_nr=0; dev_nr < 4; ++dev_nr)
	{
	    spidrcontrol.setPixelDepth(dev_nr, 12, false, false);
	}

	FileOutputStream fos = new FileOutputStream (new File ("/mnt/md0/dump.mpx3"));
	WritableByteChannel chan = fos.getChannel();
	daqs.startRecording(chan);

	// The shutter mode is passed to the controller as its enum ordinal.
	int trig_mode = ShutterMode.AUTOTRIGSTART_TIMERSTOP.ordinal();
	int trig_length_us = 10;
	int trig_freq_hz = 10;

	int nr_of_triggers = 10;
	
	// Ten triggers of 10 us each at 10 Hz, so the acquisition lasts about one second.
	spidrcontrol.setShutterTriggerConfig(trig_mode, trig_length_us, trig_freq_hz, nr_of_triggers, 0);
	spidrcontrol.startAutoTrigger();
	int[] buf = new int[4 * 65536];
	for (int t=0; t < nr_of_triggers; ++t)
	    daqs.readMatrix(0, (int off) -> new MPX3PixelCollector(buf, off, false), System.currentTimeMillis() + 200);
	daqs.stopRecording();
	daqs.stop();
	fos.close();
    }
}

/*
 * Benchmarks MPX3 frame assembly over loopback UDP. Four ports, 8192 to 8195, each feed their own
 * FrameAssembler through one shared receiver and packet pool. The main thread splits a TestImage
 * per chip into datagrams and sends them nFrames times. A second thread reads the same number of
 * frames from all four assemblers in parallel, prints the frame rate and opens one window per chip
 * with the last frame.
 */
package com.norrivan.util;

import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.spidr.UdpReceiver;
import com.norrivan.spidr.mpx3.FrameAssembler;
import com.norrivan.spidr.mpx3.MPX3PixelCollector;

import java.awt.Image;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.stream.IntStream;

public class MPX3ReceiverTest
{
    
    public static void main (String args[]) throws UnknownHostException, IOException, InterruptedException
    {

	final int bufSiz = 64*1024;
	// The pool holds 64K containers of 9000 bytes each, shared by the receiver and all assemblers.
	ArrayObjectPool<PacketContainer> bufferPool
	    = new ArrayObjectPool<> (() -> new PacketContainer(9000), bufSiz);
    
	UdpReceiver udp = new UdpReceiver (InetAddress.getLocalHost(), bufferPool); 

	FrameAssembler[] fa = new FrameAssembler[4];
	for (int dev=0; dev < 4; ++dev)
	{
	    int port = 8192 + dev;
	    udp.addPort(port);
	    FrameAssembler frameAssembler = new FrameAssembler(bufferPool);
	    fa[dev] = frameAssembler;
	    udp.setConsumer(port, frameAssembler); 
	}
	
	InetAddress address = InetAddress.getLocalHost();
	
	TestImage ti = new TestImage(2000);
	DatagramPacket[][] packets = new DatagramPacket[4][];
	for (int dev=0; dev < 4 ; ++dev)
	{
	    ByteBuffer bb = ti.bufferFromChip(dev, 0, 12);
	    byte[] array = bb.array();
	    int len = bb.limit();
	    // The chunk count rounds up, e.g. len 100000 gives (100000 + 8951) / 8952 = 12 packets,
	    // the last one 1528 bytes long.
	    int chunk = 8952;
	    int npack = (len + chunk - 1) / chunk;
	    packets[dev] = new DatagramPacket[npack];
	    int ix = 0;
	    for (int off=0; off < bb.limit(); off += chunk)
	    {
		packets[dev][ix++] = 
		    new DatagramPacket(array, off, Math.min(chunk, bb.limit()-off), address, 8192+dev);
	    }
	}
	DatagramSocket socket = new DatagramSocket();
	
	Random r = new Random();
	int[] dummy = new int[4];
	
	final int nFrames=100000;
	
	// Start the receiver
	udp.start();  
	// t0 is taken before the reader thread starts, so the timing includes thread start-up.
	final long t0 = System.currentTimeMillis();
	
Thread t = new Thread(() -> {
    int[] out = new int[4 * 65536];
    for (int rep1=0; rep1 < nFrames; ++rep1)
    {
	// Each chip writes its own 65536-entry slice of out, at offset ix * 65536. All reads share one
	// deadline, 100 s after t0.
	IntStream.range(0,4).parallel().forEach(ix -> fa[ix].readMatrix(new MPX3PixelCollector(out,ix*65536, false), false, t0+100000));
    }
    long t1 = System.currentTimeMillis();
    long elapsed = t1-t0;
    // 100000000.0 / elapsed is nFrames * 1000 / elapsed ms, i.e. frames per second.
    System.out.println("Elapsed "+elapsed+" i.e. "+(100000000.0 / elapsed) +" fps");
    for (int dev=0; dev < 4 ; ++dev)
    {
	short[] outs = new short[65536];
	int offset = dev * 65536;
	for (int ii=0; ii < 65536; ++ii)
	{
	    outs[ii] = (short)out[offset+ii];
	}
	Image im = new ShortRasterImage(outs, 256, 256);
	ImageFrame ifr = new ImageFrame ("test "+dev);

	ifr.setImage(im);
	ifr.setVisible(true);
    }
});
t.start();    


	for (int rep =0; rep < nFrames; ++rep)
	{
	    // Sends packet n of every chip in turn, which relies on each chip having as many packets
	    // as chip 0.
	    for (int n=0; n < packets[0].length; ++n)
	    {
		for (int ix=0; ix < 4; ++ix)
		{
		    DatagramPacket p = packets[ix][n];
		    socket.send(p);
		    // The random-number loop spaces out the sends between datagrams.
		    for (int j=0; j < 180; ++j)
		    {
			dummy[ix & 3] += r.nextInt();
		    }
		}
	    }
	}
    }
}

/*
 * Measures how fast one UdpReceiver takes loopback datagrams on four ports. Each port's consumer
 * only counts packets. The main thread sends one million 9000-byte packets round-robin across the
 * ports, then prints the counts, the elapsed time and the throughput, and exits.
 */
package com.norrivan.util;

import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.spidr.UdpReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public class ReceiverTest
{
    
    public static void main (String args[]) throws UnknownHostException, IOException, InterruptedException
    {

	final int bufSiz = 16*1024;
	ArrayObjectPool<PacketContainer> bufferPool
	    = new ArrayObjectPool<> (() -> new PacketContainer(9000), bufSiz);
    
	InetAddress address = InetAddress.getByName("127.0.0.1");
	UdpReceiver udp = new UdpReceiver (address, bufferPool);

	final long[] counts = new long[4];
	for (int dev=0; dev < 4; ++dev)
	{
	    final int port = 8192 + dev;
	    udp.addPort(port);
	    // port & 3 maps ports 8192 to 8195 onto counts[0] to counts[3].
	    udp.setConsumer(port, t -> ++counts[port & 3]);
	}

	DatagramSocket socket = new DatagramSocket();
	final int packetSize = 9000;
	final byte[] buffer = new byte[packetSize];
	DatagramPacket[] requests = new DatagramPacket[4];
	
	for (int dev=0; dev < 4 ; ++dev)
	{
	    // All four requests share one 9000-byte buffer, which is never written, so every packet is
	    // the same.
	    requests[dev] = new DatagramPacket(buffer, buffer.length, address, 8192+dev);
	}
	
	Random r = new Random();
	int[] dummy = new int[4];
	
	// Start the receiver
	udp.start();
	try
	{   long t0 = System.currentTimeMillis();
	    int nPackets = 1000*1000;
	    for (int i=0; i < nPackets; ++i)
	    {
		// i & 3 cycles the ports 0, 1, 2, 3 in turn.
		socket.send(requests[i & 3]);
		for (int j=0; j < 1; ++j)
		{
		    dummy[i & 3] += r.nextInt();
		}
	    }
	    long t1 = System.currentTimeMillis();
	    for (int dev=0; dev < 4; ++dev)
	    {	System.out.println("Count "+dev+" is "+counts[dev]);
	    }
	    long elapsed = t1-t0;
	    // 1,000,000 packets of 9000 bytes are 9e9 bytes, and dividing 9e9 bytes by elapsed ms
	    // gives 9000000.0 / elapsed MB/s.
	    System.out.println("Elapsed "+elapsed+" throughput "+ (9000000.0/elapsed) +" MB/s");
	}
	finally
	{
	    // System.exit ends the JVM even while the receiver's threads are still running, and it
	    // also runs on failure.
	    System.exit(0);
	}
    }
}

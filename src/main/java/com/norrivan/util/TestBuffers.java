/*
 * Sends a synthetic four-chip test image over UDP, with one DatagramChannel per device aimed at
 * port 8192+dev of the given address. The constructor encodes each chip with
 * TestImage.bufferFromChip and cuts the result into direct buffers of at most packetSize bytes.
 * setFrameCnt patches a counter into the last chunk of each device, and the send methods put the
 * stored chunks out as datagrams.
 */
package com.norrivan.util;

import com.norrivan.spidr.mpx3.InfoHeader;
import com.norrivan.spidr.mpx3.OMR;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;

public class TestBuffers {

	/**
	 * Holds the number of chunks per device, not bytes.
	 */
	int[] lens = new int[NDEV];
	protected static final int NDEV = 4;
	InetSocketAddress[] isa = new InetSocketAddress[NDEV];
	DatagramChannel[] chani = new DatagramChannel[NDEV];
	ByteBuffer[][] buf = new ByteBuffer[NDEV][];
	final int maxLen;
	public TestBuffers(InetAddress addr, int packetSize, 
			int ampl,int mode, int nBits) 
			throws IOException {
		TestImage ti = new TestImage(ampl);
		int maxLen2 = 0; 
		for (int dev = 0; dev < NDEV; dev++) {
			isa[dev] = new InetSocketAddress(addr, 8192+dev);
			chani[dev] = DatagramChannel.open();
			chani[dev].bind(null);
			ByteBuffer bb = ti.bufferFromChip(dev,mode,nBits);
			int len = bb.limit();
			// Ceiling division: 10000 bytes at packetSize 4000 give 3 chunks of 4000, 4000 and
			// 2000 bytes.
			int chunks = (len + packetSize -1)/packetSize;
			lens[dev] = chunks;
			if (len > maxLen2) maxLen2 = len;  
			buf[dev] = new ByteBuffer[chunks];
			byte[] buffer = bb.array();
			int offset = 0; 
			for (int j = 0; j < chunks; j++) {
				int chunkLen = Math.min(len-offset, packetSize);
				buf[dev][j] = ByteBuffer.allocateDirect(chunkLen);
				buf[dev][j].put(buffer, offset, chunkLen);
				buf[dev][j].flip();
				offset += packetSize;
			}
		}
		maxLen = maxLen2;
	}
	/**
	 * Encode a value in 16 bits for the frame counter in the last
	 * 8 bytes of each device's data.
	 * 
	 * @param i
	 */
	public void setFrameCnt(int i) {
		for (int dev = 0; dev < NDEV; dev++) {
			ByteBuffer bb = buf[dev][lens[dev]-1].duplicate();
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// the 8 bytes at the end. 
			int p = bb.limit() - 8;
			bb.position(p);
			// Clears bits 36 to 51 and stores the low 16 bits of i there, so i = 0x12345 is stored
			// as 0x2345. The last chunk must hold at least 8 bytes, or position(p) fails.
			long l = bb.getLong() & ~(0xffffl << 36);
			l |= (i & 0xffffl) << 36;
			bb.position(p);
			bb.putLong(l);
		}
	}

	public void send(int dev) throws IOException {
		// Each chunk goes out as one datagram; duplicate() leaves the stored buffer's position at
		// 0 so it can be sent again.
		for (int i = 0; i < maxLen; i++) {
			if (i < lens[dev]) 
				chani[dev].send(buf[dev][i].duplicate(), isa[dev]);
		}
	}
	public void send() throws IOException	{
		for (int i = 0; i < maxLen; i++) {
			// Chunk i of every device goes out before chunk i+1 of any device.
			for (int dev = 0; dev < NDEV; dev++) {
				if (i < lens[dev]) 
					chani[dev].send(buf[dev][i].duplicate(), isa[dev]);
			}
		}
	}
	public void sendInfo(int dev, OMR omr) throws IOException {
		// A null OMR is replaced by OMR(0).
		if (omr == null) omr = new OMR(0);
		ByteBuffer b = ByteBuffer.allocate(80);
		InfoHeader info = new InfoHeader(dev,omr);
		info.write(b);
		b.flip();
		int sent = chani[dev].send(b, isa[dev]);
		System.out.println("Sent " + sent + " of " + b.limit());
	}

}

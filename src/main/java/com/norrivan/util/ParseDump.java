/*
 * Prints a recorded Timepix3 dump as text. The file is a series of records, each an 8-byte header
 * followed by a payload. The payload is viewed as little-endian 64-bit words and fed to an
 * anonymous PixelCollector. That collector prints pixel words with address, TOA, TOT and time, and
 * prints the two control packet kinds with their chip ID.
 */
package com.norrivan.util;

import com.norrivan.spidr.tpx3.PixelCollector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * View the dump of an acquisition in hex
 */
public class ParseDump
{
    
    public static void main (String[] args) throws FileNotFoundException, IOException
    {
	PixelCollector dumper = new PixelCollector()
	    {
		@Override
		public void add(long pixdata)
		{
		    if (isPixel (pixdata))
		    {
			System.out.println(String.format("%016x: %04x %5d %4d %5d",
			    pixdata,decodeAddress(pixdata),getTOA(pixdata),getTOT(pixdata),getTime(pixdata)));
		    }
		    else switch ((int)(pixdata >>> 48) & 0xffef)
		    {
			case 0x71af:	// end of command packet
			    int chipID = (int)(pixdata >>> 16) & 0xffff;
			    System.out.println(String.format("EndOfCommand on %04x at %5d",
				chipID,getTime(pixdata)));
			    break;
			case 0x71a0:	// end of readout packet
			    chipID = (int)(pixdata >>> 16) & 0xffff;
			    System.out.println(String.format("EndOfReadout on %04x at %5d",
				chipID,getTime(pixdata)));
			    break;
		    }
		}

	    @Override
	    public void clear() {
		throw new UnsupportedOperationException("Not supported yet.");
	    }
    	};
	
	RandomAccessFile raf = new RandomAccessFile("/tmp/dump.tpx3","r");
	FileChannel fc = raf.getChannel();
	ByteBuffer hb = ByteBuffer.allocate(8); 
	ByteBuffer bb = ByteBuffer.allocate(16*1024); 
	int n;
	// The loop stops at end of file or when fewer than 8 header bytes remain.
	while ((n = fc.read(hb)) == 8)
	{
	    hb.flip();
	    // The first four header bytes are skipped.
	    hb.getInt();
	    byte b1 = hb.get();
	    byte b2 = hb.get();
	    byte b3 = hb.get();
	    byte b4 = hb.get();
	    // The length is little-endian, e.g. b3 = 0x10 and b4 = 0x02 give 0x0210 = 528 bytes.
	    int siz = (0xff & b4)<<8 | (0xff & b3);
	    hb.clear();
	    System.out.println("Chip "+b1+" mode "+b2+" length "+siz);
	    // A length above the 16 KB capacity makes limit throw IllegalArgumentException.
	    bb.limit(siz);
	    n = fc.read(bb);
	    bb.flip();
	    // The order must be set before asLongBuffer, because the long view takes the byte order
	    // current at that point.
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    dumper.accept(bb.asLongBuffer());
	    bb.clear();
	}
    }
}

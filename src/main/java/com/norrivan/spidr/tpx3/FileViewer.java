/*
 * Reads a file of little-endian 64-bit packets and paints the pixel packets, header nibble 0xA or
 * 0xB, into a 256x256 byte image. The image is shown whenever a nibble-7 packet arrives and once
 * more at end of file. Each display starts a new blank buffer.
 */
package com.norrivan.spidr.tpx3;

import com.norrivan.util.ByteRasterImage;
import com.norrivan.util.ImageFrame;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;

public class FileViewer {

	ImageFrame ifr = new ImageFrame("viewer");
	byte[] buffer = new byte[256 * 256];

	public static void main(String[] args) throws FileNotFoundException, IOException {
		FileViewer fv = new FileViewer();
		String fname = args.length == 0 ? "/tmp/frameOut" : args[0];
		RandomAccessFile raf = new RandomAccessFile(fname, "r");
		FileChannel fc = raf.getChannel();
		ByteBuffer bb = ByteBuffer.allocate(32768);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		int n;
		while ((n = fc.read(bb)) > 0) {
			bb.flip();
			// The long view takes the buffer's little-endian order and sees only the bytes read so
			// far.
			LongBuffer lb = bb.asLongBuffer();
			int c = 0;
			while (lb.hasRemaining()) {
				long l = lb.get();
				fv.putPixel(l);
			}
			bb.clear();
		}
		raf.close();
		fv.view();
	}

	FileViewer() {
	}

	int count = 0;

	void putPixel(final long pixdata) {
		// An unsigned shift leaves 0-15, so the byte cast keeps the value.
		byte nib1 = (byte) (pixdata >>> 60);
		switch (nib1) {
		case 7:
			view();
			break;
		case 10: // sequential
		case 11: // data driven
			// dcol is an even column base. spix comes from bits 47-52 and is a multiple of 4,
			// 0-252. pix is 0-7, from bits 44-46.
			long dcol = (pixdata & 0x0fe0000000000000L) >> 52;
			long spix = (pixdata & 0x0001f800000000000L) >> 45;
			long pix = (pixdata & 0x00000700000000000L) >> 44;
			// pix picks the column offset (pix/4) and the row offset (pix&3) inside the block, so
			// pix=5 gives x=dcol+1 and y=spix+1.
			int x = (int) (dcol + pix / 4);
			int y = (int) (spix + (pix & 3));
			int data = (int) ((pixdata & 0x0000000fffffff0000L) >> 16);
			// The stored byte is bits 2-9 of the 28-bit data field, that is, packet bits 18-25.
			buffer[256 * y + x] = (byte) (data >> 2);
			break;
		default:
			System.out.println("Nib1: " + nib1);
			break;
		}
	}

	private void view() {
		ByteRasterImage im = new ByteRasterImage(buffer, 256, 256);
		ifr.setSize(256, 256);
		ifr.setImage(im);
		ifr.setVisible(true);
		// A fresh array means the next frame starts from zeros.
		buffer = new byte[256 * 256];
	}
}

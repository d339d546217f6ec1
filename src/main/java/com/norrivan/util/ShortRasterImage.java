package com.norrivan.util;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/*
 * Create a BufferedImage backed up by a short[] array.
 * 
 * It removes the need to decode the data from bytes to shorts.
 */
public class ShortRasterImage extends BufferedImage {
	
	/**
	 * One 16-bit, opaque gray model is shared by every instance.
	 */
	private static final ColorSpace cs = 
		ColorSpace.getInstance(ColorSpace.CS_GRAY);
	private static final int[] nBits = {16};
	private static final ColorModel colorModel = 
		new ComponentColorModel(cs, nBits, false, false, 
				Transparency.OPAQUE, DataBuffer.TYPE_SHORT);

	/**
	 * Create a short[] wrapped in a DataBufferShort, and return 
	 * a WritableRaster to the latter.  Makes a ComponentSampleModel
	 * matching exactly the ComponentColorModel defined above.
	 * 
	 * @param bytes
	 * @param w
	 * @param h
	 * @return
	 */
	private static WritableRaster createWritableRaster(short[] bytes,
			int w, int h) {
		// The array is wrapped, not copied, so later writes to it show up in the image. Its length
		// must cover w*h.
		DataBufferShort db = new DataBufferShort(new short[][] {bytes}, bytes.length);
		ComponentSampleModel sm = 
			new ComponentSampleModel
			(DataBuffer.TYPE_SHORT, w, h, 1, w, new int[] {0});
		return Raster.createWritableRaster(sm, db, new Point(0,0));
	}

	/**
	 * The assertions are only checked when assertions are enabled.
	 * 
	 * @param raster
	 */
	private ShortRasterImage(WritableRaster raster) {
		super(colorModel, raster, false, null);
		// goodRaster always returns true. Only its inner asserts can fail, and only when
		// assertions are enabled.
		assert goodRaster(raster);
	}

	/**
	 * Check that the <code>WritableRaster</code> is as per the
	 * original definitions.  Do this with <code>assert</code> statements,
	 * which are enabled if the VM is run with the "-ea" option.
	 * 
	 * @param raster
	 * @return
	 */
	private boolean goodRaster(WritableRaster raster) {
		SampleModel sm = raster.getSampleModel();
		assert sm instanceof ComponentSampleModel;
		assert sm.getDataType() == DataBuffer.TYPE_SHORT;
		assert ((ComponentSampleModel)sm).getPixelStride() == 1;
		return true;
	}
	
	public ShortRasterImage(short[] bytes, int w, int h) {
		this(createWritableRaster(bytes, w, h));
	}
	
	public short[] getDataShorts() {
		return ((DataBufferShort)getRaster().getDataBuffer()).getData();
	}
	
	public double get(int i, int j) {
		short[] data = getDataShorts();
		int width = getWidth();
		// i is the column and j the row. Stored values above Short.MAX_VALUE read back negative,
		// because short is signed.
		return data[j*width + i];
	}
	
	public int getInt(int i, int j) {
		short[] data = getDataShorts();
		int width = getWidth();
		return data[j*width + i];
	}
	
	/**
	 * Draws a plus sign with arms of length size. The first pixel outside the image stops the
	 * drawing, and pixels already set stay set.
	 */
	public void markPlus(java.awt.Point p, int size, int rgb) {
		try {
		setRGB(p.x, p.y, rgb);
		for (int i = 1; i <= size; i++) {
			setRGB(p.x+i,p.y,rgb);
			setRGB(p.x-i,p.y,rgb);
			setRGB(p.x,p.y+i,rgb);
			setRGB(p.x,p.y-i,rgb);
		}
		} catch (ArrayIndexOutOfBoundsException aioob) {
			System.err.println("Attempt to mark at " + p + new Throwable());
		}
	}
	
	public void hline(int x1, int x2, int y, int rgb) {
		try {
		// x2 is exclusive. An out-of-range x stops the line at that point.
		for (int x = x1; x < x2; x++) {
			setRGB(x,y,rgb);
		}
		} catch (ArrayIndexOutOfBoundsException aioob) {
			System.err.println("hline " + x1 + " .. " + x2 + ", " + y);
		}
		
	}

	public void vline(int x, int y1, int y2, int rgb) {
		try {
		for (int y = y1; y < y2; y++) {
			setRGB(x,y,rgb);
		}
		} catch (ArrayIndexOutOfBoundsException aioob) {
			System.err.println("vline " + x + ", " + y1 + " .. " + y2);
		}
		
	}

}

/*
 * Wraps a byte array as an 8-bit, single-band grayscale BufferedImage. createWritableRaster lays
 * the array out row by row, and the private constructor hands the raster to BufferedImage with a
 * shared opaque gray ComponentColorModel. get and getInt then read pixels straight from the
 * raster's byte bank as unsigned values.
 */
package com.norrivan.util;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class ByteRasterImage extends BufferedImage
{
    private static final ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
    private static int[] nBits = { 8 };
    private static final ColorModel colorModel = new ComponentColorModel(cs, nBits, false, false, 
	    Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    
    /**
     * With one band at offset 0, pixel stride 1 and scanline stride w, pixel (x, y) sits at index
     * y * w + x, so the array must hold at least w * h bytes.
     */
    private static WritableRaster createWritableRaster(byte[] ints, int w, int h)
    {
	// Tell the image about the raster data
	DataBufferByte db = new DataBufferByte(new byte[][]{ints}, ints.length);

	// The pixel stride=1 value is not accurately described in the API
	ComponentSampleModel sm = new ComponentSampleModel(DataBuffer.TYPE_BYTE, w, h,
		1, w, new int[]{0});
	return Raster.createWritableRaster(sm, db, new Point (0,0));
    }

    private ByteRasterImage(WritableRaster raster)
    {
	super(colorModel, raster, false, null);
	// Runs only with assertions enabled; goodRaster always returns true, so any failure comes from
	// its own inner asserts.
	assert goodRaster(raster);
    }
    
    private boolean goodRaster(WritableRaster r)
    {
	SampleModel sm = r.getSampleModel();
	assert sm instanceof ComponentSampleModel;
	assert sm.getDataType() == DataBuffer.TYPE_BYTE;
	assert ((ComponentSampleModel)sm).getPixelStride() == 1;
	return true;
    }
    
    public ByteRasterImage(byte[] bytes, int w, int h)
    {	this(createWritableRaster(bytes, w, h));
    }
    
    public byte[] getDataBytes()
    {	return ((DataBufferByte)getRaster().getDataBuffer()).getData();
    }
    
    /**
     * Index is row-major with i as column and j as row; masking with 0xff makes the byte unsigned,
     * so a stored -1 reads as 255.
     */
    public double get(int i, int j)
    {
	byte[] data = getDataBytes();
	int width = getWidth();
	return 0xff & data[j * width + i];
    }
    
    public int getInt(int i, int j)
    {
	byte[] data = getDataBytes();
	int width = getWidth();
	return 0xff & data[j * width + i];
    }
    
}

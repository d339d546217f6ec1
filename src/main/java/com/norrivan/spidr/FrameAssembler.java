/*
 * Abstract consumer of packet containers whose subclasses must also flush, abort a read and read
 * the matrix into a PixelCollector.
 */
package com.norrivan.spidr;

import com.norrivan.pool.PacketContainer;

import java.util.function.Consumer;

public abstract class FrameAssembler implements Consumer<PacketContainer> {

    public abstract void flush();

    public abstract void abortReading();

    public abstract void readMatrix(PixelCollector coll, boolean all, long end);

}

/*
 * Collects the packets of one frame from a queue filled by accept and hands each data block to a
 * RowAssembler. readMatrix polls the queue until abortReading is called or a short control packet
 * of a type other than 0xCA110004 arrives. That packet is kept for nextPacket and goes back to the
 * pool at the start of the next readMatrix. Data and skipped control packets are cleared and
 * returned to the shared pool as they are consumed, and flush empties the queue after a
 * measurement.
 */
package com.norrivan.relaxd.lowlevel;

import com.norrivan.pool.ObjectPool;
import com.norrivan.pool.PacketContainer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.function.Consumer;

import org.jctools.queues.SpscArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches a frame worth of data from the packet queue.
 *
 *
 * Thread safety:
 * nextPacket is supposed to be accessed only by the reader thread,
 * after successfully obtaining a packet from the packet queue.
 */

public class FrameAssembler implements Consumer<PacketContainer> {

    private static final Logger logger = LoggerFactory.getLogger(FrameAssembler.class);

    final Queue<PacketContainer> packetQueue;
    /**
     * Volatile, so an abort from another thread ends the read loop.
     */
    volatile boolean aborted = false;

    private final ObjectPool<PacketContainer> pool;

    /* small buffer to be able to perform peeks ahead
    *
    * Note: we don't really need a queue here
    * */
    PacketContainer nextPacket = null;

    public FrameAssembler(ObjectPool<PacketContainer> bufferPool) {
        this.pool = bufferPool;
        // Single-producer single-consumer queue sized by the pool's capacity: one thread may call
        // accept while one other thread reads.
        this.packetQueue = new SpscArrayQueue<>(bufferPool.capacity());
    }


    /**
     * Read whole frame from the network
     *
     * @param dest data builder
     */
    public void readMatrix(RowAssembler dest) {

        // The packet held from the previous frame goes back to the pool before the new frame
        // starts.
        if (nextPacket != null) {
            nextPacket.clear();
            pool.release(nextPacket);
            nextPacket = null;
        }

        aborted = false;
        short theReadout = -1;

        long t0 = System.currentTimeMillis();
        // The first packet may take up to 2 s, and once it arrives the deadline moves to 100 ms
        // later. A timeout only logs a warning and pushes the deadline 100 ms on; it never ends
        // the loop.
        long timeOut = t0 + 2000;
        long timeOut0 = timeOut;

        outer:
        while (!aborted) {

            try {
                PacketContainer packet = packetQueue.poll();
                if (packet == null) {
                    if (System.currentTimeMillis() > timeOut) {
                        logger.warn("Timeout");
                        timeOut += 100;
                    }
                    continue;
                }

                // This happens only for the first packet, and only if no timeout has already moved
                // the deadline.
                if (timeOut == timeOut0) {
                    timeOut = System.currentTimeMillis() + 100;
                }

                ByteBuffer bb = packet.getValue();
                // Packets with more than 200 bytes left are data blocks: an int, then the readout
                // number, then the block passed to dest. A change of readout number is logged, and
                // the new number is followed.
                if (bb.remaining() > 200) {
                    // variable data block
                    bb.getInt();
                    short readout_num = bb.getShort();

                    if (theReadout == -1) {
                        theReadout = readout_num;
                    }
                    else if (theReadout != readout_num) {
                        logger.warn("Readout jumped from " + theReadout + " to " + readout_num);
                        theReadout = readout_num;
                    }
                    dest.processBlock(bb);
                }
                else if (bb.limit() > 20) {
                    logger.warn("Found incomplete packet");
                }
                else { // short control packet
                    bb.rewind();
                    int type = bb.getInt();
                    // Type 0xCA110004 is released and skipped. Any other control type ends the
                    // frame and is kept instead of released.
                    if (type != 0xCA110004) {
                        nextPacket = packet;
                        break outer;
                    }
                }
                try {
                    packet.clear();
                    pool.release(packet);
                }
                catch (Exception ex) {
                    logger.error("Error returning bytebuffer", ex);
                }

            }
            catch (BufferUnderflowException ex) {
                logger.warn("Found an incomplete packet");
            }

        }

        // Runs when the loop ends, after an abort as well as after a control packet.
        dest.finish();

    }


    public PacketContainer nextPacket() {
        return nextPacket;
    }


    public void flush() {

        PacketContainer packet;

        int count = 0;
        while ((packet = packetQueue.poll()) != null) {
            try {
                int remaining = packet.getValue().remaining();
                // Packets with exactly 8 bytes left are released without being counted as dropped.
                if (remaining != 8) {
                    count++;
                }
                packet.clear();
                pool.release(packet);
            }
            catch (Exception ex) {
                logger.error("Error returning bytebuffer", ex);
            }
        }

        if (count > 0) {
            logger.info("Dropped " + count + " packets");
        }
    }


    @Override
    public void accept(PacketContainer container) {
        packetQueue.offer(container);
    }

    public void abortReading() {
        aborted = true;
    }


}

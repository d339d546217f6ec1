/*
 * Moves packet buffers from a producer thread, through `accept`, to a reading thread in
 * `readMatrix`. A single-producer single-consumer queue sits between them. The reader views each
 * buffer as little-endian 64-bit words and feeds them to a `PixelCollector` until the collector
 * reports full. A partly consumed buffer stays in `currentPC`/`currentBuffer` between calls, so
 * the next frame continues where the previous one stopped. Each fully consumed buffer is cleared
 * and returned to the pool, and `flush` drains the queue back into the pool. The volatile
 * `aborted` and `closed` flags let another thread end a read.
 */
package com.norrivan.spidr.mpx3;

import com.norrivan.pool.ObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.spidr.PixelCollector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.Queue;

import org.jctools.queues.SpscArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameAssembler extends com.norrivan.spidr.FrameAssembler {
    private final static Logger logger = LoggerFactory.getLogger(FrameAssembler.class);
    final Queue<PacketContainer> lbq;
    volatile boolean closed = false;
    volatile boolean aborted = false;
    final ObjectPool<PacketContainer> pool;
    private PacketContainer currentPC = null;
    private LongBuffer currentBuffer = null;
    volatile boolean measureFrameTime = false;
    long frameTime = 0;


    public FrameAssembler(ObjectPool<PacketContainer> bufferPool) {
        this.pool = bufferPool;
        // Queue capacity matches the pool, so every buffer the pool can hand out fits in the queue
        // at once. Because `SpscArrayQueue` allows one consumer only, `readMatrix` and `flush`
        // must not poll concurrently.
        lbq = new SpscArrayQueue<>(bufferPool.capacity());
    }

    /**
     * Returns the previous setting, so a caller can restore it afterwards.
     */
    public boolean enableFrameTime(boolean b) {
        boolean result = measureFrameTime;
        measureFrameTime = b;
        return result;
    }

    public long getFrameTime() {
        return frameTime;
    }

    @Override
    public void readMatrix(PixelCollector coll, boolean all, long end) {
        coll.clear();
        // Resetting here discards any abort requested before this call started.
        aborted = false;
        while(!aborted){
            try {
                if(currentBuffer == null){
                    if(currentPC == null){
                        currentPC = lbq.poll();
                        if(currentPC == null ){
                            if(all) return;
                            if(System.currentTimeMillis() > end){
                                logger.warn("Timeout ");
                                return;
                            }
                            // Requests a 20000 ns (20 µs) pause before polling again.
                            Thread.sleep(0,20000);
                            continue;
                        }
                    }
                    assert currentPC != null;
                    ByteBuffer bb = currentPC.getValue();
                    assert bb.capacity()==9000;

                    // `flip` sets the limit to the bytes the producer wrote and rewinds to 0. This
                    // relies on the producer leaving position at the end of its data.
                    bb.flip();
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    // The byte order must be set before the view is made, because `asLongBuffer`
                    // fixes it at creation. Up to 7 trailing bytes that do not fill a whole word
                    // are not seen.
                    currentBuffer = bb.asLongBuffer();
                }
                assert currentBuffer !=null;
                // `process` may stop with words still remaining, when the collector fills
                // mid-buffer. Those words stay in `currentBuffer` for the next call.
                process(currentBuffer, coll);
                if(!currentBuffer.hasRemaining()){
                    currentBuffer = null;
                    try {
                        currentPC.clear();
                        pool.release(currentPC);
                    } catch (Exception ex) {
                        logger.error("Error returning bytebuffer", ex);
                    } finally {
                        // Cleared even if `release` throws, so the next pass polls a fresh
                        // container instead of reusing this one.
                        currentPC = null;
                    }
                }
                if(coll.isFull()) break;
            } catch (InterruptedException ex) {
                logger.info("Interrupted", ex );
                // `sleep` clears the interrupt status when it throws. Unless `closed` is set, the
                // loop simply continues.
                if(closed) break;
            }
        }
    }

    /**
     * Copies words until the buffer is exhausted or the collector is full, whichever comes first.
     */
    private boolean process(LongBuffer lb, PixelCollector coll) {
        while (lb.hasRemaining() && !coll.isFull()) {
            long pixelword = lb.get();
            coll.add(pixelword);
        }
        return false;
    }

    @Override
    public void flush() {
        int count = 0;
        PacketContainer container ;
        while((container = lbq.poll()) != null){
            try {
                count++;
                container.clear();
                pool.release(container);
            } catch (Exception ex) {
                logger.error("Error returning bytebuffer", ex);
            }
        }
        if(count > 0 && logger.isDebugEnabled())
            logger.debug("Dropped "+count);
    }

    @Override
    public void accept(PacketContainer bb) {
        lbq.offer(bb);
    }

    @Override
    public void abortReading() {
        aborted = true;
    }
}

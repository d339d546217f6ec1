/*
 * Writes packet buffers to a file on a background thread. accept puts each container on a
 * single-producer, single-consumer queue, and the writer thread polls it, writes the buffer's
 * bytes, clears the buffer and gives the container back to the pool. Building a dumper deletes any
 * existing file of that name, creates a new one and starts the writer at once. close lets the
 * writer drain the queue before closing the file, while setting aborted makes it stop without
 * draining. nWritten reports the bytes written so far.
 */
package com.norrivan.spidr;

import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Queue;
import java.util.function.Consumer;

import org.jctools.queues.SpscArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameDumper implements AutoCloseable, Consumer<PacketContainer> {

    private static final Logger logger = LoggerFactory.getLogger(FrameDumper.class);
    /**
     * Single-producer, single-consumer queue: only one thread may call accept, and only the writer
     * polls.
     */
    final Queue<PacketContainer> lbq;
    volatile boolean closed = false;
    /**
     * When set, the writer stops at its next loop turn and leaves anything still queued.
     */
    volatile boolean aborted = false;
    volatile long nWritten = 0;

    class Queue2File implements Runnable {

        final FileChannel foChannel;
        private final ArrayObjectPool<PacketContainer> pool;

        Queue2File(String fileName, ArrayObjectPool<PacketContainer> bufferPool) throws FileNotFoundException {
            File f = new File(fileName);
            // An existing file is deleted first, so each dumper starts with an empty file.
            if (f.exists()) {
                f.delete();
            }
            foChannel = new RandomAccessFile(f, "rw").getChannel();
            pool = bufferPool;
        }

        @Override
        public void run() {
            while (!aborted) {
                try {
                    final PacketContainer e = lbq.poll();
                    if (e == null) {
                        // Once closed, the writer ends when the queue is empty.
                        if (closed) {
                            break;
                        }
                        // Waits about 20 µs before polling an empty queue again.
                        Thread.sleep(0, 20000);
                        continue;
                    }
                    final ByteBuffer bb = e.getValue();
                    // The producer hands the buffer over in write mode; flip exposes the filled
                    // bytes, and clear readies the buffer for reuse once it is back in the pool.
                    bb.flip();
                    // Only the writer thread updates this total; volatile lets nWritten() read the
                    // running value from another thread.
                    nWritten += foChannel.write(bb);
                    bb.clear();
                    pool.release(e);
                } catch (InterruptedException ex) {
                    if (aborted) {
                        break;
                    }
                } catch (IOException ex) {
                    logger.error("Error writing frame", ex);
                    // A write error ends the loop, and the file is then closed below.
                    break;
                } catch (Exception ex) {
                    // Any other failure, such as one from the pool release, is logged and the loop
                    // goes on.
                    logger.error("Error returning bytebuffer", ex);
                }
            }
            try {
                foChannel.close();
            } catch (IOException ex) {
                logger.error("Error closing frame file", ex);
            }
        }
    }

    FrameDumper(String fileName, ArrayObjectPool<PacketContainer> bufferPool) throws FileNotFoundException {
        // The capacity matches the pool, so every container the pool holds can be queued at the
        // same time.
        lbq = new SpscArrayQueue<>(bufferPool.capacity());
        new Thread(new Queue2File(fileName, bufferPool)).start();
    }

    long nWritten() {
        return nWritten;
    }

    @Override
    public void accept(PacketContainer bb) {
        lbq.offer(bb);
    }

    @Override
    public void close() {
        // Only sets the flag; the writer writes what is queued, then closes the file and ends.
        closed = true;
    }

}

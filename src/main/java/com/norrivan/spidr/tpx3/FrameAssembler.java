/*
 * A producer hands filled packet containers to accept, which queues them. readMatrix, on one
 * consumer thread, drains the queue, decodes little-endian 64-bit words, feeds pixel words to the
 * collector and returns each container to the pool. Pixel words timed beyond the current slice go
 * to forLaterFrame. A buffer swap replays them at the start of the next readMatrix. A frame ends
 * on an end-of-frame control word, when deferred words pass 20000, or when the nearest deferred
 * time is more than sliceLength+4 ticks ahead.
 */
package com.norrivan.spidr.tpx3;

import com.norrivan.pool.ObjectPool;
import com.norrivan.pool.PacketContainer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.Queue;

import org.jctools.queues.SpscArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameAssembler extends com.norrivan.spidr.FrameAssembler {

	private static final Logger logger = LoggerFactory.getLogger(FrameAssembler.class);
	/**
	 * The queue is single-producer single-consumer, so accept must be called from one thread and
	 * readMatrix and flush from one other.
	 */
	final Queue<PacketContainer> lbq;
	volatile boolean closed = false;
	volatile boolean aborted = false;
	final ObjectPool<PacketContainer> pool;
	volatile boolean measureFrameTime = false;
	long frameStart = 0;
	long frameTime = 0;
	/**
	 * forNextFrame is kept in read mode and forLaterFrame in write mode. The two are swapped at
	 * the end of every readMatrix.
	 */
	LongBuffer forLaterFrame = LongBuffer.allocate(40000);
	LongBuffer forNextFrame = LongBuffer.allocate(40000);
	/**
	 * A slice length of 0 disables slicing: timeInSlice then returns 0, so every pixel word is
	 * collected.
	 */
	short sliceLength = 0;
	short sliceStart = 0;
	boolean sync = false;
	/**
	 * Holds the smallest deferred time offset from the last processed buffer, or Integer.MAX_VALUE
	 * when nothing was deferred.
	 */
	protected int timeJump;

	public FrameAssembler(ObjectPool<PacketContainer> bufferPool) {
		pool = bufferPool;
		lbq = new SpscArrayQueue<>(bufferPool.capacity());

		forNextFrame.flip();// Make look empty
	}

	/**
	 * Returns the previous setting.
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
	public void readMatrix(com.norrivan.spidr.PixelCollector coll, boolean all, long end) {
		coll.clear();
		aborted = false;

		// Deferred words are replayed first so they land in this frame. Any that are still ahead
		// of the slice are deferred again into forLaterFrame.
		if (forNextFrame.hasRemaining())
			process(forNextFrame, coll);
		// This buffer becomes forLaterFrame after the swap, so it must be empty and writable.
		forNextFrame.clear();
		try {
			for (;;) {
				if (aborted)
					break;
				try {
					PacketContainer container = lbq.poll();
					if (container == null) {
						// With all set, the method drains only what is already queued and returns
						// once the queue is empty.
						if (all)
							break;
						if (System.currentTimeMillis() > end) {
							logger.warn("Timeout ");
							break;
						}
						// Sleeps 0 ms plus 20000 ns before polling again.
						Thread.sleep(0L, 20000);// Wait until something available
					} else {
						try {
							ByteBuffer bb = container.getValue();
							assert bb.capacity() == 9000;
							// The producer left the buffer in write mode, and flip exposes exactly
							// the bytes it wrote.
							bb.flip();// Make look full
							bb.order(ByteOrder.LITTLE_ENDIAN);
							// Stops only when all is false. On each stop the slice start advances
							// by one slice length, using wrapping 16-bit arithmetic.
							if ((process(bb.asLongBuffer(), coll) || forLaterFrame.position() > 20000
									|| (timeJump != Integer.MAX_VALUE && timeJump > sliceLength + 4)) && !all) {
								sliceStart += sliceLength;
								break;
							}
						} finally {
							// The container is returned to the pool even if processing throws.
							try {
								container.clear();
								pool.release(container);
							} catch (Exception ex) {
								logger.error("Error returning bytebuffer", ex);
							}

						}
					}
				} catch (InterruptedException ex) {
					logger.info("Interrupted", ex);
					if (closed)
						break;
				}
			}
		} finally {
			// Swaps the buffers: the words just deferred become readable for the next call, and
			// the drained buffer becomes the new deferral target.
			LongBuffer tmp = forNextFrame;
			forNextFrame = forLaterFrame;
			forNextFrame.flip();
			forLaterFrame = tmp;
		}
	}

	private boolean process(LongBuffer lb, com.norrivan.spidr.PixelCollector coll) {
		// Until some word falls inside a slice, the slice start is taken again from the earliest
		// timestamp in each buffer. A duplicate is scanned so lb's position is unchanged.
		if (!sync && sliceLength > 0)
			sliceStart = extractSliceStart(lb.duplicate());
		timeJump = Integer.MAX_VALUE;
		while (lb.hasRemaining()) {
			long pixdata = lb.get();
			// The top nibble is kept in place, so a header of 0x9 gives 0x90.
			int hdr1 = (int) (pixdata >>> 56) & 0xf0;
			switch (hdr1) {
			case 0x40: // ignored
			case 0x60:
				break;
			case 0x70:
				int hdr1a = (int) (pixdata >>> 56) & 0xff;
				if (hdr1a == 0x72)
					break;// ignored
				int hdr2 = (int) (pixdata >>> 48) & 0xff;
				switch (hdr2) {
				case 0xaf:
				case 0x9f:
				case 0x02:
					break;
				// Records the nanoseconds since the first timed pixel word, or -1 if none arrived.
				// Clearing sync makes the next buffer re-derive the slice start.
				case 0xa0: // end of frame
				case 0xb0:
					if (measureFrameTime) {
						frameTime = frameStart != 0 ? System.nanoTime() - frameStart : -1;
						frameStart = 0;
					}
					sync = false;
					return true;
				default:
					// Control words with a 0x4x second byte pass silently.
					if (hdr2 >> 4 != 4)
						logger.warn(String.format("pixdata %08x", pixdata));
				}
				break;
			// Words with header 0x9 go to the collector with no time check.
			case 0x90:
				coll.add(pixdata);
				break;
			case 0xa0:
			case 0xb0:
				if (measureFrameTime && frameStart == 0)
					frameStart = System.nanoTime();
				// Signed 16-bit distance from the slice start: with start 0x1000 and length 100,
				// timestamp 0x1080 gives 128 and is deferred, while 0x0ff0 gives -16 and is
				// discarded.
				int timeInSlice = timeInSlice(pixdata);
				if (timeInSlice > sliceLength) {
					forLaterFrame.put(pixdata);
					if (timeInSlice < timeJump)
						timeJump = timeInSlice;
				} else if (timeInSlice >= 0) {
					coll.add(pixdata);
					// Once a word lands in the slice, the slice start stops being re-derived.
					sync = true;
				}
				break;
			default:
				logger.warn(String.format("Hdr1: %02x", hdr1));
				break;
			}
		}
		return false;
	}

	protected short timeStamp(long pixdata) {
		return (short) (pixdata & 0xFFFF);
	}

	/**
	 * Returns every queued container to the pool without decoding it.
	 */
	@Override
	public void flush() {
		int count = 0;
		PacketContainer e;
		while ((e = lbq.poll()) != null) {
			try {
				++count;
				e.clear();
				pool.release(e);
			} catch (Exception ex) {
				logger.error("Error returning bytebuffer", ex);
			}
		}
		if (count > 0 && logger.isDebugEnabled())
			logger.debug("Dropped " + count);
	}

	@Override
	public void accept(PacketContainer bb) {
		lbq.offer(bb);
	}

	/**
	 * Checked at the top of each loop pass. readMatrix resets it on entry, so an abort made before
	 * the call has no effect.
	 */
	@Override
	public void abortReading() {
		aborted = true;
	}

	/**
	 * Requires a non-empty buffer. A timestamp counts as earlier when the wrapped 16-bit
	 * difference is negative, so from 0x0005, 0xfff0 is taken as earlier.
	 */
	protected short extractSliceStart(LongBuffer lb) {
		short tStart = timeStamp(lb.get());
		while (lb.hasRemaining()) {
			short ts2 = timeStamp(lb.get());
			if ((short) (ts2 - tStart) < 0)
				tStart = ts2;
		}
		logger.info(String.format("tStart %04x", tStart));
		return tStart;
	}

	/**
	 * The length is truncated to 16 bits, and the slice start is re-derived from the next buffer.
	 */
	public void setSliceLength(int l) {
		sliceLength = (short) l;
		sync = false;
	}

	protected int timeInSlice(long pixdata) {
		return sliceLength == 0 ? 0 : (short) (timeStamp(pixdata) - sliceStart);
	}

}

package com.norrivan.relaxd.lowlevel;

import com.norrivan.pool.ObjectPool;
import com.norrivan.pool.PacketContainer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives triggers and frame data from the detector socket.
 */
public class UdpReceiver implements Runnable {

	private final static Logger logger = LoggerFactory.getLogger(UdpReceiver.class);

	private final RxdSocket io;
	private final ObjectPool<PacketContainer> bufferPool;
	private volatile Consumer<PacketContainer> cons = null;
	private volatile boolean stop = false;
	private int config = -1;
	private static final int WAIT4START = -6;
	private static final int GO_IDLE = -5;
	private static final int IDLE = -4;
	private static final int SHUTTER_CLOSED = -3;
	private static final int READ_OUT = -2;
	private static final int WAIT4TRIGGER = -1;

	private static final int OPEN4HW = 0;
	private static final int OPEN4SW = 1;
	private volatile int state = IDLE;
	private double exposure;
	private BitSet chipNrs;

	public UdpReceiver(RxdSocket io, ObjectPool<PacketContainer> bufferPool) throws IOException {
		this.bufferPool = bufferPool;
		this.io = io;
	}

	public void setConsumer(Consumer<PacketContainer> cons) {
		this.cons = cons;
	}



	/**
	 * Single worker loop: states from WAIT4TRIGGER up run an acquisition after rewriting the
	 * config register; lower states handle readout, return to idle and waiting. Callers change
	 * state under this monitor and notify.
	 */
	@SuppressWarnings("fallthrough")
	synchronized void exec() throws Exception {
		while (!stop) {
			if (state >= WAIT4TRIGGER) {
				io.writeConfigReg(config);
				switch (state) {
				case WAIT4TRIGGER:
					receiveTrigger();
					break;
				case OPEN4HW:
					waitForShutter();
					break;
				case OPEN4SW:
					softwareTimer();
				}
				// Only a closed shutter keeps the register value for readout; any other end state
				// drops config to -1 and goes idle.
				if (state == SHUTTER_CLOSED) {
					config = io.readConfigReg();
				} else {
					logger.warn("State " + state);
					config = -1;
					state = IDLE;
				}
			} else
				switch (state) {
				case SHUTTER_CLOSED:
					doReadout();
					break;
				case GO_IDLE:
					toggleTimerUsedBit();
					state = IDLE;
					notify();
					break;
				case IDLE:
					// Releases the monitor so trigger, setTriggered and stop can change state and
					// notify.
					wait();
					break;
				default:
					logger.error("Wrong state " + state);
					state = IDLE;
				}
		}
		logger.info("UdpReceiver stopped");
	}

	protected void toggleTimerUsedBit() throws IOException {
		if (config < 0)
			logger.error("Wrong state", new Throwable());
		else {
			// Bits 17 and 11 are cleared before the register is written back.
			config &= ~((1 << 17) | (1 << 11));
			if ((config & (1 << 9)) != 0) { // Making timer used rising edge
											// sensitive
				config &= ~(1 << 9);
				// Bit 9 is written low first and then high again, so the register sees a rising
				// edge.
				io.writeConfigReg(config);
				config |= (1 << 9);
			}
			io.writeConfigReg(config);
		}
		// Resets config to -1 even after the error path, marking that no acquisition setup is
		// held.
		config = -1; // Reset status
	}


	/**
	 * A non-zero time is a System.nanoTime deadline to wait for first; an interrupt while waiting
	 * leaves the receiver IDLE and throws.
	 */
	public synchronized void trigger(long time, int config, double exposure, BitSet chipNrs) throws IOException {
		if (time != 0) {
			state = WAIT4START;
			try {
				waitUntil(time);
			} catch (InterruptedException ie) {
				state = IDLE;
				throw new IOException("Detector not triggered", ie);
			}
		}
		this.config = config; // set up acquisition
		// Bit 15 selects WAIT4TRIGGER, else bit 9 selects OPEN4HW, else the software timer closes
		// the shutter.
		if ((config & 0x8000) != 0) // if rising edge externally triggered by
			// system
			state = WAIT4TRIGGER;
		else if ((config & (1 << 9)) != 0) // or if rising edge externally
			// triggered by timerused signal
			state = OPEN4HW;
		else
			state = OPEN4SW;
		this.exposure = exposure;
		this.chipNrs = chipNrs;
		notify();
	}

	/**
	 * Wait like sleep can, but use the specified start time instead of a
	 * duration. Short delays are spin-waited, longer ones slept.
	 *
	 * @param time
	 *            in nanoseconds
	 * @throws InterruptedException
	 */
	void waitUntil(long time) throws InterruptedException {
		long delay = time - System.nanoTime();
		// Wakes 500 ns early; if less than 800 ns remain, returns at once. For example, 1 ms ahead
		// spins, 5 ms ahead sleeps 4 ms plus 999500 ns.
		delay -= 500L;
		if (delay >= 800L) {
			// Below 1.2 ms the thread busy-spins on nanoTime, since sleep is too coarse at that
			// scale.
			if (delay < 1_200_000L)
				while (true) {
					long now = System.nanoTime();
					if (time <= now)
						break;
				}
			else {
				long millis = delay / 1000000L;
				int nanos = (int) (delay % 1000000L);
				if (millis > 1000)
					logger.warn("Wait for " + millis + " to start");
				Thread.sleep(millis, nanos);
			}
		}
	}

	/**
	 * Activates readout of the chip(s) that was/were triggered.
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void doReadout() throws IOException, InterruptedException {
		assert state == SHUTTER_CLOSED;
		// Moves off SHUTTER_CLOSED so the exec loop does not start readout a second time.
		state = READ_OUT; // Just so that it is not IDLE
		io.lock();
		try {
			if (config == -1)
				config = io.readConfigReg();
			// With all four chips set, one readout command with chip number -1 covers them all;
			// otherwise each set chip in 0..3 is read in turn.
			if (chipNrs.cardinality() == 4) // multiple perhaps simultaneous
			// along common bus
			{
				receiveFrame(-1);
			} else
				for (int i = 0; i < 4; ++i)
					if (chipNrs.get(i))
						receiveFrame(i);

		} finally {
			// Always ends in GO_IDLE, even on failure, so the timer-used bit is toggled and
			// waiters are woken.
			state = GO_IDLE;
			io.unlock();
		}
	}

	public synchronized void setTriggered(BitSet chipNrs) {
		this.chipNrs = chipNrs;
		state = SHUTTER_CLOSED;
		notify();
	}

	/**
	 * Blocks until the worker returns to IDLE; an interrupt is logged and not passed on.
	 */
	public void doneReading() {
		if (state != IDLE)
			try {
				waitIdle();
			} catch (InterruptedException ex) {
				logger.warn("waitIdle was interrupted", ex);
			}
	}

	private synchronized void waitIdle() throws InterruptedException {
		while (state != IDLE)
			wait();
	}

	/**
	 * Turns external triggering and timer-used off and sets bit 8, the software trigger.
	 */
	private void stopAcquisition() throws IOException {
		assert config > 0;
		config &= ~0x8000; // switch off external triggering
		config &= ~(1 << 9); // clear timerUsed flag
		config &= ~(1 << 11);
		config |= 1 << 8; // set software trigger
		io.writeConfigReg(config);
		state = SHUTTER_CLOSED;
	}

	/**
	 * Reused for every trigger reply; only used by receiveTrigger, which runs on the worker
	 * thread.
	 */
	ByteBuffer rcvBuf = ByteBuffer.allocate(64);

	private void receiveFrame(int chipNr) throws IOException {
		io.sendReadoutCmd(chipNr);
		PacketContainer pc = bufferPool.take();
		try {
			long t0 = 0;
			while (true) {
				ByteBuffer bb = pc.getValue();
				bb.clear();
				InetSocketAddress sa = (InetSocketAddress) io.receive(bb);
				// Timed out
				if (sa == null) {
					if (stop) {
						bufferPool.release(pc);
						break;
					}
					// t0 stays 0 until the first packet arrives, so before any data the nanoTime
					// difference is huge and the first timeout throws.
					if (System.nanoTime() - t0 > 100_000_000)
						throw new IOException("UdpReceiver time out");
					continue;
				}
				// With no consumer the packet is dropped and the same container is reused.
				if (cons == null) {
					continue;
				}
				bb.flip();
				int type = bb.getInt();
				if (t0 == 0)
					t0 = System.nanoTime();

				// The consumer takes the container; a new one is taken from the pool for the next
				// packet.
				cons.accept(pc);

				// Any other packet type ends the frame
				if (type != 0xCA110004) {
					state = SHUTTER_CLOSED;
					break;
				}
				pc = bufferPool.take();
			}
		} catch (IOException iox) {
			logger.info("IOX", iox);
			// The reader learns of the lost frame from an error reply in place of the closing
			// ACK.
			ByteBuffer bb = pc.getValue();
			bb.clear();
			bb.putInt(0xDECEA5ED).putInt(4).putInt(0).flip();
			cons.accept(pc);
		}
	}

	private void receiveTrigger() throws Exception {
		io.lock();
		try {
			long t0 = System.nanoTime();
			while (!stop) {
				InetSocketAddress sa = (InetSocketAddress) io.receive(rcvBuf);
				if (sa == null) // Timed out
				{
					// Gives up 100 ms after the start if no reply with the expected type arrives.
					if (System.nanoTime() - t0 > 100_000_000)
						throw new IOException("UdpReceiver time out");
					continue;
				}

				rcvBuf.flip();
				int replyType = rcvBuf.getInt();

				// Only reply type 0xAABBCCDD counts as the trigger; other packets are ignored. Bit
				// 17 is set before acquisition stops.
				if (replyType == 0xAABBCCDD) {
					config |= (1 << 17);
					stopAcquisition();
					return;
				}
			}
		} catch (IOException iox) {
			logger.info("IOX", iox);
		} finally {
			io.unlock();
		}
	}

	// Closes the shutter after the exposure time has passed
	private void softwareTimer() throws Exception {
		waitUntil(System.nanoTime() + (long) (exposure * 1.0e9));
		stopAcquisition();

	}

	private void waitForShutter() throws Exception {
		// Exposure is in seconds; sleeps until 2 ms before the end, then polls status bit 5 until
		// it is set or stop is requested.
		long wait = (long) (exposure * 1000.) - 2;
		if (wait > 0)
			Thread.sleep(wait);
		while (!stop) {
			int status = io.readStatusReg();
			if ((status & (1 << 5)) != 0) {
				stopAcquisition();
				return;
			}
		}
	}

	/**
	 * Wakes the worker if it is waiting in IDLE so it can see the stop flag. The flag is set before
	 * the monitor is taken, since the worker holds it while it polls.
	 */
	public void stop() {
		stop = true;
		synchronized (this) {
			notify();
		}
	}

	public boolean isBusy() {
		return state != IDLE;
	}

	@Override
	public void run() {
		try {
			exec();
		} catch (Exception ex) {
			logger.error("UpdReceiver failed", ex);
		}
	}

}

/*
 * Drives a series of detector exposures and the reading of their frames. The constructor builds
 * one packet pool shared by a UDP receiver and a FrameAssembler, and registers the assembler as
 * the receiver's consumer; start then runs the receiver on its own thread. startAcquisition
 * prepares the config and timer values and sends the first trigger. Each readMatrix call pulls one
 * frame out of the assembler, and doneReading counts that frame off and re-arms the next trigger
 * until the requested count is used up. The count field also works as the busy flag for
 * startAcquisition and for temperature reads.
 */
package com.norrivan.relaxd;

import com.norrivan.AcqParams;
import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.DengObjectPool;
import com.norrivan.pool.DummyObjectPool;
import com.norrivan.pool.ObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.relaxd.lowlevel.FrameAssembler;
import com.norrivan.relaxd.lowlevel.ParRowAssembler;
import com.norrivan.relaxd.lowlevel.RawRowAssembler;
import com.norrivan.relaxd.lowlevel.RxdSocket;
import com.norrivan.relaxd.lowlevel.SeqRowAssembler;
import com.norrivan.relaxd.lowlevel.UdpReceiver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.BitSet;

import org.jctools.util.Pow2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RelaxdDaq {

    private static final Logger logger = LoggerFactory.getLogger(RelaxdDaq.class);

    /**
     * Shared by receiver and assembler; the kind is chosen once from the pool system property.
     */
    protected final ObjectPool<PacketContainer> bufferPool;
    final RxdSocket io;
    UdpReceiver receiver;
    FrameAssembler assembler;

    private ShutterMode mode;
    private boolean hwTimer;
    private double expTime;
    private BitSet chipNrs;
    private int timerValue;

    /**
     * Working copy of the config register, set up in startAcquisition and passed unchanged with
     * each re-trigger in doneReading.
     */
    private int config = 0;
    /**
     * Frames still to be taken; above zero means an acquisition is running.
     */
    private int count = 0;
    /**
     * System.nanoTime of the last scheduled trigger, or 0 for immediate and external triggers.
     */
    private long triggered = 0;
    private long interval ;
    private long lastTcheck = 0;
    /**
     * Volatile, so a value stored by one thread is visible to the others.
     */
    private volatile int lastTemp = 0;


    /**
     * Create a new Relaxd DAQ
     *
     * @param io for raw communication with high level protocol
     * @throws IOException on communication failure
     */
    RelaxdDaq(RxdSocket io) throws IOException {

        this.io = io;

        // The default is 0x8000 buffers. The property can only raise it, and the result is rounded
        // up to a power of two: 50000 gives 65536, while 1000 leaves 32768. An unparsable value
        // keeps the default.
        int bufSiz = 0x8000;
        String bufSizProp = System.getProperty("packetBuffers");
        if (bufSizProp != null) {
            try {
                bufSiz = Math.max(bufSiz, Integer.parseInt(bufSizProp));
                bufSiz = Pow2.roundToPowerOfTwo(bufSiz);
                logger.info("Use " + bufSiz + " packet buffers");
            }
            catch (NumberFormatException nfe) {
                logger.warn("Ignore invalid packetBuffers property " + bufSizProp);
            }
        }

        // Any value other than dummy or deng, or no property at all, selects the array pool; every
        // container is created with the same argument 1000.
        switch (System.getProperty("pool", "array")) {

            case "dummy":
                bufferPool = new DummyObjectPool<>(() -> new PacketContainer(1000), bufSiz);
                break;
            case "deng":
                bufferPool = new DengObjectPool<>(() -> new PacketContainer(1000), bufSiz);
                break;

            default:
                bufferPool = new ArrayObjectPool<>(() -> new PacketContainer(1000), bufSiz);
                break;
        }

        receiver = new UdpReceiver(io, bufferPool);
        assembler = new FrameAssembler(bufferPool);
        // Packets taken by the receiver reach the assembler's queue through this consumer.
        receiver.setConsumer(assembler);

    }

    void start() {

        logger.info("Start UdpReceiver");

        // Each call starts a further thread over the same receiver.
        new Thread(receiver, "UdpReceiver").start();
    }

    void stop() {
        if (receiver != null) {
            receiver.stop();
        }
    }

    boolean isBusy() {
        return receiver.isBusy();
    }


    /**
     * Start exposure
     *
     * @param _acqPars settings
     * @param timerStep timer step
     * @param chipNrs list of chip nrs to make busy
     */
    public void startAcquisition(AcqParams _acqPars, double timerStep, BitSet chipNrs) throws IOException {

        // A call while frames are still pending is ignored without error.
        if (count > 0) {
            return;
        }

        this.mode = ShutterMode.byMask(_acqPars.getShutterMode());
        this.hwTimer = mode.useHwTimer;
        this.expTime = _acqPars.getTime();
        this.count = _acqPars.getAcqCount();
        this.chipNrs = chipNrs;
        // Example: a frequency of 10 gives 100_000_000 ns between frames.
        this.interval = (long)1_000_000_000 / _acqPars.getFreq();
        timerValue = 0;
        // Only the bits below are changed; all others keep the register's current value. The
        // result is not written back here but travels with every trigger call.
        config = io.readConfigReg();
        config &= ~(1<<9); // RndTime -> 0
        config &= ~(1<<11); // Trig_ReAr -> 0
        config &= ~(1<<15); // Trig_master -> 0
        config &= ~(6);         // RecPriority
        config |= 1 << 8;        // TriggIRQ

        switch (mode) {

            case ACQSTART_TIMERSTOP:
            case HWTRIGSTART_TIMERSTOP:
            case SWTRIGSTART_TIMERSTOP:

                if (hwTimer) {
                    // The division is truncated and never left below 1: 0.01 / 0.001 gives 10,
                    // while 0.0005 / 0.001 gives 0 and so becomes 1.
                    timerValue = (int) (expTime / timerStep);
                    if (timerValue == 0) {
                        timerValue = 1;
                    }
                    io.writeTimerReg(timerValue);
                    config |= 1<<9; // RndTime
                }

                // The hardware-started timer mode waits for the external trigger. The other two
                // timer modes fall through and start at once, like the software modes.
                if (mode == ShutterMode.HWTRIGSTART_TIMERSTOP) {
                    enableExternalTrigger(chipNrs);
                    break;
                }
                // and continuum for sw trigger

            case ACQSTART_HWTRIGSTOP:
            case ACQSTART_SWTRIGSTOP:
            case SWTRIGSTART_SWTRIGSTOP:
                // These modes start immediately and stamp triggered, so doneReading can pace later
                // frames from this time.
                config &= ~(1 << 8); // TriggIRQ -> 0
                triggered = System.nanoTime();
                receiver.trigger(0, config, expTime, chipNrs);
                break;

            case HWTRIGSTART_HWTRIGSTOP:
            case EXTSHUTTER:
            case BURST:
                enableExternalTrigger(chipNrs);
                break;

            // SWTRIGSTART_TIMERSTOP is not listed, so SWTRIGMASTER_HWTRIGSLAVE lands here and no
            // trigger is sent.
            default:
                logger.info("Strange mode "+mode);
                break;
        }
    }

    /**
     * Sets the trigger-master bit, which doneReading tests to decide how to re-arm. It triggers
     * with time 0 and exposure -1 instead of the configured exposure.
     */
    void enableExternalTrigger( BitSet chipNrs) throws IOException {
        config |= 1 << 15; // Trig_master -> 1
        config &= ~(1 << 16); // CBH_Condition -> 0
        config &= ~(1 << 17); // reset_timer -> 0
        triggered = 0;
        receiver.trigger(0, config, -1, chipNrs);
    }

    /**
     * Fetch next frame (as whole packet)
     *
     * @param chipId specifies which chip to read - or -1 to read all in parallel
     * @param buffer buffer for raw data
     * @param offset offset into data
     * @param length maximum length of data
     * @return the whole received packet (including type and length header)
     * @throws IOException on communication failure
     */
    ByteBuffer readMatrixRaw(int chipId, byte[] buffer, int offset, int length) throws IOException {

        // Returns the buffer of the control packet that ended the frame, or null if reading was
        // aborted. That container goes back to the pool at the next read, so the buffer must be
        // used before then.
        assembler.readMatrix(new RawRowAssembler(buffer, offset, length));
        PacketContainer pc = assembler.nextPacket();
        return pc == null ? null : pc.getValue();
    }



    /**
     * Fetch next frame
     *
     * @param chipId specifies which chip to read or -1 (parallel)
     * @param buffer buffer for raw data
     * @param offset offset into data
     * @param length maximum length of data
     * @return the packet following the frame, or null if none
     * @throws IOException on communication failure
     */
    ByteBuffer readMatrix(int chipId, short[] buffer, int offset, int length) throws IOException {

        // A chipId of -1 selects parallel decoding; any other value selects sequential decoding.
        assembler.readMatrix(
                chipId == -1 ?
                        new ParRowAssembler(buffer, offset, length) :
                        new SeqRowAssembler(buffer, offset, length)
        );
        PacketContainer pc = assembler.nextPacket();
        return pc == null ? null : pc.getValue();
    }

    void doneReading() {

        receiver.doneReading();

        // Count reaches 0 after the last frame, so no further trigger is sent.
        if (--count > 0) {

            try {

                if (hwTimer){
                    io.writeTimerReg(timerValue);
                }

                // External mode re-arms the same way as the first trigger. Otherwise, with more
                // than 7 ms between frames, the next trigger is scheduled at the previous trigger
                // time plus the interval, so the rate stays fixed however long reading takes. At
                // 100 Hz the interval is 10 ms and frames are paced; at 200 Hz it is 5 ms and the
                // trigger fires at once.
                if ((config & (1 << 15)) != 0) {
                    receiver.trigger(0, config, -1, chipNrs);
                }
                else if (interval > 7_000_000) {
                    triggered += interval;
                    receiver.trigger(triggered, config, expTime, chipNrs);
                }
                else {
                    receiver.trigger(0, config, expTime, chipNrs);
                }

            }
            catch (IOException ex) {
                // A failed re-trigger ends the series, which lets startAcquisition run again.
                logger.warn("Retrigger faied", ex);
                count = 0;
            }
        }
    }

    void setTriggered(BitSet chipNrs) {
        receiver.setTriggered(chipNrs);
    }

    void stopMeasurement() {
        // Clearing count first keeps doneReading from re-arming; flush then drops any packets
        // still queued.
        count = 0;
        receiver.doneReading();
        assembler.flush();
    }



    public int getDetectorTemp() {

        // The sensor is read only between acquisitions; during one, the last value is returned.
        if (count == 0) {
            tempCheck();
        }
        return lastTemp;
    }


    private void tempCheck() {

        long t = System.currentTimeMillis();
        // At most one read per second. A failed read leaves lastTcheck unchanged, so the next call
        // tries again.
        if (t > lastTcheck + 1000) {
            try {
                lastTemp = io.readTsensor(0);
                lastTcheck = t;
            }
            catch (IOException iox) {
                logger.error("IOX", iox);
            }
        }

    }

}

/*
 * Drives a Relaxd readout board through two RxdSocket links, io and aux, built with one shared
 * lock, and a RelaxdDaq on io for frame readout. readChipId records in chipNrs which of the four
 * chip positions answered with a nonzero id; matrix reads and setDACs then visit only those
 * positions in ascending order, so chips must be probed first. Hardware settings are bit fields of
 * a configuration register that is read, masked and rewritten. Pixel configurations are encoded
 * into 14 bit planes per row and cached per chip so unchanged chips are not rewritten.
 */
package com.norrivan.relaxd;

import com.norrivan.AcqParams;
import com.norrivan.Controller;
import com.norrivan.medipix.ADC;
import com.norrivan.medipix.DAC;
import com.norrivan.relaxd.lowlevel.RxdSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for a Relaxd readout board with up to four chips.
 */
public class RelaxdController implements Controller {

    private static final Logger logger = LoggerFactory.getLogger(RelaxdController.class);
    final RxdSocket io;
    final RxdSocket aux;
    final RelaxdDaq daq;
    /**
     * Read by startAcquisition and handed to the DAQ.
     */
    AcqParams _acqPars;
    /**
     * Bit i is set when readChipId(i) last returned a nonzero id.
     */
    private final BitSet chipNrs = new BitSet(4);

    /**
     * For subclasses without hardware: io, aux and daq stay null, so only methods touching none of
     * them, such as chipName and name2Id, work.
     */
    protected RelaxdController() {
        io = null;
        aux = null;
        daq = null;
    }

    /**
     * Both sockets get the same lock instance; the DAQ is started only once io exists.
     */
    public RelaxdController(int hwId) throws IOException {
        final ReentrantLock lock = new ReentrantLock();
        io = RxdSocket.create(hwId, 0, lock);
        aux = RxdSocket.create(hwId, 1, lock);
        daq = new RelaxdDaq(io);
        daq.start();
    }

    @Override
    public int readChipId(final int i) throws IOException {
        // Holds io's lock across the aux query and the chipNrs update.
        io.lock();
        try {
            final int chipId = aux.readChipId(i);
            if (chipId == 0) {
                chipNrs.clear(i);
            } else {
                chipNrs.set(i);
            }
            return chipId;
        } finally {
            io.unlock();
        }
    }

    @Override
    public String chipName(final int chipId) {
        // Ids of zero or wider than 24 bits give the placeholder name.
        if (chipId == 0 || chipId > 0x00ff_ffff) {
            return "Yxx-Wxxxx-TTT";
        }
        // After bit reversal, bit 31 flags Timepix, bits 20–30 are the wafer, 16–19 x, 12–15 y;
        // wxy 0x87B93000 gives TPX, wafer 123, x 9, y 3, so C03-W0123-TPX.
        final int wxy = Integer.reverse(chipId);
        final boolean timepix = wxy < 0;
        final int wafer = (wxy >>> 20) & 0x7ff;
        final int x = (wxy >>> 16) & 0xf;
        final int y = (wxy >>> 12) & 0xf;
        return String.format("%c%02d-W%04d-%s",
                (char) (64 + y),
                12 - x, wafer, timepix ? "TPX" : "MXR");
    }

    /**
     * Inverse of chipName; needs the exact letter, two digits, dash, W, four digits layout and
     * throws on other shapes. C03-W0123-TPX gives y 3, x 9, wafer 123|0x800, then 0x87B93000
     * reversed.
     */
    int name2Id(final String s) {
        final int y = s.charAt(0) - 64;
        final int x = 12 - Integer.parseInt(s.substring(1, 3));
        int wafer = Integer.parseInt(s.substring(5, 9));
        final boolean timepix = s.endsWith("TPX");
        if (timepix) {
            wafer |= 0x800;
        }
        return Integer.reverse((wafer << 20) | (x << 16) | (y << 12));
    }

    @Override
    public int getSoftwVersion() throws IOException {
        return 2041;
    }

    @Override
    public int getFirmwVersion() throws IOException {
        return aux.getSwVersion();
    }

    public int getHwInfoTpxClock() throws IOException {
        // Clock setting is bits 18–20 of the configuration register.
        return (io.readConfigReg() & 0x001C_0000) >> 18;
    }

    public void setHwInfoTpxClock(final int val) throws IOException {
        // Only 0–2 are written; other values are logged and ignored.
        if (val >= 0 && val < 3) {
            io.modifyConfigReg(reg -> (reg & ~0x001C_0000) | (val << 18));
        } else {
            logger.error("Cannot set HwInfoTpxClock to " + val);
        }
    }

    public boolean getHwInfoRoClock125() throws IOException {
        return 0 != (io.readConfigReg() & 0x0020_0000);
    }

    public boolean getHwInfoTpxPreClocks() throws IOException {
        return 0 != (io.readConfigReg() & 0x0040_0000);
    }

    public int getHwInfoTrigType() throws IOException {
        // Trigger type is bits 23–24.
        return (io.readConfigReg() & 0x0180_0000) >> 23;
    }

    public void setHwInfoTrigType(final int t) throws IOException {
        // Only types 0–2 are accepted; others are logged and leave the register unchanged.
        if (t < 0 || t > 2) {
            logger.error("Invalid trigger type " + t);
            return;
        }
        io.modifyConfigReg(reg -> (reg & (~0x0180_0000)) | (t << 23));
    }

    public void setHwInfoRoClock125(final boolean b) throws IOException {
        io.modifyConfigReg((int reg) -> {
            return b ? reg | 0x0020_0000 : reg & (~0x0020_0000);
        });

    }

    @Override
    public String getIpAddressString() throws IOException {
        final InetAddress remoteAddress = io.getInetAddress();
        return remoteAddress.getHostAddress();
    }

    @Override
    public int getServerPort(final int i) {
        // The index is ignored; every call returns io's port.
        return io.getPort();
    }

    public int readAdc(final ADC channel) throws IOException {
        return aux.readAdc(channel.ordinal());
    }

    public int readTsensor(final int channel) throws IOException {
        // Channel 0 comes from the DAQ when there is one; other channels go to aux.
        if (channel == 0 && daq != null) {
            return daq.getDetectorTemp();
        }
        return aux.readTsensor(channel);
    }

    public void readMatrixRaw(final byte[] data, int offset) throws IOException {
        // With all four chips one transfer (chip -1) fills 4 × 114688 bytes; otherwise each
        // present chip's 114688 bytes (65536 pixels × 14 bits / 8) follow the previous chip's, so
        // absent chips leave no gap.
        if (chipNrs.cardinality() == 4) {
            readMatrixRaw(-1, data, offset, 458752);
        } else {
            for (int chip = 0; chip < 4; ++chip) {
                if (chipNrs.get(chip)) {
                    readMatrixRaw(chip, data, offset, 114688);
                    offset += 114688;
                }
            }
        }
        // Reached only when every block arrived without an exception.
        daq.doneReading();
    }

    public void readMatrix(final short[] data, int offset) throws IOException {
        // Same layout as readMatrixRaw, counted in shorts: 65536 per chip, 262144 for four.
        if (chipNrs.cardinality() == 4) {
            readMatrix(-1, data, offset, 262144);
        } else {
            for (int chip = 0; chip < 4; ++chip) {
                if (chipNrs.get(chip)) {
                    readMatrix(chip, data, offset, 65536);
                    offset += 65536;
                }
            }
        }
        daq.doneReading();
    }

    private void readMatrixRaw(final int chipId, final byte[] buffer, final int offset, final int length) throws IOException {
        // The reply's first int is a status word: the ACK word returns, the error word throws with
        // the next int as code, and any other word is only logged.
        final ByteBuffer reply = daq.readMatrixRaw(chipId, buffer, offset, length);
        reply.rewind();
        final int type = reply.getInt();
        if (type == 0xACCE_55ED) {
            // ack, return normally
        } else if (type == 0xDECE_A5ED) {
            // error readout
            throw new IOException("READOUT error " + reply.getInt());
        } else {
            logger.error("READOUT without ACK, " + type + " instead");
        }
    }

    private void readMatrix(final int chipId, final short[] buffer, final int offset, final int length) throws IOException {
        final ByteBuffer reply = daq.readMatrix(chipId, buffer, offset, length);
        // A null reply means the readout produced nothing.
        if (reply == null) {
            throw new IOException("READOUT failed ");
        }
        reply.rewind();
        final int type = reply.getInt();
        if (type == 0xACCE_55ED) {
            // ack, return normally
        } else if (type == 0xDECE_A5ED) {
            // error readout
            throw new IOException("READOUT error " + reply.getInt());
        } else {
            logger.error("READOUT without ACK, " + type + " instead");
        }
    }

    public void selectChip(int chipNr) throws IOException {
        io.selectChip(chipNr);
    }
    
    public static int setChipSelMask(int config, int chipNr) {
        // Chip select is bits 12–14: a negative chip sets bit 12 only, otherwise chipNr & 3 goes
        // into bits 13–14, so chip 2 gives 0x4000 and chip 5 gives 0x2000.
        final int mask = chipNr<0 ? 0x1000 : ((chipNr & 3) << 13);
        return (config & (~0x7000)) | mask;
    }

    /**
     * 256 set bits, written ahead of each chip's real register image.
     */
    private final long[] dummyFsr = new long[4];

    { Arrays.fill(dummyFsr, -1); }
    
    /**
     * Last encoding written to each chip, allocated on its first write.
     */
    private final byte[][] storedPixelConfigs = new byte[4][];
    /**
     * Scratch area reused for each chip's encoding, filled while io is locked.
     */
    private final byte[] pixelConfigBytes = new byte[114688];

    /**
     * dacs holds equal blocks per present chip in chip order, so 56 values for 4 chips gives 14
     * each; with no chips the division throws ArithmeticException. The sense bit is set (-1), the
     * external-DAC bit and test-pulse word are zero.
     */
    void setDACs(boolean isTpx, short[] dacs) throws IOException {
        io.lock();
        try {
            byte senseChip = -1;
            byte  extDacChip = 0;
            int tpReg = 0;
            final int nChips = chipNrs.cardinality();
            final int nDac = dacs.length / nChips;
            int offset=0;
            for (int i=0; i < 4; ++i) {
                if (chipNrs.get(i)) {
                    io.selectChip(i);
                    final short[] chipDacs = Arrays.copyOfRange(dacs, offset, offset + nDac);
                    offset += nDac;
                    final Fsr fsr = isTpx
                                    ? new FsrTpx(chipDacs, senseChip, extDacChip, tpReg)
                                    : new FsrMxr(chipDacs, senseChip, extDacChip, tpReg)
                                    ;
                    // Each selected chip gets the all-ones image first, then its own.
                    io.writeFsr(dummyFsr);
                    io.writeFsr(fsr.toLongArray());
                }
            }            
        } finally {
            io.unlock();
        }
    }

    /**
     * Sends 128 chunks of 896 bytes, two 448-byte rows each, the row index stepping by 2, which
     * consumes one chip's 114688 bytes exactly.
     */
    private void writeDualRowPixelCfg(final byte[] bytes) throws IOException {
        int offset = 0;
        final int size = 224 * 4;
        for (int row = 0; row < 256; row += 2) {
            io.writeRow(-904855547, ByteBuffer.wrap(bytes, offset, size), row);
            offset += size;
        }
    }

    /**
     * Failures are logged, not thrown.
     */
    public void reset(RelaxdInterface relaxdInterface) {
        try {
            io.resetChips();
        } catch (IOException ex) {
            logger.error("Error on reset", ex);
        }
    }

    public void startAcquisition(DevInfo devInfo) throws IOException {
        daq.startAcquisition(_acqPars, devInfo.timerMinVal, chipNrs);
    }

    /**
     * cfgs holds 65536 values per chip set in the chipNrs parameter, which hides the field of that
     * name and drives the loop. Returns the chips whose encoding differed from the cached one and
     * was written.
     */
    public BitSet setPixelsCfg(short[] cfgs, BitSet chipNrs, int mpxType) throws IOException {
        final BitSet result = new BitSet(4);
        io.lock();
        try {
            // Clears bit 0 and sets bit 8 for the whole sequence.
            int reg = io.readConfigReg() & (~0x0000_0001) | 0x00000100;
            int clock = 0;
            // Type 3 saves the clock field and writes 1 into it (0x40000) while pixels load.
            if (mpxType == 3) { // temporarily switch to clock setting 1
                clock = reg & 0x001C_0000;
                reg &= (~0x001C_0000);
                reg |= 0x0004_0000;
            }
            int offset = 0;
            // Per-chip value: bits 2, 11 and 21 cleared, bit 1 set.
            final int reg1 = (reg & (~0x0020_0806))| 0x2;
            for (int chip = 0; chip < 4; ++chip) {
                if (!chipNrs.get(chip)) continue;
                encodeRows(cfgs, offset, pixelConfigBytes);
                boolean doWrite;
                // A chip's first write is unconditional; later ones happen only when the encoding
                // changed.
                byte[] storedPixelConfig = storedPixelConfigs[chip];
                if (storedPixelConfig == null) {
                    storedPixelConfig = storedPixelConfigs[chip] = new byte[114688];
                    doWrite = true;
                } else {
                    doWrite = !Arrays.equals(pixelConfigBytes, storedPixelConfig);
                }
                if (doWrite) {
                    // Chip select goes into the register before that chip's rows are sent.
                    io.writeConfigReg(setChipSelMask(reg1, chip));
                    writeDualRowPixelCfg(pixelConfigBytes);
                    // The cache is updated only after the rows were sent without an exception.
                    System.arraycopy(pixelConfigBytes, 0, storedPixelConfig, 0, 114688);
                    result.set(chip);
                }
                // Advances for each selected chip, whether written or skipped.
                offset += 65536;
            }
            // Only for type 3 is the register rewritten here, with the saved clock field and the
            // bit 0 and bit 8 changes kept.
            if (mpxType == 3) { // restore the original clock setting
                reg &= (~0x001C_0000);
                reg |= clock;
                io.writeConfigReg(reg);
            }
        } finally {
            io.unlock();
            // Runs after unlocking, also when a write threw.
            daq.setTriggered(chipNrs);
        }
        return result;
    }

    /**
     * Per row, writes 14 bit planes from bit 13 down; each plane packs the row's 256 pixels into
     * 32 bytes, leftmost pixel in the top bit, giving 448 bytes per row and 114688 per chip. A
     * first pixel with only bit 13 set makes the row's first byte 0x80.
     */
    private static void encodeRows(short[] inFrame, int start, byte[] outFrame) {
        int outex = 0;
        for (int row = 0; row < 256; row++) {
            for (int pixBit = 13; pixBit >= 0; pixBit--) {
                final int pixBitMask = 1 << pixBit;
                // Restarts at the row's first pixel for every plane.
                int offset = start + row * 256;
                for (int col = 0; col < 256; col += 8) {
                    int b = 0;
                    int bitMask = 128;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((inFrame[offset + bit] & pixBitMask) != 0) {
                            b |= bitMask;
                        }
                        bitMask >>= 1;
                    }
                    outFrame[outex++] = (byte) b;
                    offset += 8;
                }
            }
        }
    }

    public void writeDac(DAC dac, int dac_value) throws IOException {
        // The enum ordinal is sent as the DAC number.
        io.writeDac(dac.ordinal(), dac_value);
    }

    void stopMeasurement() {
        daq.stopMeasurement();
    }
}

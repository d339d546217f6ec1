/*
 * Drives a detector readout board over one TCP command link on port 50000, mapping each getter and
 * setter to a single request or to a read or write of a board register. The constructor asks the
 * board for its device count and chipboard id, and from these derives the device mask, the ADC
 * reference voltage, the chip family and the width of the per-device DAC cache. setDac and
 * reinitDevices share the DAC cache, setPixelConfig keeps the last upload per device so it can
 * skip unchanged ones, and getDeviceIds fetches the ids once and keeps them. Register helpers do
 * read-modify-write for single bits and fields, with optional read-back verification. When the
 * rxdBias system property is set, bias voltage is routed to a RelaxdController instead of the
 * board.
 */
package com.norrivan.spidr;

import com.norrivan.Controller;
import com.norrivan.relaxd.RelaxdController;
import com.norrivan.spidr.mpx3.MPX3RX_DAC;
import com.norrivan.spidr.mpx3.PixelConfig;
import com.norrivan.spidr.tpx3.Ctpr;
import com.norrivan.spidr.tpx3.TPX3_DAC;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for a link to a SPIDR device.
 * <p>
 * SpidrController uses the dev_nr parameter for many commands. For commands that
 * set some parameter, such as setGenConfig(), this parameter denotes the number
 * of the device the command should be sent to.
 * </p>
 * <p>
 * All in all, SpidrController is not suited for controlling multiple devices
 * each connected to its own SPIDR board. It is meant to be used one board at a
 * time.
 * </p>
 */
public class SpidrController implements Controller {

    /**
     * Static so that calculateDeviceMask, which runs before any instance state exists, can log a
     * bad setting.
     */
    private static final Logger logger = LoggerFactory.getLogger(SpidrController.class);

    //-----------------------------------------------------------------------------
    public static final int VERSION_ID = 0x17112314;

    /**
     * Every constructor passes this port to TcpIO, so all requests from this class share one
     * connection.
     */
    private static final int CMD_PORT = 50000;
    /**
     * Each request in this class goes through this single link; getPixelConfig holds its monitor
     * for all of its column reads.
     */
    private final TcpIO io;
    /**
     * Only chipboard type 0x51 sets this to true; it decides whether the DAC cache rows are sized
     * from MPX3RX_DAC or TPX3_DAC.
     */
    final boolean hasMpx3;

    /**
     * Read once from the board during construction and never refreshed; it bounds the rows of
     * currentDacs and the loops over devices.
     */
    private final int deviceCount;
    /**
     * Holds only the low deviceCount bits, further ANDed with the deviceMask property; getDeviceId
     * reports 0 for any device whose bit is clear.
     */
    private final int deviceMask; // Only allocated devices are 1

    /**
     * Filled on the first getDeviceIds call and then reused; ids the board reports as
     * Integer.MAX_VALUE are stored as 0.
     */
    private int[] deviceIds = null; // possibly 0, if wrong
    /**
     * Sentinel that no real DAC write can equal, because setDac stores only values the caller
     * passed, which are expected to be non-negative.
     */
    private static final int unknownDacValue = -1;

    /**
     * The value of the last DAC setting that was written to device[chip] is
     * in currentDacs[chip][dac_code]. If the DAC has not been set yet, the
     * value is unknownDacValue.
     */
    protected final int[][] currentDacs;

    /**
     * Non-null only when the rxdBias property was set and a RelaxdController could be built; in
     * that case setBiasVoltage never sends SET_BIAS_ADJUST.
     */
    private final RelaxdController rxd;

    /**
     * Local copy of the last level sent by setLogLevel; getLogLevel returns it without asking the
     * board, so it reads 0 until the first successful set.
     */
    private int logLevel = 0;
    /**
     * Mirrors the last successful setBiasSupplyEna call; the board is never queried, so it starts
     * false whatever the hardware state is.
     */
    private boolean biasSupplyEnabled = false;

    /**
     * Top 8 bits of the chipboard id; besides vRefAdc and hasMpx3 it selects the temperature path
     * in getRemoteTemp and the ADC channel in getBiasVoltage.
     */
    final private int chipBoardType;
    /**
     * Full-scale voltage of the 12-bit ADC, used by the chip temperature methods to turn counts
     * into volts (scale = vRefAdc / 4096).
     */
    final private double vRefAdc;

    /**
     * Used to zero-extend an int into a long; without it a negative low word would sign-extend and
     * overwrite the upper 32 bits.
     */
    private static final long MASK32 = 0xFFFFFFFFL;

    /**
     * Create a SpidrController with the default IP address. Once created, the
     * object will try to connect to the remote device.
     *
     * @throws IOException
     */
    SpidrController() throws IOException {
        // Same address as forNet(100).
        this(192, 168, 100, 10);
    }

    /**
     * Create a SpidrController for the board on network net: 0 is this
     * machine (127.0.0.1), n is 192.168.n.10.
     *
     * @param net
     * @return the connected controller
     * @throws IOException
     */
    public static SpidrController forNet(int net) throws IOException {
        return net == 0
                ? new SpidrController(0x7f, 0, 0, 1) // localhost
                : new SpidrController(192, 168, net, 10);
    }

    /**
     * Create a SpidrController with the given IP address. Once created, the
     * object will try to connect to the remote device.
     *
     * @param octet1
     * @param octet2
     * @param octet3
     * @param octet4
     * @throws IOException
     */
    public SpidrController(int octet1, int octet2, int octet3, int octet4) throws IOException {
        // The byte cast keeps the low 8 bits, so 192 becomes -64 but keeps the same bit pattern;
        // arguments are expected in 0..255, and larger values wrap (256 becomes 0).
        this((byte) octet1, (byte) octet2, (byte) octet3, (byte) octet4);
    }
    /**
     * Create a SpidrController with the given IP address. Once created, the
     * object will try to connect to the remote device.
     *
     * @param octet1
     * @param octet2
     * @param octet3
     * @param octet4
     * @throws IOException
     */
    public SpidrController(byte octet1, byte octet2, byte octet3, byte octet4) throws IOException {
        // Must be created first, because every following step in the constructor sends a request
        // over it; any IOException aborts construction.
        this.io = new TcpIO(octet1, octet2, octet3, octet4, CMD_PORT);

        deviceCount = getDeviceCount();
        deviceMask = calculateDeviceMask(deviceCount);
        logger.info("deviceMask " + deviceMask);

        // The shift is arithmetic, so an id such as 0x51000000 gives 0x51, while an id whose top
        // bit is set gives a negative type and falls to the default case.
        chipBoardType = getChipboardId() >> 24;
        // Type 0x51 gives a 3.3 V reference with hasMpx3 true, types 3 and 0x41 give 3.3 V without
        // it, and any other type gives 1.5 V.
        switch (chipBoardType) {
            case 0x51: { // ADC reference
                vRefAdc = 3.3;
                hasMpx3 = true;
                break;
            }
            case 3:
            case 0x41: {   // ADC reference
                vRefAdc = 3.3;
                hasMpx3 = false;
                break;
            }
            default: {
                vRefAdc = 1.5;
                hasMpx3 = false;
            }
        }

        // There is one DAC cache row per device. Its width follows the chip family so any DAC code
        // of that family can index it (Medipix3 codes are ordinal + 1), and it starts at
        // unknownDacValue so the first setDac always reaches the hardware.
        currentDacs = new int[deviceCount][];
        if (hasMpx3) {
            int nDacs = MPX3RX_DAC.values().length + 1;
            for (int i = 0; i < deviceCount; i++) {
                currentDacs[i] = new int[nDacs];
                Arrays.fill(currentDacs[i], unknownDacValue);
            }
        } else {
            // This width means a TPX3 DAC code must be below TPX3_DAC.values().length to index the
            // cache; getDacs uses the same width.
            int nDacs = TPX3_DAC.values().length;
            for (int i = 0; i < deviceCount; i++) {
                currentDacs[i] = new int[nDacs];
                Arrays.fill(currentDacs[i], unknownDacValue);
            }
        }
        // The RelaxdController is only looked up when the property exists; if it cannot be built,
        // findRxd logs the failure and bias control stays on the board.
        rxd = (System.getProperty("rxdBias") != null) ? findRxd() : null;
    }



    /**
     * A device mask can be set to mask out some of the devices. By default, they
     * are all 1:
     *
     * <pre>
     *   deviceMask == ~(-1 <<deviceCount)
     * </pre>
     * @param devCount
     * @return the mask of the devices in use
     */
    static int calculateDeviceMask(int devCount) {
        // Starting from -1 keeps every device enabled when the property is absent or cannot be
        // parsed.
        int fromSetting = -1; // No zeros by default
        String setting = System.getProperty("deviceMask");
        if (setting != null) {
            try {
                // parseInt takes decimal only, so a value such as "0x5" throws, is logged, and
                // leaves all devices enabled.
                fromSetting = Integer.parseInt(setting);
            } catch (Exception e) {
                logger.error("Bad deviceMask setting: `" + setting + "'");
            }
        }
        // Example: with devCount 4 the low mask is 0xF, and a property of "5" gives 5 & 0xF =
        // 0b0101, which enables devices 0 and 2 only.
        return fromSetting & ~(-1 << devCount);
    }

    protected SocketAddress getRemoteAddress() throws IOException {
        return io.getRemoteAddress();
    }

    // Things that are done by reading a register
    public int getSysInfo() throws IOException {
        // Returns the raw DEVICES_AND_PORTS_I word; getChipCount, getLinkCount, getBoardType and
        // getChipType each decode one 4-bit field of this same register.
        return getSpidrReg(SPIDR.DEVICES_AND_PORTS_I);
    }

    //-----------------------------------------------------------------------------
    @Override
    public int getSoftwVersion() throws IOException {
        return io.requestGetInt(CMD.GET_SOFTWVERSION);
    }

    @Override
    public int getFirmwVersion() throws IOException {
        return io.requestGetInt(CMD.GET_FIRMWVERSION);
    }

    @Override
    public String chipName(int devId) {
        // The id is decoded as bits 8..19 for the wafer number, bits 4..7 for y and bits 0..3 for
        // x; for example 0x123045 gives wafer 0x230 = 560, y 4, x 5, and so "W0560_E04".
        int waferno = (devId >> 8) & 0x0fff;
        int id_y = (devId >> 4) & 0x000f;
        int id_x = (devId >> 0) & 0x000f;
        // x is turned into a letter with 1 mapped to 'A'.
        return String.format("W%04d_%c%02d", waferno, (char) (id_x - 1) + 'A', id_y);
    }


    public static String versionToString(int version) {
        // Always eight upper-case hex digits, zero-padded, so 0x1A gives "0000001A".
        return String.format("%08X", version);
    }

    public boolean isCompactSpidr() throws IOException {
        int version = getSoftwVersion();
        // Tests only the low byte of the software version: 0x0C gives true, 0x05 gives false, and
        // 0xFF is excluded explicitly.
        return (version & 0x000000FF) != 0x00FF && (version & 0x000000FF) > 9;
    }
    //-----------------------------------------------------------------------------

    public boolean isConnected() {
        // Answers from the local link state without sending a request.
        return io.isConnected();
    }

    @Override
    public String getIpAddressString() throws IOException {
        return io.getIpAddressString();
    }

    public String getSocketAddressString() throws IOException {
        return io.getSocketAddress().toString();
    }

    public int getMaxPacketSize() throws IOException {
        // The board stores only the payload size, so 54 is added back to report the whole packet;
        // a stored 8946 is returned as 9000, matching what setMaxPacketSize subtracts.
        return 54 + io.requestGetInt(CMD.GET_UDPPACKET_SZ);
    }

    public void setMaxPacketSize(int size) throws IOException {
        // Sizes below the 54-byte overhead are sent as 0; otherwise, for example, 9000 is sent as
        // 8946.
        if (size < 54) {
            size = 0;
        } else {
            size -= 54; // Communicate only the data size
        }
        io.requestSetInt(CMD.SET_UDPPACKET_SZ, size);
    }

    //-----------------------------------------------------------------------------
    public int reset(int readout_speed) throws IOException {
        int stat;
        // Only -1 and 1 select their own fixed words; any other speed sends 0. The board's integer
        // reply is returned unchanged.
        switch (readout_speed) {
            case -1: {
                stat = 0x12345678;
                break;
            }
            case 1: {
                stat = 0x89abcdef;
                break;
            }
            default: {
                stat = 0x00000000;
            }
        }
        return io.requestGetInt(CMD.RESET_MODULE, 0, stat);
    }

    public void setBusy() throws IOException {
        io.requestSetInt(CMD.SET_BUSY, 0);
    }

    public void clearBusy() throws IOException {
        io.requestSetInt(CMD.CLEAR_BUSY, 0);
    }

    public int getLogLevel() throws IOException {
        return logLevel;
    }

    public void setLogLevel(int level) throws IOException {
        // The local copy is updated only after the request succeeds, so a failed call leaves
        // getLogLevel reporting the previous level.
        io.requestSetInt(CMD.SET_LOGLEVEL, level);
        logLevel = level;
    }

    public void displayInfo() throws IOException {
        io.requestSetInt(CMD.DISPLAY_INFO, 0);
    }

    /**
     * Final because the constructor calls it, which keeps a subclass override from running before
     * that subclass is initialised; the same holds for getChipboardId.
     */
    public final int getDeviceCount() throws IOException {
        return io.requestGetInt(CMD.GET_DEVICECOUNT);
    }

    public int getChipCount() throws IOException {
        // Bits 4..7 plus one; a register value of 0x31 has field 3, which means 4 chips.
        return 1 + ((getSpidrReg(SPIDR.DEVICES_AND_PORTS_I) & 0x0F0) >> 4);
    }

    public int getLinkCount() throws IOException {
        // Bits 8..11 plus one, decoded the same way as the chip count.
        return 1 + ((getSpidrReg(SPIDR.DEVICES_AND_PORTS_I) & 0xF00) >> 8);
    }

    public int getBoardType() throws IOException {
        // Bits 12..15, returned as the raw field without an offset, as are bits 16..19 in
        // getChipType.
        return (getSpidrReg(SPIDR.DEVICES_AND_PORTS_I) & 0xF000) >> 12;
    }

    public int getChipType() throws IOException {
        return (getSpidrReg(SPIDR.DEVICES_AND_PORTS_I) & 0xF0000) >> 16;
    }

    public int getLinkStatus(int dev_nr) throws IOException {
        // Each device's status register sits four addresses after the previous one, so device 2
        // reads FE_GTX_CTRL_STAT_I + 8.
        return getSpidrReg(SPIDR.FE_GTX_CTRL_STAT_I + (dev_nr << 2));
    }

    public final int getChipboardId() throws IOException {
        return io.requestGetInt(CMD.GET_CHIPBOARDID);
    }

    public void setChipboardId(int id) throws IOException {
        io.requestSetInt(CMD.SET_CHIPBOARDID, id);
    }

    // Commands for manipulating the MAC and IP addresses of the SPIDR board.
    // You have to know what you are doing...
//-----------------------------------------------------------------------------
    public int getIpAddrSrc(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_IPADDR_SRC, dev_nr);
    }

    public void setIpAddrSrc(int dev_nr, int ipaddr) throws IOException {
        io.requestSetInt(CMD.SET_IPADDR_SRC, dev_nr, ipaddr);
    }

    public int getIpAddrDest(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_IPADDR_DEST, dev_nr);
    }

    public void setIpAddrDest(int dev_nr, int ipaddr) throws IOException {
        io.requestSetInt(CMD.SET_IPADDR_DEST, dev_nr, ipaddr);
    }

    private static long cat(int hi, int lo) {
        // Example: hi 0x12 and lo 0x80000001 give 0x0000001280000001; without MASK32 the negative
        // lo would fill the upper half with ones.
        return ((MASK32 & hi) << 32) | (MASK32 & lo);
    }

    public void setMacSrcAddr(int dev_nr, long mac) throws IOException {
        // The high word is written first and then the low word, as two separate register writes;
        // >>> is used so only bits 32..63 of mac reach the high register.
        setSpidrReg(SPIDR.MAC_SRC_ADDR_HI_I + dev_nr, (int) (mac >>> 32));
        setSpidrReg(SPIDR.MAC_SRC_ADDR_LO_I + dev_nr, (int) (mac));
    }

    public void setMacDstAddr(int dev_nr, long mac) throws IOException {
        setSpidrReg(SPIDR.MAC_DST_ADDR_HI_I + dev_nr, (int) (mac >>> 32));
        setSpidrReg(SPIDR.MAC_DST_ADDR_LO_I + dev_nr, (int) (mac));
    }

    public long getMacSrcAddr(int dev_nr) throws IOException {
        // Two separate register reads combined by cat; the address moves by dev_nr, a stride of
        // one per device.
        return cat(getSpidrReg(SPIDR.MAC_SRC_ADDR_HI_I + dev_nr),
                getSpidrReg(SPIDR.MAC_SRC_ADDR_LO_I + dev_nr));
    }

    public long getMacDstAddr(int dev_nr) throws IOException {
        return cat(getSpidrReg(SPIDR.MAC_DST_ADDR_HI_I + dev_nr),
                getSpidrReg(SPIDR.MAC_DST_ADDR_LO_I + dev_nr));
    }

    public int getDevicePort(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_DEVICEPORT, dev_nr);
    }

    public void setDevicePort(int dev_nr, int port_nr) throws IOException {
        io.requestSetInt(CMD.SET_DEVICEPORT, dev_nr, port_nr);
    }

    @Override
    public int getServerPort(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_SERVERPORT, dev_nr);
    }

    public void setServerPort(int dev_nr, int port_nr) throws IOException {
        io.requestSetInt(CMD.SET_SERVERPORT, dev_nr, port_nr);
    }

    public void reinitMacAddr() throws IOException {
        io.requestSetInt(CMD.REINIT_MACADDR, 0);
    }

    public int getHeaderFilter(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_HEADERFILTER, dev_nr);
    }

    public void setHeaderFilter(int dev_nr, int masks) throws IOException {
        io.requestSetInt(CMD.SET_HEADERFILTER, dev_nr, masks);
    }

    //-----------------------------------------------------------------------------
    public void resetDevice(int dev_nr) throws IOException {
        // Only the board is reset; currentDacs and pixelConfigs keep their entries, so a later
        // setDac or setPixelConfig with an unchanged value is skipped.
        io.requestSetInt(CMD.RESET_DEVICE, dev_nr, 0);
    }

    public void resetDevices() throws IOException {
        io.requestSetInt(CMD.RESET_DEVICES, 0, 0);
    }

    public void setReady() throws IOException {
        io.requestSetInt(CMD.SET_READY, 0, 0);
    }

    public void reinitDevices() throws IOException {
        // After the board reinitialises, every device row of the DAC cache is walked and handed
        // back to setDac.
        io.requestSetInt(CMD.REINIT_DEVICES, 0);
        // Restore the DACs that were set before
        for (int i = 0; i < deviceCount; i++) {
            int[] currentDacsI = currentDacs[i];
            for (int j = 0; j < currentDacsI.length; j++) {
                // Only entries that a successful setDac recorded are passed on; codes still at
                // unknownDacValue are skipped.
                if (currentDacsI[j] != unknownDacValue) {
                    setDac(i, j, currentDacsI[j]);
                }
            }
        }
    }

    /**
     * Return the ID of a device. If the ID is not available (reports MAX_INT32)
     * or the device is masked out, report 0 instead.
     *
     * @param dev_nr
     * @return
     * @throws IOException
     */
    public int getDeviceId(int dev_nr) throws IOException {
        // Example: with mask 0b0101, device 1 returns 0 without any request, while device 2
        // returns the cached id, which may itself be 0.
        return (deviceMask & (1 << dev_nr)) == 0 ? 0 : getDeviceIds()[dev_nr];
    }

    public synchronized int[] getDeviceIds() throws IOException {
        // With no devices there is nothing to request, so callers receive null instead of an empty
        // array.
        if (deviceCount == 0) {
            return null;
        }
        // The ids are fetched only once; because the method is synchronized, a second caller waits
        // and then sees the filled array. The returned array is the cache itself.
        if (deviceIds == null) {
            // Asks for deviceCount ints in a single request.
            deviceIds = io.requestGetInts(CMD.GET_DEVICEIDS, 0, deviceCount, 0);
            for (int i = 0; i < deviceIds.length; i++) {
                // Unavailable ids are stored as 0, so callers such as getChipTemps only need to
                // test for 0.
                if (deviceIds[i] == Integer.MAX_VALUE) {
                    deviceIds[i] = 0;
                }
            }
        }
        return deviceIds;
    }

    public int getDeviceType(int dev_nr) throws IOException {
        int result;
        try {
            result = io.requestGetInt(CMD.GET_DEVICETYPE, dev_nr);
        } catch (SpidrException sex) {
            // Only an UNKNOWN_CMD rejection is turned into type 0 with a warning; any other
            // SpidrException reaches the caller.
            if (sex.getErr() == ERR.UNKNOWN_CMD) {
                logger.warn("No device type");
                result = 0;
            } else {
                throw sex;
            }
        }
        return result;
    }

    public void setSenseDac(int dev_nr, int dac_code) throws IOException {
        io.requestSetInt(CMD.SET_SENSEDAC, dev_nr, dac_code);
    }

    public void setExtDac(int dev_nr, int dac_code, int dac_val) throws IOException {
        // The code goes in the high 16 bits and the value in the low 16; code 3 with value 0x1FF
        // is sent as 0x000301FF.
        io.requestSetInt(CMD.SET_EXTDAC, dev_nr, ((dac_code & 0xffff) << 16) | (dac_val & 0xffff));
    }

    public int getDac(int dev_nr, int dac_code) throws IOException {
        int dac_data = io.requestGetInt(CMD.GET_DAC, dev_nr, dac_code);
        // The reply echoes the requested code in its upper half; any other code is treated as a
        // corrupt reply and raises IOException.
        if ((dac_data >> 16) != dac_code) {
            throw new IOException("DAC code mismatch in reply");
        }
        // The DAC value is the low 16 bits of the reply.
        return (dac_data & 0xffff);
    }

    final int[] getDacs(int dev_nr) throws IOException {
        int nDacs = TPX3_DAC.values().length;
        // Indexed by DAC code, so result[0] stays 0 because the loop starts at 1; one request is
        // made per code.
        int[] result = new int[nDacs];
        // The dac code 0 is not used
        for (int i = 1; i < nDacs; i++) {
            result[i] = getDac(dev_nr, i);
        }
        return result;
    }

    public void setDac(int dev_nr, DAC dac_code, int dac_val) throws IOException {
        setDac(dev_nr, dac_code.code(), dac_val);
    }

    public void setDac(int dev_nr, int dac_code, int dac_val) throws IOException {
        // An unchanged value sends nothing. This lookup also means dev_nr and dac_code must index
        // the cache row, or an ArrayIndexOutOfBoundsException is thrown before any request.
        if (currentDacs[dev_nr][dac_code] == dac_val) {
            logger.debug("setDac(" + dev_nr + ", " + dac_code + ", " + dac_val + ") ignored");
            return;
        }
        // Just try a few times... Hopefully that will set the DAC.
        int tries = 3;
        // Makes at most three attempts and retries only SpidrException; other IOExceptions
        // propagate at once. After three failures it only logs, and the cache keeps its old value,
        // so repeating the same call tries again.
        while (tries-- > 0) {
            try {
                io.requestSetInt(CMD.SET_DAC, dev_nr, ((dac_code & 0xffff) << 16) | (dac_val & 0xffff));
                // The cache is updated only after the board accepted the write, which keeps it
                // equal to what the board last confirmed.
                currentDacs[dev_nr][dac_code] = dac_val;
                return;
            } catch (SpidrException sex) {
                logger.warn("setDac error", sex);
            }
            try {
                // Pauses 50 ms after each failed attempt, including the last; an interrupt only
                // shortens the pause.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        logger.error("setDac " + dac_code + " " + dac_val + " failed");
    }

    public void setDacs(int dev_nr, int[] dac_val) throws IOException {
        // All values go in one request, and currentDacs is not updated, so later setDac calls
        // still compare against the older cached entries; setDacsDflt behaves the same way.
        io.requestSetInts(CMD.SET_DACS, dev_nr, dac_val);
    }

    public void setDacsDflt(int dev_nr) throws IOException {
        io.requestSetInt(CMD.SET_DACS_DFLT, dev_nr, 0);
    }

    public int getGenConfig(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_GENCONFIG, dev_nr);
    }

    public void setGenConfig(int dev_nr, int config) throws IOException {
        io.requestSetInt(CMD.SET_GENCONFIG, dev_nr, config);
    }

    public int getPllConfig(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_PLLCONFIG, dev_nr);
    }

    public void setPllConfig(int dev_nr, int config) throws IOException {
        io.requestSetInt(CMD.SET_PLLCONFIG, dev_nr, config);
    }

    public int getOutBlockConfig(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_OUTBLOCKCONFIG, dev_nr);
    }

    public void setOutBlockConfig(int dev_nr, int config) throws IOException {
        io.requestSetInt(CMD.SET_OUTBLOCKCONFIG, dev_nr, config);
    }

    @Deprecated
    public void setOutputMask(int dev_nr, int mask) throws IOException {
        // Three attempts with no pause between them; if all fail it only logs and returns
        // normally.
        int tries = 3;
        while (tries > 0) {
            try {
                tries--;
                io.requestSetInt(CMD.SET_OUTPUTMASK, dev_nr, mask);
                return;
            } catch (SpidrException sex) {
                logger.warn("setOutputMask retry " + mask);
            }
        }
        logger.error("setOutputMask " + mask + " failed");
    }
    /**
     * Last configuration uploaded per device, kept so an identical upload can be skipped; dev_nr
     * must be below 16.
     */
    byte[][] pixelConfigs = new byte[16][];

    /**
     * config holds one 6-bit value per pixel in row-major order, at index y * 256 + x, which is
     * the same layout getPixelConfig returns.
     */
    public void setPixelConfig(int dev_nr, byte[] config) throws IOException {
        final byte[] oldConfig = pixelConfigs[dev_nr];
        // With no cached entry the upload always happens; an identical array returns before any
        // request.
        if (oldConfig != null && Arrays.equals(oldConfig, config)) {
            logger.debug("Config unchanged");
            return;
        }
        int nrOfCols = 256;
        int colLen = 256;
        // 256 pixels times 6 bits gives 192 bytes per packed column.
        final int packedColLen = colLen * 6 / 8;
        int cols_per_packet = 3;
        byte[] buffer = new byte[cols_per_packet * packedColLen];
        // Deliver the pixel data as a sequence of packets.
        // In each packet there are cols_per_packet columns of pixels.
        // Each pixel is represented by a 6-bit value.
        for (int x = 0; x < nrOfCols; x += cols_per_packet) {
            // 256 = 85 * 3 + 1, so the packets start at x = 0, 3, ..., 255, and the last one
            // carries a single column; 86 packets in all.
            if (x > nrOfCols - cols_per_packet) {
                cols_per_packet = nrOfCols - x;
            }

            int bufflen = cols_per_packet * packedColLen;

            // Pack the 6-bit values of each column, eight pixels per 6 bytes,
            // filling the buffer from the end
            int outdex = bufflen;
            for (int col = cols_per_packet - 1; col >= 0; col--) {
                int index = x + col;
                for (int y = 0; y < colLen; y += 8) {
                    // Eight 6-bit values make 48 bits, exactly 6 bytes; row y sits at shift 0 and
                    // row y+7 at shift 42.
                    long bits = 0; // Hold eight 6-bit samples
                    int shift = 0;
                    for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                        // Entries must fit in 6 bits (0..63); a larger or negative byte would
                        // sign-extend or spill into the bits of the following pixels.
                        bits |= ((long) config[index] << shift);
                        shift += 6;
                        // Adding 256 moves to the same column in the next row.
                        index += nrOfCols;
                    }
                    for (int byteIndex = 0; byteIndex < 6; byteIndex++) {
                        outdex--;
                        buffer[outdex] = (byte) (bits & 0xffL);
                        bits >>= 8;
                    }
                }
            }
            // Send the pixel configuration data to the chip
            SpidrException lastError = null;
            int tries = 3;
            // Each packet gets up to three attempts. tries reaches -1 only when all three failed,
            // since a break leaves it at 0 or more.
            while (tries-- > 0) {
                // Just try a few times... Hopefully that will get through.
                try {
                    ByteBuffer bb = ByteBuffer.wrap(buffer, 0, bufflen);
                    // The starting column x is sent as the integer argument together with bufflen
                    // packed bytes.
                    io.requestSetIntAndBytes(CMD.SET_PIXCONF, dev_nr, x, bb);
                    break;
                } catch (SpidrException sex) {
                    logger.warn("setPixelConfig error", sex);
                    lastError = sex;
                    continue;
                }
            }
            // Throws the last SpidrException. Packets sent before the failure stay sent, but the
            // cache is not updated, so a later call with the same config uploads everything again.
            if (tries < 0) {
                logger.error("setPixelConfig failed");
                throw lastError;
            }
        }
        // The cache is updated only after all packets succeeded; Arrays.copyOf keeps later changes
        // to the caller's array out of the cache.
        if (oldConfig == null) {
            pixelConfigs[dev_nr] = Arrays.copyOf(config, config.length);
        } else {
            // An existing cache array is overwritten in place rather than replaced.
            System.arraycopy(config, 0, oldConfig, 0, config.length);
        }
    }

    /**
     * Reads one column per request and places rows 0..255 at y * 256 + x, the same layout
     * setPixelConfig takes; it does not update pixelConfigs.
     */
    public byte[] getPixelConfig(int dev_nr) throws IOException {
        byte[] result = new byte[256 * 256];
        synchronized (io) {
            for (int x = 0; x < 256; x++) {
                // Up to five attempts per column. Each failure except the last sleeps, calls
                // reinitDevices and sleeps again before retrying that same column, and the fifth
                // failure is rethrown.
                int tries = 5;
                while (tries-- > 0) {
                    try {
                        ByteBuffer bb = io.request(CMD.GET_PIXCONF, dev_nr, 256 + 16 + 4, x);
                        // The leading int of each reply is skipped; only the 256 bytes after it
                        // are kept.
                        bb.getInt();
                        for (int y = 0, outdex = x; y < 256; y++, outdex += 256) {
                            // Rearrange the input
                            result[outdex] = bb.get();
                        }
                        break;
                    } catch (SpidrException sex) {
                        if (tries == 0) {
                            throw sex;
                        }
                        logger.warn("SpidrException ", sex);
                        try {
                            Thread.sleep(100);
                            reinitDevices();
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // OK
                        }
                    }
                }
            }
        }
        return result;
    }

    public void resetPixels(int dev_nr) throws IOException {
        // Up to five attempts. The finally block adds 50 ms after every attempt, including a
        // successful one, and a failure waits a further 20 ms. If all five fail it returns without
        // an exception.
        int tries = 5;
        while (tries-- > 0) {
            try {
                io.requestSetInt(CMD.RESET_PIXELS, dev_nr, 0);
                break;
            } catch (SpidrException sex) {
                logger.warn("SpidrException ", sex);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            } finally {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // 384 = 256 pixels of 12 bits per row
    public void setPixelConfigMpx3(int dev_nr, PixelConfig pc) throws IOException {
        // 256 pixels of 12 bits is 384 bytes per row. The same buffer is reused: for every row it
        // is passed to transpose2ByteBuffer and then sent.
        final ByteBuffer bb = ByteBuffer.allocate(256 * 12 / 8);
        for (int counter = 0; counter < 2; counter++) {
            // counter 0 sends bits 0..11 with PIXCONF_MPX3_0, and counter 1 sends bits 12..23 with
            // PIXCONF_MPX3_1.
            final int hi_bit = 23 - (1 - counter) * 12; // 11, 23
            final int lo_bit = 0 + counter * 12;            // 0, 12
            // The command is PIXCONF_MPX3_0 plus counter, so counter 1 uses the next command code;
            // in total the two passes send 512 row requests.
            int cmd = CMD.PIXCONF_MPX3_0 + counter;
            for (int row = 0; row < 256; row++) {
                pc.transpose2ByteBuffer(row, hi_bit, lo_bit, bb);
                io.requestSetIntAndBytes(cmd, dev_nr, row, bb);
            }
        }
    }

    // 384 = 256 pixels of 12 bits per row
    public void setPixelConfigMpx3rx(int dev_nr, PixelConfig pc) throws IOException {
        // Unlike setPixelConfigMpx3, this makes a single pass of 256 rows carrying only bits
        // 0..11.
        final ByteBuffer bb = ByteBuffer.allocate(256 * 12 / 8);
        final int hi_bit = 23 - 12;     // 11
        final int lo_bit = 0;           //  0
        final int cmd = CMD.PIXCONF_MPX3RX;
        for (int row = 0; row < 256; row++) {
            pc.transpose2ByteBuffer(row, hi_bit, lo_bit, bb);
            io.requestSetIntAndBytes(cmd, dev_nr, row, bb);
        }
    }
    //-----------------------------------------------------------------------------
    public int getReadoutSpeed(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_READOUTSPEED, dev_nr);
    }

    public void setReadoutSpeed(int dev_nr, int mbits_per_sec) throws IOException {
        io.requestSetInt(CMD.SET_READOUTSPEED, dev_nr, mbits_per_sec);
    }

    public boolean getBiasSupplyEna() {
        return biasSupplyEnabled;
    }
    
    public void setBiasSupplyEna(boolean enable) throws IOException {
        // The local flag changes only after the board accepted the request.
        io.requestSetInt(CMD.BIAS_SUPPLY_ENA, enable ? 1 : 0);
        biasSupplyEnabled = enable;
    }
    
    public void setBiasVoltage(int volts) throws IOException {
        if (rxd != null) {
            setBiasVoltageOnRelaxd(volts);
            return;
        }
        // Clamped to 12..104 V and mapped linearly onto 0..4095; for example 50 V gives (38 *
        // 4095) / 92 = 1691, 12 V gives 0 and 104 V gives 4095.
        if (volts < 12) {
            volts = 12;
        }
        if (volts > 104) {
            volts = 104;
        }
        int dac_val = ((volts - 12) * 4095) / 92;
        io.requestSetInt(CMD.SET_BIAS_ADJUST, dac_val);
    }

    private void setBiasVoltageOnRelaxd(int volts) throws IOException {
        // Clamped to 50..100 V, turned into a percentage and then into counts; 75 V gives (25 *
        // 100) / 50 = 50 percent and then 4095 * 50 / 100 = 2047.
        if (volts < 50) {
            volts = 50;
        }
        if (volts > 100) {
            volts = 100;
        }
        int dac_val = ((volts - 50) * 100) / 50;
        rxd.writeDac(com.norrivan.medipix.DAC.BIAS_ADJUST_I, toDigital(dac_val, 100));
    }

    private static int toDigital(int v, int scale) {
        // Multiplies before dividing so integer division loses only the final fraction; v stays
        // within 0..100 here, so the product fits an int.
        return (4095 * v / scale);
    }

    public void setLutEnable(boolean enable) throws IOException {
        // Sends the same DECODERS_ENA request, with the same argument, as setDecodersEna.
        io.requestSetInt(CMD.DECODERS_ENA, 0, enable ? 1 : 0);
    }

    public void setDecodersEna(boolean enable) throws IOException {
        io.requestSetInt(CMD.DECODERS_ENA, 0, enable ? 1 : 0);
    }

    public int getMpx3Clock() throws IOException {
        return getSpidrReg(SPIDR.MPX3_CLOCK_I);
    }

    public void setPeriphClk80Mhz(boolean set) throws IOException {
        // Read-modify-write of bit 25 in register 0x1C8; the other bits are written back as they
        // were read.
        setSpidrRegBit(0x1C8, 25, set);
    }

    public boolean getPeriphClk80Mhz() throws IOException {
        return getSpidrRegBit(0x1C8, 25);
    }

    public void setTpFrequency(boolean enable, int freq_mhz, int pulse_width) throws IOException {
        // Zero or negative frequency and pulse width leave their registers untouched. The
        // frequency register gets 40e6 / freq_mhz * 1000, computed in double and truncated to int.
        if (freq_mhz > 0) {
            setSpidrReg(SPIDR.TPSWITCH_FREQ_I, (int) (40e6 / freq_mhz * 1000.0));
        }
        if (pulse_width > 0) {
            setSpidrReg(SPIDR.TP_LENGTH_I, pulse_width);
        }
        // Verify is requested, so if the switch bit does not read back as written an IOException
        // is thrown.
        setSpidrRegBit(SPIDR.MPX3_CTRL_I, SPIDR.TP_SWITCH_BIT, enable, true);
    }

    public int getTpPeriodPhase(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_TPPERIODPHASE, dev_nr);
    }

    public void setTpPeriodPhase(int dev_nr, int periodPhase) throws IOException {
        io.requestSetInt(CMD.SET_TPPERIODPHASE, dev_nr, periodPhase);
    }

    public void setTpPeriodPhase(int dev_nr, int period, int phase) throws IOException {
        // Phase goes in the high 16 bits and period in the low 16; period 100 with phase 2 gives
        // 0x00020064.
        setTpPeriodPhase(dev_nr, ((phase & 0xffff) << 16) | (period & 0xffff));
    }

    public void setTpNumber(int dev_nr, int number) throws IOException {
        io.requestSetInt(CMD.SET_TPNUMBER, dev_nr, number);
    }

    public int getTpNumber(int dev_nr) throws IOException {
        return io.requestGetInt(CMD.GET_TPNUMBER, dev_nr);
    }

    public void setCtpr(int dev_nr, Ctpr bits) throws IOException {
        // Arrays.copyOf pads with zeros or truncates, so exactly four longs (256 bits) are always
        // sent.
        io.requestSetIntAndLongs(CMD.SET_CTPR, dev_nr, 0, Arrays.copyOf(bits.toLongArray(), 4));
    }

    public Ctpr getCtpr(int dev_nr) throws IOException {
        // 32 data bytes are expected, and the request asks for 32 + 16. Up to three attempts
        // without a pause; after the last the final SpidrException is rethrown.
        int wanted = 32;
        int tries = 3;
        IOException ex = null;
        while (tries > 0) {
            try {
                ByteBuffer bb = io.request(CMD.GET_CTPR, dev_nr, wanted + 16, 0);
                return new Ctpr(bb);
            } catch (SpidrException sex) {
                logger.warn(sex.toString() + " on getCtpr(" + dev_nr + ")");
                ex = sex;
                tries--;
            }
        }
        if (ex != null) {
            throw ex;
        }
        return null;
    }

    // Read the whole flash (16 MB); returns 0 if the buffer is too small
    public int readFlash(int flash_id, ByteBuffer databytes) throws IOException {
        // 0x1000000 bytes is 16 MiB. Each chunk is put at the buffer's current position, and the
        // loop moves on by whatever each single-block read returns.
        int total = 0x1000000;
        if (databytes.capacity() < total) {
            return 0;
        }
        for (int address = 0; address < total; address += readFlash(flash_id, address, databytes)) {
        }
        return total;
    }

    public int readFlash(int flash_id, int address, ByteBuffer databytes) throws IOException {
        // The low 24 bits hold the address and the top 8 bits the flash id; flash 1 at 0x400 gives
        // 0x01000400.
        int addr = (address & 0xffffff) | (flash_id << 24);
        int wanted = 1024;
        // Asks for a 1024-byte block plus 20 bytes; the reply starts with the echoed address,
        // which must match or a SpidrException is thrown.
        ByteBuffer bb = io.request(CMD.READ_FLASH, 0, wanted + 20, addr);
        int addrOut = bb.getInt();
        if (addrOut != addr) {
            throw new SpidrException(String.format("readFlash addr %08x got %08x", addr, addrOut));
        }
        // A short reply copies nothing and returns 0; a full one advances databytes by exactly
        // 1024 bytes.
        if (bb.remaining() >= wanted) {
            bb.limit(bb.position() + wanted);
            databytes.put(bb);
            return wanted;
        }
        return 0;
    }

    public void writeFlash(int flash_id, ByteBuffer databytes) throws IOException {
        // Runs from 0 up to the buffer's limit, not its position, taking each next address from
        // the single-block write.
        for (int address = 0; address < databytes.limit(); address = writeFlash(flash_id, address, databytes)) {
        }
    }

    // Write one block at the given address; returns the address of the next block
    public int writeFlash(int flash_id, int address, ByteBuffer databytes) throws IOException {
        int addr = (address & 0xffffff) | (flash_id << 24);
        // The duplicate shares content but has its own position and limit, so the caller's buffer
        // is not moved.
        ByteBuffer dup = databytes.duplicate();
        dup.position(address);
        int blocksize = 512;
        // Blocks are at most 512 bytes; a limit of 1300 gives blocks at 0..512, 512..1024 and
        // 1024..1300.
        if (dup.remaining() > blocksize) {
            dup.limit(dup.position() + blocksize);
        }
        io.requestSetIntAndBytes(CMD.WRITE_FLASH, 0, addr, dup);
        // The next address is dup's position after the request, so writeFlash advances only as far
        // as requestSetIntAndBytes moves that position.
        return dup.position();
    }

    public void setContRdWr(int dev_nr, boolean crw) throws IOException {
        io.requestSetInt(CMD.SET_CRW, dev_nr, crw ? 1 : 0);
    }

    public void setPolarity(int dev_nr, boolean polarity) throws IOException {
        io.requestSetInt(CMD.SET_POLARITY, dev_nr, polarity ? 1 : 0);
    }

    public void setPs(int dev_nr, int ps) throws IOException {
        io.requestSetInt(CMD.SET_PS, dev_nr, ps);
    }

    public void setDiscCsmSpm(int dev_nr, int disc) throws IOException {
        io.requestSetInt(CMD.SET_DISCCSMSPM, dev_nr, disc);
    }

    public void setInternalTestPulse(int dev_nr, boolean internal) throws IOException {
        io.requestSetInt(CMD.SET_INTERNALTP, dev_nr, internal ? 1 : 0);
    }

    public void setPixelDepth(int dev_nr, int bits, boolean two_counter_readout, boolean two_counter_readout_softw)
            throws IOException {
        // Counter depth id: 1 bit -> 0, 4 or 6 bits -> 1, 24 bits -> 3, otherwise 2
        int pixelcounterdepth_id = 2;
        switch (bits) {
            case 1: {
                pixelcounterdepth_id = 0;
                break;
            }
            case 4:
            case 6: {
                pixelcounterdepth_id = 1;
                break;
            }
            case 24: {
                pixelcounterdepth_id = 3;
                break;
            }
            default: {
            }
        }
        // Bit 16 marks two-counter readout and bit 17 the software variant; 12 bits with both
        // flags gives 2 | 0x30000 = 0x30002.
        if (two_counter_readout) {
            pixelcounterdepth_id |= 0x10000;
        }
        if (two_counter_readout_softw) {
            pixelcounterdepth_id |= 0x20000;
        }
        io.requestSetInt(CMD.SET_COUNTERDEPTH, dev_nr, pixelcounterdepth_id);
    }

    public void setEqThreshH(int dev_nr, boolean equalize) throws IOException {
        io.requestSetInt(CMD.SET_EQTHRESHH, dev_nr, equalize ? 1 : 0);
    }

    public void setColourMode(int dev_nr, boolean colour) throws IOException {
        io.requestSetInt(CMD.SET_COLOURMODE, dev_nr, colour ? 1 : 0);
    }

    public void setCsmSpm(int dev_nr, int csm) throws IOException {
        io.requestSetInt(CMD.SET_CSMSPM, dev_nr, csm);
    }

    public void setEnablePixelCom(int dev_nr, boolean enable) throws IOException {
        io.requestSetInt(0x0337, dev_nr, enable ? 1 : 0);
    }

    public void setGainMode(int dev_nr, int mode) throws IOException {
        io.requestSetInt(CMD.SET_GAINMODE, dev_nr, mode);
    }

    public byte[] getOmr(int dev_nr) throws IOException {
        // Returns 6 bytes read from the device.
        return io.requestGetBytes(CMD.GET_OMR, dev_nr, 6);
    }

    public void loadOmr(int dev_nr) throws IOException {
        io.requestSetInt(CMD.WRITE_OMR, dev_nr, 0);
    }

    public void setShutterTriggerConfig(int trigger_mode, int trigger_length_us, int trigger_freq_hz, int trigger_count,
            int trigger_delay_ns) throws IOException {
        // One int is expected back and must echo trigger_mode; a missing or different echo is only
        // logged and does not throw.
        int[] nums = io.requestGetInts(CMD.SET_TRIGCONFIG, 0, 1, trigger_mode, trigger_length_us, trigger_freq_hz, trigger_count,
                trigger_delay_ns);
        if (nums == null || nums[0] != trigger_mode) {
            logger.error("Wrong trigger_mode returned");
        }
    }

    public int[] getShutterTriggerConfig() throws IOException {
        // Sends five zero ints as arguments and expects five ints back.
        return io.requestGetInts(CMD.GET_TRIGCONFIG, 0, 5, new int[5]);
    }

    void setShutterMode(int mode) throws IOException {
        // The mode lives in the low 3 bits and the rest of the register is kept: a register of
        // 0x205 with mode 2 becomes 0x202. mode is not masked, so it must be within 0..7.
        int val = (getSpidrReg(SPIDR.SHUTTERTRIG_CTRL_I) & ~7) | mode;
        setSpidrReg(SPIDR.SHUTTERTRIG_CTRL_I, val);
    }

    int getShutterMode() throws IOException {
        return getSpidrReg(SPIDR.SHUTTERTRIG_CTRL_I) & 7;
    }

    void setShutterDelay(int delay25) throws IOException {
        setSpidrReg(SPIDR.SHUTTERTRIG_DELAY_I, delay25);
    }

    int getShutterDelay() throws IOException {
        return getSpidrReg(SPIDR.SHUTTERTRIG_DELAY_I);
    }

    void setShutterLength(int len25) throws IOException {
        setSpidrReg(SPIDR.SHUTTERTRIG_LENGTH_I, len25);
    }

    int getShutterLength() throws IOException {
        return getSpidrReg(SPIDR.SHUTTERTRIG_LENGTH_I);
    }

    void setShutterInterval(int int25) throws IOException {
        setSpidrReg(SPIDR.SHUTTERTRIG_INTRV_I, int25);
    }

    int getShutterInterval() throws IOException {
        return getSpidrReg(SPIDR.SHUTTERTRIG_INTRV_I);
    }

    void setShutterCount(int cnt) throws IOException {
        setSpidrReg(SPIDR.SHUTTERTRIG_CNT_I, cnt);
    }

    int getShutterCount() throws IOException {
        return getSpidrReg(SPIDR.SHUTTERTRIG_CNT_I);
    }

    public void startAutoTrigger() throws IOException {
        io.requestSetInt(CMD.AUTOTRIG_START, 0);
    }

    public void stopAutoTrigger() throws IOException {
        io.requestSetInt(CMD.AUTOTRIG_STOP, 0);
    }

    public void openShutter() throws IOException {
        // Configures trigger mode AUTOTRIGSTART_TIMERSTOP with length 0, frequency 10000, count 1
        // and delay 0, and only then starts the auto trigger.
        setShutterTriggerConfig(ShutterMode.AUTOTRIGSTART_TIMERSTOP.ordinal(), 0, 10000, 1, 0);
        startAutoTrigger();
    }

    public void closeShutter() throws IOException {
        stopAutoTrigger();
    }

    public void triggerSingleReadout(int countl_or_h) throws IOException {
        io.requestSetInt(CMD.TRIGGER_READOUT, countl_or_h);
    }

    public int getAcqEnable() throws IOException {
        return io.requestGetInt(CMD.GET_ACQENABLE);
    }

    public void setAcqEnable(int mask) throws IOException {
        io.requestSetInt(CMD.SET_ACQENABLE, mask);
    }

    public void startContReadout(int freq_hz) throws IOException {
        setReady();
        // Continuous read/write is switched on for devices 0..3 whatever deviceCount is.
        for (int devnr = 0; devnr < 4; devnr++) {
            setContRdWr(devnr, true);
        }
        if (freq_hz < 1) {
            freq_hz = 1;
        }
        // Period in units of 25 ns
        int period_25ns = 40000000 / freq_hz;
        setSpidrReg(SPIDR.SHUTTER1_PERIOD_I, period_25ns);
        // Bit 9 is set before openShutter, and openShutter then rewrites the trigger configuration
        // before it starts.
        setSpidrRegBit(SPIDR.SHUTTERTRIG_CTRL_I, 9, true);
        openShutter();
    }

    public void stopContReadout() throws IOException {
        // Undoes startContReadout: continuous read/write off on devices 0..3, then bit 9 cleared,
        // then the shutter stopped.
        for (int devnr = 0; devnr < 4; devnr++) {
            setContRdWr(devnr, false);
        }
        setSpidrRegBit(SPIDR.SHUTTERTRIG_CTRL_I, 9, false);
        closeShutter();
    }

    int getExtShutterCounter() throws IOException {
        return getSpidrReg(SPIDR.EXT_SHUTTER_CNTR_I);
    }

    int getShutterCounter() throws IOException {
        return getSpidrReg(SPIDR.SHUTTER_CNTR_I);
    }

    void resetCounters() throws IOException {
        io.requestSetInt(CMD.RESET_COUNTERS, 0, 0);
    }

    public void sequentialReadout(int tokens, boolean now) throws IOException {
        if (now) {
            // The top bit carries the now flag, so tokens must fit in the low 31 bits.
            tokens |= 0x80000000;
        }
        io.requestSetInt(CMD.SEQ_READOUT, 0, tokens);
    }

    public void datadrivenReadout() throws IOException {
        io.requestSetInt(CMD.DDRIVEN_READOUT, 0, 0);
    }

    public void pauseReadout() throws IOException {
        io.requestSetInt(CMD.PAUSE_READOUT, 0, 0);
    }

    public void restartTimers() throws IOException {
        io.requestSetInt(CMD.RESTART_TIMERS, 0, 0);
    }

    public void resetTimer(int dev_nr) throws IOException {
        io.requestSetInt(CMD.RESET_TIMER, dev_nr, 0);
    }

    public long getTimer(int dev_nr) throws IOException {
        // The 64-bit value is requested as two ints.
        return io.requestGetLong(CMD.GET_TIMER, dev_nr, 2, 0);
    }

    public void setTimer(int dev_nr, long val) throws IOException {
        // Sent low word first and high word second; 0x100000002 goes out as 2 and then 1.
        io.requestSetInts(CMD.SET_TIMER, dev_nr, (int) (val & MASK32), (int) (val >>> 32));
    }

    public long getShutterStart(int dev_nr) throws IOException {
        return io.requestGetLong(CMD.GET_SHUTTERSTART, dev_nr, 2, 0);
    }

    public long getShutterEnd(int dev_nr) throws IOException {
        return io.requestGetLong(CMD.GET_SHUTTEREND, dev_nr, 2, 0);
    }

    public void t0Sync(int dev_nr) throws IOException {
        io.requestSetInt(CMD.T0_SYNC, dev_nr, 0);
    }

    public int getAdc(int chan, int nr_of_samples) throws IOException {
        // The channel goes in the low 16 bits and the sample count in the high 16; channel 4 with
        // 10 samples gives 0x000A0004.
        int adc_val = (chan & 0xffff) | ((nr_of_samples & 0xffff) << 16);
        return io.requestGetInt(CMD.GET_SPIDR_ADC, 0, adc_val);
    }

    public int getDacOut(int dev_nr, int nr_of_samples) throws IOException {
        // The device number is passed on directly as the ADC channel.
        return getAdc(dev_nr, nr_of_samples);
    }

    public int getRemoteTemp() throws IOException {
        // Chipboard types 3 and 0x41 return 0 without sending a request.
        switch (chipBoardType) {
            case 3:
            case 0x41: {
                return 0;
            }
            default: {
                return io.requestGetInt(CMD.GET_REMOTETEMP);
            }
        }
    }

    public int getLocalTemp() throws IOException {
        return io.requestGetInt(CMD.GET_LOCALTEMP);
    }

    public int[] getChipTemps() throws IOException {
        // Each phase runs over all devices with a non-zero id before a single 100 ms wait, so one
        // wait covers every device. Devices with id 0 keep temperature 0.
        int[] ids = getDeviceIds();
        int samples = 10;
        // Converts 12-bit counts to volts: 4096 counts equal vRefAdc, and each reading is also
        // divided by the sample count.
        double scale = vRefAdc / 4096.0;
        double[] bandgapOutput = new double[deviceCount];
        int[] temps = new int[deviceCount];
        for (int dev_nr = 0; dev_nr < deviceCount; dev_nr++) {
            if (ids[dev_nr] != 0) {
                setSenseDac(dev_nr, 28);
            }
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        for (int dev_nr = 0; dev_nr < deviceCount; dev_nr++) {
            if (ids[dev_nr] != 0) {
                // The sense-DAC 28 reading is stored before the device is switched to 29, so the
                // next phase reads the second voltage.
                bandgapOutput[dev_nr] = scale * getDacOut(dev_nr, samples) / samples;
                setSenseDac(dev_nr, 29);
            }
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        for (int dev_nr = 0; dev_nr < deviceCount; dev_nr++) {
            if (ids[dev_nr] != 0) {
                double bandgapTemp = scale * getDacOut(dev_nr, samples) / samples;
                setSenseDac(dev_nr, 0);
                // Temperature is 88.75 - 607.3 * (second - first); a difference of 0.1 V gives
                // 28.02, which Math.ceil rounds to 29. Sense DAC 0 is selected again first.
                temps[dev_nr] = (int) Math.ceil(88.75 - 607.3 * (bandgapTemp - bandgapOutput[dev_nr]));
            }
        }
        return temps;
    }

    /**
     * Same two-reading method for one device, without checking its id or the mask, and with the
     * two 100 ms waits done for that device alone.
     */
    public int getChipTemp(int dev_nr) throws IOException {
        int samples = 10;
        double scale = vRefAdc / 4096.0;
        setSenseDac(dev_nr, 28);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        double bandgapOutput = scale * getDacOut(dev_nr, samples) / samples;
        setSenseDac(dev_nr, 29);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        double bandgapTemp = scale * getDacOut(dev_nr, samples) / samples;
        double temp2 = 88.75 - 607.3 * (bandgapTemp - bandgapOutput);
        setSenseDac(dev_nr, 0);
        return (int) Math.ceil(temp2);
    }

    public int getFPGAtemp() throws IOException {
        return io.requestGetInt(CMD.GET_FPGATEMP);
    }

    public int[] getAvdd() throws IOException {
        // Three ints, which vdd2str prints as mV, tenths of mA and mW.
        return io.requestGetInts(CMD.GET_AVDD, 0, 3, 0, 0);
    }

    public int[] getDvdd() throws IOException {
        return io.requestGetInts(CMD.GET_DVDD, 0, 3, 0, 0);
    }

    public int[] getVdd() throws IOException {
        return io.requestGetInts(CMD.GET_VDD, 0, 3, 0, 0);
    }

    public int[] getAvddNow() throws IOException {
        return io.requestGetInts(CMD.GET_AVDD_NOW, 0, 3, 0, 0);
    }

    public int[] getDvddNow() throws IOException {
        return io.requestGetInts(CMD.GET_DVDD_NOW, 0, 3, 0, 0);
    }

    public int getBiasVoltage() throws IOException {
        int vref = 1500;
        int chan;
        // Chipboard type 2 reads ADC channel 1; every other type reads channel 4. The sample-count
        // field stays 0.
        switch (chipBoardType) {
            case 2: {
                chan = 1;
                break;
            }
            default: {
                chan = 4;
            }
        }
        int adc_data = chan;
        adc_data = io.requestGetInt(CMD.GET_SPIDR_ADC, 0, adc_data);
        // Only the low 12 bits are used: counts * 1500 plus 4095, divided by 4096 and then by 10.
        // A raw 2048 gives 3076095 / 4096 = 750, and then 75.
        return ((adc_data & 0xfff) * 1500 + 4095) / 4096 / 10;
    }

    public int[] getVddNow() throws IOException {
        return io.requestGetInts(CMD.GET_VDD_NOW, 0, 3, 0, 0);
    }

    public int getHumidity() throws IOException {
        return io.requestGetInt(CMD.GET_HUMIDITY);
    }

    public int getPressure() throws IOException {
        return io.requestGetInt(CMD.GET_PRESSURE);
    }

    public int getGpio() throws IOException {
        return io.requestGetInt(CMD.GET_GPIO);
    }

    public void setGpio(int gpio_in) throws IOException {
        io.requestSetInt(CMD.SET_GPIO, gpio_in);
    }

    //-----------------------------------------------------------------------------
    public void setSpidrReg(int addr, int val) throws IOException {
        // Writes without reading back.
        setSpidrReg(addr, val, false);
    }

    public int getSpidrReg(int addr) throws IOException {
        // The reply is two ints, the echoed address and the value; the address check is an assert,
        // so it only runs when assertions are enabled.
        int[] nums = io.requestGetInts(CMD.GET_SPIDRREG, 0, 2, addr);
        assert (nums[0] == addr);
        if (logger.isDebugEnabled()) {
            logger.debug("getSpidrReg " + String.format("%4x -> %8x", addr, nums[1]));
        }
        return nums[1];
    }

    public void setSpidrReg(int addr, int val, boolean verify) throws IOException {
        int tries = 3;
        // Sends up to three times until the reply echoes the address; if none does, it carries on
        // silently. Only verify can turn a bad write into an IOException.
        while (tries > 0) {
            tries--;
            final int[] nums = io.requestGetInts(CMD.SET_SPIDRREG, 0, 1, addr, val);
            if (logger.isDebugEnabled()) {
                logger.debug("setSpidrReg " + String.format("%4x %8x", addr, val));
            }
            if (nums != null && nums[0] == addr) {
                break;
            }
        }
        if (verify) {
            // Reads the register back, and any difference throws with both the written and the
            // read value.
            int readVal = getSpidrReg(addr);
            if (readVal != val) {
                throw new IOException(String.format(
                        "Verify failed at %04x: %08x -> %08x", addr, val, readVal));
            }
        }
    }

    void setSpidrRegBit(int addr, int bitnr, boolean set) throws IOException {
        setSpidrRegBit(addr, bitnr, set, false);
    }

    void setSpidrRegBit(int addr, int bitnr, boolean set, boolean verify) throws IOException {
        // Bits outside 0..31 are rejected before any request. The read and the write are two
        // separate requests, so a change made by someone else between them is overwritten.
        if (bitnr < 0 || bitnr > 31) {
            throw new IllegalArgumentException(
                    "Cannot set bit " + bitnr);
        }
        int reg = getSpidrReg(addr);
        if (set) {
            reg |= (1 << bitnr);
        } else {
            reg &= ~(1 << bitnr);
        }
        setSpidrReg(addr, reg, verify);
    }

    public boolean getSpidrRegBit(int addr, int bitnr) throws IOException {
        int reg = getSpidrReg(addr);
        return (reg & (1 << bitnr)) != 0;
    }


    @Override
    public int readChipId(int chipSel) {
        // An out-of-range chip returns 0 without a request, and an IOException is logged and also
        // gives 0, so 0 stands for masked, unavailable, failed or out of range.
        if (chipSel < 0 || chipSel >= deviceCount) {
            return 0;
        }
        try {
            return getDeviceId(chipSel);
        } catch (IOException iox) {
            logger.warn("Failed to get chip ID "+chipSel, iox);
        }
        return 0;
    }

    public int getSwitches() throws IOException {
        return this.getSpidrReg(SPIDR.SWITCHES_I);
    }

    public int getIPMuxConfig() throws IOException {
        return this.getSpidrReg(SPIDR.IPMUX_CONFIG_I);
    }

    public void setIPMuxConfig(int val) throws IOException {
        this.setSpidrReg(SPIDR.IPMUX_CONFIG_I, val);
    }

    public void setHDMI(int conn, int pos, FAST_CTR channel) throws IOException {
        assert (1 <= conn && conn <= 2);
        assert (1 <= pos && pos <= 3);
        int ord = channel.ordinal();
        assert (ord < 16);

        int val = this.getSpidrReg(SPIDR.HDMI_SWITCH);
        // Each conn/pos pair owns one 4-bit field; conn 2 at pos 3 gives shift 4 * 5 = 20, which
        // is bits 20..23. The range checks are asserts, so they only run when assertions are
        // enabled.
        int shift = 4 * (3 * (conn - 1) + pos - 1);
        val = (val & ~(0xf << shift)) | (ord << shift);
        this.setSpidrReg(SPIDR.HDMI_SWITCH, val);
    }

    public FAST_CTR getHDMI(int conn, int pos) throws IOException {
        assert (1 <= conn && conn <= 2);
        if (pos == 4) {
            // Position 4 is not stored in the register; it always reports X_CLK_I for connector 1
            // and X_CLK_O for connector 2.
            return (conn == 1 ? FAST_CTR.X_CLK_I : FAST_CTR.X_CLK_O);
        }
        assert (1 <= pos && pos <= 3);
        int val = this.getSpidrReg(SPIDR.HDMI_SWITCH);
        int shift = 4 * (3 * (conn - 1) + pos - 1);
        // The 4-bit field indexes FAST_CTR.values() directly, so a stored value at or beyond the
        // enum's size throws.
        return FAST_CTR.values()[(val >>> shift) & 0xf];
    }

    public static String vdd2str(int[] meas) {
        // meas[1] is in tenths of a milliamp, so 1234 prints as 123.4 mA.
        return String.format("%3d mV %5.1f mA %3d mW", meas[0], 0.1 * meas[1], meas[2]);
    }

    private static String temp2str(int t) {
        // Thousandths of a degree: 31250 prints "31.25", and anything above 250000 prints "-".
        return t > 250000 ? "-" : String.format("%.2f", t / 1000.0);
    }

    public void info() throws IOException {
        // Logs only device 0; if it is masked out the id is 0 and chipName decodes 0.
        int deviceId = getDeviceId(0);
        logger.info(String.format("FW %8x SW %8x", getFirmwVersion(), getSoftwVersion()));
        logger.info("Chip ID " + deviceId + " = " + chipName(deviceId));
        logger.info("Controller IP       : " + getSocketAddressString());
        logger.info("Digital Chip Supply : " + vdd2str(getVddNow()));
        logger.info("Chip card temp.     : " + temp2str(getLocalTemp()));
    }

    private RelaxdController findRxd() {
        try {
            // A construction failure is logged and gives null, so the caller keeps bias control on
            // the board.
            return new RelaxdController(0);
        } catch (IOException ex) {
            logger.error("Cannot find requested RelaxdController");
            return null;
        }
    }
}

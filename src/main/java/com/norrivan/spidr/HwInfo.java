/*
 * Caches one value per HW_ITEM in an array indexed by ordinal, filled from the SpidrController and
 * the ChipSet, and writes changed values back to the controller. init(true) reads every item that
 * has a case, while init(false) reads only items that need a refresh; items with no case, such as
 * RESERVED and DUMMY, stay null until set. forEach passes each item with its cached value to a
 * consumer. set(int, Object) checks that the item is writable and that the value fits its type,
 * calls the controller where needed and stores the value only when that succeeds. Reading or
 * writing PERIPH_CLK_80 also updates the DevInfo clock.
 */
package com.norrivan.spidr;

import com.norrivan.InfoItem;
import com.norrivan.medipix.ChipSet;
import com.norrivan.medipix.DevInfo;

import java.io.IOException;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HwInfo {

    private static final Logger logger = LoggerFactory.getLogger(HwInfo.class);
    private final Object[] data;
    private final SpidrController ctr;
    private final DevInfo devInfo;
    private final ChipSet chipSet;

    {
        // One slot per item, indexed by ordinal, so the constant order in HW_ITEM fixes the index
        // that set(int, Object) and forEach use.
        data = new Object[HW_ITEM.values().length];
    }

    public HwInfo(SpidrController ctr, DevInfo devInfo, ChipSet chipSet) {
        this.ctr = ctr;
        this.devInfo = devInfo;
        this.chipSet = chipSet;
    }

    static double[] clockTimepixI = {40., 80.};

    public void init(boolean all) {
        for (HW_ITEM it : HW_ITEM.values()) {
            // With all false, only items whose flags have bit 8 are read again.
            if (all || it.needsRefresh()) {
                try {
                    int ordinal = it.ordinal();
                    switch (it) {
                        case SWVERSION:
                            data[ordinal] = ctr.getSoftwVersion();
                            break;
                        case FWVERSION:
                            data[ordinal] = ctr.getFirmwVersion();
                            break;
                        case IPADDR:
                            data[ordinal] = ctr.getIpAddressString();
                            break;
                        case PORTNR:
                            data[ordinal] = ctr.getServerPort(0);
                            break;
                        case LOGLEVEL:
                            data[ordinal] = ctr.getLogLevel();
                            break;
                        case BOARDTEMP:
                            data[ordinal] = ctr.getLocalTemp();
                            break;
                        case DETECTORTEMP:
                            data[ordinal] = ctr.getRemoteTemp();
                            break;
                        case VDD:
                            scaleVdd(ctr.getVddNow(), ordinal);
                            break;
                        case AVDD:
                            scaleVdd(ctr.getAvddNow(), ordinal);
                            break;
                        case TESTPULSELO:
                            // Test pulse settings are never read from the board; they start at
                            // zero and afterwards keep whatever set stored.
                            if (data[ordinal] == null) {
                                data[ordinal] = 0.f;
                            }
                            break;
                        case TESTPULSEHI:
                            if (data[ordinal] == null) {
                                data[ordinal] = 0.f;
                            }
                            break;
                        case TESTPULSEFREQ:
                            if (data[ordinal] == null) {
                                data[ordinal] = 0;
                            }
                            break;
                        case BIAS_SUPPLY_ENABLED:
                            data[ordinal] = ctr.getBiasSupplyEna();
                            break;
                        case BIAS_VOLTAGE:
                            data[ordinal] = ctr.getBiasVoltage();
                            break;
                        case CHIPBOARD:
                            data[ordinal] = ctr.getChipboardId();
                            break;
                        case CHIPIDS:
                            data[ordinal] = chipSet.getChipIds();
                            break;
                        case CHIPNAMES:
                            data[ordinal] = chipSet.chipNames();
                            break;
                        case FIRSTCHIPNR:
                            data[ordinal] = chipSet.getFirstChipNr();
                            break;
                        case PERIPH_CLK_80: {
                            boolean tpxClock = ctr.getPeriphClk80Mhz();
                            data[ordinal] = tpxClock;
                            // Keeps the device clock in step with the board setting: 80 for true
                            // and 40 for false.
                            devInfo.clockTimepix = tpxClock ? 80 : 40;
                            break;
                        }
                        case READOUTSPEED:
                            data[ordinal] = ctr.getReadoutSpeed(0);
                            break;
                    }
                } catch (IOException iox) {
                    // A failed read is logged, the previous value is kept and the loop goes on
                    // with the next item.
                    logger.error("Failed to get " + it, iox);
                }
            }
        }
    }

    /**
     * Reuses the item's float array and creates it on first use; only the middle value is scaled,
     * so a reading of 1500, 4, 600 becomes 1500, 0.4, 600.
     */
    void scaleVdd(int[] vdd, int index) {
        float[] vddf = (float[]) data[index];
        if (vddf == null) {
            data[index] = vddf = new float[3];
        }
        vddf[0] = vdd[0];
        vddf[1] = vdd[1] * 0.1f;
        vddf[2] = vdd[2];
    }

    public void forEach(BiConsumer<InfoItem, Object> consumer) {
        for (int i = 0; i < data.length; i++) {
            // Items that were never read or set are passed as null.
            consumer.accept(HW_ITEM.values()[i], data[i]);
        }
    }

    private boolean set(HW_ITEM k, Object v) {
        try {
            // An equal cached value skips the controller call and counts as success.
            if (Objects.equals(data[k.ordinal()], v)) {
                return true;
            }
            switch (k) {
                case LOGLEVEL:
                    ctr.setLogLevel((int) v);
                    break;
                case BIAS_SUPPLY_ENABLED:
                    ctr.setBiasSupplyEna((boolean) v);
                    break;
                case BIAS_VOLTAGE:
                    ctr.setBiasVoltage((int) v);
                    break;
                case PERIPH_CLK_80: {
                    boolean tpxClock = (boolean) v;
                    ctr.setPeriphClk80Mhz(tpxClock);
                    devInfo.clockTimepix = tpxClock ? 80 : 40;
                    break;
                }
                case READOUTSPEED: {
                    int speed = (int) v;
                    // Rounds down to 40 times a power of two, with 40 as the minimum: 300 gives
                    // 300 / 40 = 7, highest bit 4, so 160; 20 gives step 1, so 40; 1000 gives 16,
                    // so 640.
                    int step = Integer.highestOneBit(speed / 40);
                    if (step == 0) {
                        step = 1;
                    }
                    speed = 40 * step;
                    int[] chipIds = chipSet.getChipIds();
                    for (int i = 0; i < chipIds.length; i++) {
                        // Only devices with a positive chip id are written, with the array index
                        // used as the device number.
                        if (chipIds[i] > 0) {
                            ctr.setReadoutSpeed(i, speed);
                        }
                    }
                    // The cache stores the rounded speed, not the one requested.
                    v = speed;
                    break;
                }
            }
            // Writable items with no case above, such as the test pulse settings, are only stored
            // here; for the others this runs only after the controller call succeeded.
            data[k.ordinal()] = v;
            return true;
        } catch (IOException ex) {
            logger.error("Error setting " + k, ex);
            return false;
        }
    }

    public boolean set(int index, Object v) {
        // index must be a valid ordinal, or the array lookup throws.
        HW_ITEM k = HW_ITEM.values()[index];
        // Only items with flag bit 2 and a value the item's type accepts can be written. Returns
        // false otherwise, and when the controller call then fails.
        if ((k.getFlags() & 2) != 0 && k.getType().accepts(v)) {
            return set(k, v);
        }
        logger.error("Cannot change " + k.getName());
        return false;
    }

    public Object get(HW_ITEM k) {
        return data[k.ordinal()];
    }

}

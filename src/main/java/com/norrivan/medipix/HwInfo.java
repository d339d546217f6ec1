/*
 * Caches hardware info values per HW_ITEM, filling them from the RelaxdController and ChipSet in
 * init and changing them through set. With all false, init rereads only REFRESH items, so other
 * slots stay null until a full init or a set. set(int, Object) checks the WRITE flag and TYPE,
 * then clamps the value, writes the DAC or controller setting and caches the clamped result. Clock
 * settings are mirrored into the shared DevInfo.
 */
package com.norrivan.medipix;

import com.norrivan.InfoItem;
import com.norrivan.relaxd.RelaxdController;

import java.io.IOException;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HwInfo {
	private static final Logger logger = LoggerFactory.getLogger(HwInfo.class);
	
	/**
	 * One slot per HW_ITEM in ordinal order; null until init or set stores a value.
	 */
	final Object[] data = new Object[HW_ITEM.values().length];
	final RelaxdController ctr;
	
	final DevInfo devInfo;
    public HwInfo(RelaxdController ctr, DevInfo devInfo) {
        this.ctr = ctr;
        this.devInfo = devInfo;
    }
   
	/**
	 * Timepix clock in MHz indexed by the CONF_TPX_CLOCK code 0..3, where code 3 maps to 0.0;
	 * other codes throw ArrayIndexOutOfBoundsException.
	 */
	static double [] clockTimepixI={100.,50.,10.,0.0};
	
        /**
         * Gathers hwInfo data from hardware
         * @param chipSet
         * @param all
         */
        public void init(ChipSet chipSet, boolean all) {
		for (HW_ITEM it : HW_ITEM.values()) {
			// The try covers one item, so an IOException is logged and the loop moves on, keeping
			// that slot's previous value.
			if (all || it.needsRefresh()) try {
                            int ordinal = it.ordinal();
                            switch (it) {
                                case LIBVERSION: data[ordinal] = ctr.getSoftwVersion(); break;
                                case FWVERSION: data[ordinal] = ctr.getFirmwVersion(); break;
                                case IPADDR: data[ordinal] = ctr.getIpAddressString(); break;
                                case PORTNR: data[ordinal] = ctr.getServerPort(0); break;
                                case BOARDTEMP: data[ordinal] = ctr.readTsensor(1); break;
                                case DETECTORTEMP: data[ordinal] = ctr.readTsensor(0); break;
                                case VDD: data[ordinal] = getHwInfoVCParam(ADC.MPIXD_VOLTAGE_I); break;
                                case VDDA: data[ordinal] = getHwInfoVCParam(ADC.MPIXA_VOLTAGE_I); break;
                                // These items have no hardware read; they get a default only while
                                // null, so values stored by set survive a later full init.
                                case TESTPULSELO: if (data[ordinal] == null) { data[ordinal] = 0f; }; break;
                                case TESTPULSEHI: if (data[ordinal] == null) { data[ordinal] = 0f; }; break;
                                case TESTPULSEFREQ: if (data[ordinal] == null) { data[ordinal] = 0; }; break;
                                case BIAS_VOLTAGE_ADJUST: if (data[ordinal] == null) { data[ordinal] = 0; }; break;
                                case VDD_ADJUST: if (data[ordinal] == null) { data[ordinal] = chipSet.isTpx()?7:78; }; break;
                                case ANALOGCURR: data[ordinal] = getHwInfoVCParam(ADC.MPIXA_CURRENT_I); break;
                                case DIGITALCURR: data[ordinal] = getHwInfoVCParam(ADC.MPIXD_CURRENT_I); break;
                                case CHIPIDS: data[ordinal] = chipSet.getChipIds(); break;
                                case CHIPNAMES: data[ordinal] = chipSet.chipNames(); break;
                                case FIRSTCHIPNR: data[ordinal] = chipSet.getFirstChipNr(); break;
                                case CONF_TPX_CLOCK:data[ordinal] = ctr.getHwInfoTpxClock(); 
                                            // The controller's clock code indexes clockTimepixI;
                                            // e.g. code 1 sets clockTimepix to 50.
                                            devInfo.clockTimepix = clockTimepixI[(Integer) data[ordinal]];                                        
                                        break;
                                case CONF_RO_CLOCK_125MHZ: data[ordinal] = ctr.getHwInfoRoClock125(); 
                                            devInfo.clockReadout = ((Boolean) data[ordinal]) ? 150 : 62.5;
                                        break;
                                case CONF_TPX_PRECLOCKS: data[ordinal] = ctr.getHwInfoTpxPreClocks(); break;
                                case SET_TRIG_TYPE: data[ordinal] = ctr.getHwInfoTrigType(); break;
                                // Items without a case (store and erase flags, RESERVED, DUMMY)
                                // keep their slot, null unless set stored one.
                                case INVALID_LUT_ZERO: data[ordinal] = Boolean.TRUE; break;
                            }
			} catch (IOException iox) {
				logger.error("Failed to get "+it.getName(),iox);
			}
		}
	}
	
	float getHwInfoVCParam(ADC adc) throws IOException {
		// The float cast precedes division, so e.g. raw 128 gives 128 / 255 * 3.3 ≈ 1.66 rather
		// than 0.
		return (float) ctr.readAdc(adc) / ADC.DIGITAL_MAX_VALUE * ADC.ANALOG_MAX_VALUE;
	}

	public void forEach(BiConsumer<InfoItem, Object> consumer) {
		for (int i=0; i < data.length; i++) {
			consumer.accept(HW_ITEM.values()[i], data[i]);
		}
	}

	/**
	 * Clamps an Integer to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
	 */
	private static int on0_100(Object v) {
		int i = (int)v;
		return i > 100 ? 100 : i < 0 ? 0 : i;
	}
	
	private float pulseHeight(Object v) {
            float f = (float)v;
            // Caps at DevInfo.maxPulseHeight, e.g. 1.5 becomes 1.2.
            return f > devInfo.maxPulseHeight ? (float)devInfo.maxPulseHeight : f;
	}	

	
    private static int toDigital(double v) {
            // Volts to a truncated 12-bit code: 4095 * 1.2 / 2.0 gives 2457.
            return (int)(DAC.DIGITAL_MAX_VALUE * v / DAC.ANALOG_MAX_VALUE);   
    }
        
    private static int toDigital(int v, int scale) {
            // Multiplies before dividing so integer math keeps precision: 50 of 100 gives 204750 /
            // 100 = 2047.
            return (DAC.DIGITAL_MAX_VALUE * v / scale);   
    }        
    
    private boolean set(HW_ITEM k, Object v) {
        try {
            // Equal to the cached value means no hardware access; the comparison uses the
            // unclamped input.
            if (Objects.equals(data[k.ordinal()], v)) {
                return true;
            }
		switch(k) {  
                    case TESTPULSELO: 
                         float pulseLo = pulseHeight(v);
                         ctr.writeDac(DAC.TESTPULSE_A_I, toDigital(pulseLo));
                         // The clamped value, not the input, is cached so the cache matches the
                         // DAC.
                         v = pulseLo;
                        break;
                    case TESTPULSEHI:
                         float pulseHi = pulseHeight(v);
                         ctr.writeDac(DAC.TESTPULSE_B_I, toDigital(pulseHi));
                         v = pulseHi;
                        break;
                    case TESTPULSEFREQ:
                         int pulseFreq = (int)v;
                         // Frequency is capped at 20 and only cached; no controller call is made.
                         if (pulseFreq > 20) {
                                pulseFreq = 20;
                         }
                         v = pulseFreq;
                        break;
                    case BIAS_VOLTAGE_ADJUST:
                        int _biasAdjust = on0_100(v);
                        ctr.writeDac(DAC.BIAS_ADJUST_I, toDigital(_biasAdjust, 100));
                        v = _biasAdjust;
                         break;
                    case VDD_ADJUST:
                        int _vddAdjust = on0_100(v);
                        // The DAC is driven inversely: 78 percent writes 4095 * 22 / 100 = 900,
                        // and 100 writes 0.
                        ctr.writeDac(DAC.VDD_ADJUST_I, toDigital(100-_vddAdjust, 100));
                        v = _vddAdjust;
                         break;
                    case CONF_TPX_CLOCK:         
                         int i= (int)v;                        
                         ctr.setHwInfoTpxClock(i);
                         // Reached only if setHwInfoTpxClock did not throw, so DevInfo and the
                         // cache change together.
                         devInfo.clockTimepix = clockTimepixI[i];

                        break;
                    case CONF_RO_CLOCK_125MHZ:         
                         boolean b =(boolean) v;                        
                         ctr.setHwInfoRoClock125(b);
                         devInfo.clockReadout = b ? 150. : 62.5;
                        break;
                    case SET_TRIG_TYPE:
			ctr.setHwInfoTrigType((int)v);
                        break;
		}
                data[k.ordinal()] = v;
                return true;
	
        } catch (IOException ex) {
            logger.error("Error setting " + k, ex);
            return false;
        }
    }    
    
    public boolean set(int index, Object v) {
        HW_ITEM k = HW_ITEM.values()[index];
        // Needs the WRITE bit and a value class the TYPE accepts, e.g. a Float for TESTPULSEFREQ
        // is rejected; an index outside the enum throws.
        if (((k.getFlags() & HW_ITEM.WRITE) != 0) && k.getType().accepts(v)) {
            return set(k, v);
        } else {
            logger.error("Cannot change "+k.getName());
            return false;            
        }
    }

    public Object get(HW_ITEM k) {
        // Null for items not yet read or set.
        return data[k.ordinal()];
    }

    
}

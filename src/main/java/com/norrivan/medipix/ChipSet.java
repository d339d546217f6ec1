package com.norrivan.medipix;

import com.norrivan.Controller;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chip slots are physical numbers 0..3; logical numbers 0..size()-1 index only the chips found, in
 * ascending physical order.
 */
public class ChipSet {
	private static final Logger logger = LoggerFactory.getLogger(ChipSet.class);
	
	private final int ndevices;
	int[] _chipId = new int[4];
	String[] _chipName = new String[4];
	private int[] _chipMap = new int[4];
	
    protected boolean tpx = false;

	/**
	 * Read the chipIds from controller, update mapping information,
	 * @param ctr
	 * @throws IOException 
	 */
	public ChipSet(Controller ctr) throws IOException {
		int index = 0;
		for (int i = 0; i < 4; i++) {
			int cid = ctr.readChipId(i);
			// A zero ID or Integer.MAX_VALUE marks an empty slot; its ID stays 0 and its name
			// null.
			if ((cid == 0) || (cid == Integer.MAX_VALUE)) {
				continue; // chip is not present
			}
			// The last chip found decides the type; an odd ID means Timepix.
			tpx = (0 != (cid & 1));
			_chipId[i] = cid;
			_chipName[i] = ctr.chipName(cid);

			// store logical chip number
			_chipMap[index++] = i;
		}
		ndevices = index;
	}

	/** Identify chip type: TPX or MXR */
	public boolean isTpx() {
		return tpx;
	}

	/** Identify chip board based on chip names */
	public String getBoardName() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ndevices; i++) {
			sb.append('_').append(_chipName[_chipMap[i]]);
		}
		String result = sb.toString();
		logger.info("BoardName "+result);
		return result;
	}

	public String chipNames() {
		StringBuilder result = new StringBuilder(255);
		for (int i = 0; i < ndevices; i++) {
			result.append(_chipName[_chipMap[i]]).append(' ');
		}
		int length = result.length();
		// Removes the trailing space; names totalling at most two characters with spaces yield an
		// empty string.
		return length > 2 ? result.substring(0, length - 1) : "";
	}

	/**
	 * Returns the internal array, so callers see and can change live state.
	 */
	public int[] getChipIds() {
		return _chipId;
	}

	public int[] getChipMap() {
		return _chipMap;
	}

	public int getChipPos(int index) {
		return _chipMap[index];
	}

	/**
	 * Provides a stream holding all assigned devices numbers.
	 * Note that cardinal numbers are relative to the logical
	 * order of the chips, not to their physical order.
	 *
	 * @return IntStream of active devnrs
	 */
	public IntStream devNrs() {
		return Arrays.stream(_chipMap, 0, ndevices);
	}

	
    /**
     * A negative ID selects every slot with a non-zero chip ID; otherwise the ID is logical and
     * must be below 4.
     */
    public BitSet getChipNrs(int inID) {
        BitSet result = new BitSet(4);
        if (inID < 0) {
            // all chips - those with non-zero chipID
            for (int i = 0; i < 4; i++) {
                if (_chipId[i] != 0) {
                    result.set(i);
                }
            }
        } else {
            result.set(_chipMap[inID]);
        }
        return result;
    }

    /** 
     * Takes a bitmap of active chips and converts the bits to
     * logical order.
     * 
     * @param nrs bitmap of chip nrs and possibly detached chips
     * @return bitmap with values changed from chip nrs to cardinal chip numbers
     */
    public BitSet logicalNrs(BitSet nrs) {
        BitSet result = new BitSet(4);
        for (int i = 0; i < ndevices; i++) {
            if (nrs.get(_chipMap[i])) {
                result.set(i);
            }
        }
        return result;
    }

    /**
     * With no chips present this still returns 0, the array's default.
     */
    public int getFirstChipNr() {
		return _chipMap[0];
	}

	public int size() {
		return ndevices;
	}

}

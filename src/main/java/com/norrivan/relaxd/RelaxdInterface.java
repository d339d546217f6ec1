/*
 * Public call/return facade over a RelaxdController for one hardware ID, holding the chip set,
 * device info and hardware info built from it. The constructor builds these in dependency order:
 * controller, then chip set, then device info, then hardware info. Acquisition, reading, DAC and
 * pixel-configuration calls go to the controller, with chip-set details such as the chip type and
 * chip numbers added.
 */
package com.norrivan.relaxd;

import com.norrivan.AcqParams;
import com.norrivan.medipix.ChipSet;
import com.norrivan.medipix.HwInfo;
import com.norrivan.relaxd.lowlevel.RxdSocket;

import java.io.IOException;
import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relaxd low-level interface providing a call/return API.
 */
public class RelaxdInterface {

    private static final Logger logger = LoggerFactory.getLogger(RelaxdInterface.class);

    static final int version = 2041;

    private final RelaxdController _controller;

    private final ChipSet chipSet;

    private final DevInfo _devInfo;

    private final HwInfo _hwInfo;


    public static int[] getHwIDs() {
        return RxdSocket.getHwIDs();
    }


    public RelaxdInterface(int id) throws Exception {

        _controller = new RelaxdController(id);
        chipSet = new ChipSet(_controller);
        _devInfo = new DevInfo("relaxd", chipSet);
        _hwInfo = new HwInfo(_controller, _devInfo);

    }


    public void init() {
        // Initialises hardware info with the flag true, while getHwInfo re-initialises it with
        // false on every call.
        _hwInfo.init(chipSet, true);
    }


    public void reset() {
        _controller.reset(this);
    }


    public void setAcqPars(AcqParams pars) {
        // Stores the reference in the controller's field.
        _controller._acqPars = pars;
    }


    public ChipSet getChipSet() {
        return chipSet;
    }


    public void disconnectHw() {
        // Stops only the receiver of the controller's DAQ.
        _controller.daq.stop();
    }


    public DevInfo getDevInfo() {
        return (_devInfo);
    }


    public HwInfo getHwInfo() {
        _hwInfo.init(chipSet, false);
        return (_hwInfo);
    }


    public boolean setHwInfo(int index, Object v) {
        return _hwInfo.set(index, v);
    }


    // -----------------------------------------------------------------------
    // Raw driver calls for basic functionality
    // -----------------------------------------------------------------------
    public void startAcquisition() throws IOException {
        _controller.startAcquisition(_devInfo);
    }

    public void stopMeasurement() {
        _controller.stopMeasurement();
    }

    public void readMatrixRaw(byte[] data, int offset) throws IOException {
        _controller.readMatrixRaw(data, offset);
    }

    public void readMatrix(short[] data, int offset) throws IOException {
        _controller.readMatrix(data, offset);
    }


    public void setDACs(short[] dacs) throws IOException {
        _controller.setDACs(chipSet.isTpx(), dacs);
    }


    public BitSet setPixelsCfg(short[] cfgs, int chipnr) throws IOException {
        // Maps chipnr to a set of chip numbers for the controller, then maps the returned set back
        // to logical numbers.
        BitSet chipNrs = chipSet.getChipNrs(chipnr);
        return chipSet.logicalNrs(_controller.setPixelsCfg(cfgs, chipNrs, _devInfo.mpxType));
    }


    @Override
    public String toString() {
        return (_devInfo.chipboardID);
    }


}

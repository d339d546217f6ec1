package com.norrivan.spidr;

import com.norrivan.medipix.ChipSet;
import com.norrivan.medipix.DevInfo;
import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.DengObjectPool;
import com.norrivan.pool.DummyObjectPool;
import com.norrivan.pool.ObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.spidr.tpx3.TPX3_DAC;
import com.norrivan.spidr.tpx3.Tpx3PixelMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;

import org.jctools.util.Pow2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpidrInterface {

	private static final Logger logger = LoggerFactory.getLogger(SpidrInterface.class);

	static final int version = 0x1803_1911;
	
	boolean _captureIsActive;

	private DevInfo _devInfo;
	private HwInfo _hwInfo;

	private com.norrivan.AcqParams _acqPars;

	final SpidrController _controller;
	SpidrDaq daq;

	private static final int DEFAULT_DEADTIME = 6000;

	private int deadTimeUs;
	private ChipSet chipSet;


	public SpidrInterface() throws IOException {
		this(1); // by default connect to 192.168.1.10
	}
	public SpidrInterface(int net) throws IOException {
		try {
			// A missing property makes parseInt throw, so both a missing and an invalid value fall
			// back to 6000 us.
			deadTimeUs = Integer.parseInt(System.getProperty("deadTime"));
		} catch (Exception e) {
			deadTimeUs = DEFAULT_DEADTIME;
		}
		logger.info("SpidrInterface using dead time "+deadTimeUs+"us");
		
		_controller = SpidrController.forNet(net);
		
		_controller.reset(0);
		_controller.restartTimers();
		logger.info("Readout speed "+_controller.getReadoutSpeed(0));
	}

	public void init() throws IOException {
		
		chipSet = new ChipSet(_controller);

		// Must run after the chip set is built; SpidrDaq creates one assembler and one UDP port
		// for each chip.
		daq = new SpidrDaq(_controller,chipSet);
		
		_devInfo = new DevInfo("Spidr", chipSet);
		_devInfo.suppAcqModes = 31; // one bit for each of the five shutter modes

		_hwInfo = new HwInfo(_controller, _devInfo, chipSet);
		_hwInfo.init(true);
	}

	/**
	 * check that we are connected to a device.
	 */
	boolean isHwConnected(){
		return _controller.isConnected();
	}

	/**
	 * Verify that we are connected.
	 * @throws SpidrException if not connected
	 */
	void requireConnected() throws SpidrException {
		if(!isHwConnected()){
			throw new SpidrException("Not connected");
		}
	}

	/**
	 * Check for a busy or unexpected state; currently accepts any state.
	 * @throws IOException
	 */
	void requireIdleOrReady() throws SpidrException, IOException {
	}
	
	public void disconnectHw() {
		daq.stop();
		daq = null;
	}

	public DevInfo getDevInfo() {
		return _devInfo;
	}
	public HwInfo getHwInfo() {
		_hwInfo.init(false);
		return _hwInfo;
	}
	
	/**
	 * Stores parameters for current acquisitions.
	 * The parameters include all the settings that affect the acquisition. The
	 * settings should be sent to the hardware when {@link #startAcquisition()}
	 * is called.
	 */
	public void setAcqPars(com.norrivan.AcqParams pars){
		_acqPars = pars;
	}

	public void setDACs(int chipSel,int[] dacs) throws IOException {
		requireConnected();
		requireIdleOrReady();
		TPX3_DAC[] tpx3dacs = TPX3_DAC.values();
		// Starts at 1 because dacs[0] belongs to DAC code 1; dacs must hold at least
		// values().length-1 entries.
		for(int i=1; i<tpx3dacs.length; ++i){
			int val = dacs[i-1];
			try {
				_controller.setDac(chipSet.getChipPos(chipSel), i, val);
			} catch (SpidrException sex) {
				// A rejected DAC is only logged, so the remaining DACs are still set.
				logger.error("Failed to set "+tpx3dacs[i]+" to "+val);
			}
		}
	}
	
	long lastTtime = 0;
	
	public void setPixelConfig(int chipSel, byte[] config) throws IOException {
		final int dev_nr = chipSet.getChipPos(chipSel);
		if(logger.isDebugEnabled()){
			logger.debug("setPixelConfig "+chipSel+"/"+dev_nr);
		}
		_controller.resetPixels(dev_nr);
		_controller.setPixelConfig(dev_nr, config);
		if(logger.isInfoEnabled()){
			final long now = System.currentTimeMillis();
			// Temperatures are logged at most once every 2 s, however often configs are loaded.
			if(now-lastTtime>2000){
				StringBuilder sb = new StringBuilder(80);
				sb.append("Chip temps:");
				for(int t : _controller.getChipTemps()){
					sb.append(" ").append(Integer.toString(t));
				}
				logger.info(sb.toString());
				lastTtime = now;
			}
		}
	}
	
	/**
	 * Get status information about the current acquisition.
	 * @return capture state 
	 */
	boolean isCaptureActive() {
		return _captureIsActive;
	}
	
	/**
	 * Request reinitialisation of the devices.
	 * @throws IOException 
	 */
	public void reset() throws IOException{
		_controller.reinitDevices();
	}

	// 40MHz trigger clock
	double triggerClock = 40_000_000;
	double triggerPeriod = 1. / triggerClock;
	
	
	/**
	 * Configure the chips and the shutter trigger and start the auto trigger,
	 * but only when not already active.
	 * @throws IOException 
	 */
	public synchronized void startAcquisition() throws IOException{
		// count is still positive while an earlier acquisition has frames left to read, so a
		// repeated start does nothing.
		if (count>0) {
			return; // acquisition still running
		}
		requireConnected();
		requireIdleOrReady();
		
		Tpx3PixelMode _pixMode = (Tpx3PixelMode) ((AcqParams) _acqPars).getPixelMode();
		
		int polar = _acqPars.isPolarityPositive() ? TPX3.POLARITY_HPLUS : TPX3.POLARITY_EMIN;
		int config = TPX3.GRAYCOUNT_ENA 
			| polar 
			| (_pixMode.ordinal() << 1);  // no internal periodic / test pulses

		if(_pixMode != Tpx3PixelMode.EVT_ITOT){
			config |= TPX3.FASTLO_ENA;
		}
		for(int i=0; i<chipSet.size(); ++i){
			int dev_nr = chipSet.getChipPos(i);
			_controller.resetPixels(dev_nr);
			_controller.setGenConfig(dev_nr, config); 
		}
		_controller.setDecodersEna(true);
		
		switch(_pixMode){
			default: {
				// internal gating

				_controller.datadrivenReadout();
				
				_controller.setShutterMode(Integer.numberOfTrailingZeros(_acqPars.getShutterMode()));
				
				double exposure = _acqPars.getTime();
				
				// Clock ticks at 40 MHz; for example, an exposure of 0.01 s gives 400000.
				_controller.setShutterLength((int)(exposure*triggerClock));

				// The interval is at least exposure plus dead time; for example, 0.01 s + 6000 us
				// = 0.016 s, which is 640000 ticks.
				double interval = Math.max(1./_acqPars.getFreq(),
						exposure + deadTimeUs/1e6);
				logger.debug("interval "+(interval));
				_controller.setShutterInterval((int)(interval * triggerClock));
				_controller.setShutterCount( 
						count = Math.max(1, _acqPars.getAcqCount())
				);
				// Stale data is flushed before the trigger starts, so the first read gets only
				// this acquisition.
				daq.flush();
				_controller.startAutoTrigger();
			}
		}
	}

	private int count = 0;

	/**
	 * Stop any on-going acquisition. Terminate any data collection.
	 * Mark the end of readout.
	 */
	public synchronized void stopAcquisition(){
		// Resetting count lets the next startAcquisition run at once.
		count = 0; // mark this as the final transfer
		try {
			_controller.stopAutoTrigger();
		} catch (IOException iox) {
			logger.warn("Error on stopAutoTrigger",iox);
		}
		daq.abortReading();
	}
	
	/**
	 * Start storing data packets to a file.
	 * @param file to write to
	 * @throws FileNotFoundException
	 */
	public synchronized void startRecording(File file) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(file);
		startRecording(fos.getChannel());
	}

	/**
	 * Start recording received data packets in the given channel.
	 * @param channel to write to
	 */
	public synchronized void startRecording(WritableByteChannel channel){
		daq.startRecording(channel);
	}
	public synchronized void stopRecording() {
		daq.stopRecording();
	}

	/**
	 * Grab pixel data of the current frame.
	 * This method starts after an acquisition (or during it) and waits
	 * until the computed end time of the exposure or until the acquisition
	 * aborts.
	 *
	 * @param offset start of data section to be read
	 * @param pcf Factory for pixel collectors
	 */
	public synchronized void readMatrix(int offset, PixelCollectorFactory pcf) {
		// Deadline in ms: now + exposure + dead time; for example, 0.01 s and 6000 us give now +
		// 10 + 6.
		long end = System.currentTimeMillis()
				+ (long)(1e3*_acqPars.getTime())
				+ deadTimeUs/1000;
		daq.readMatrix(offset, pcf, end);
		--count;
	}

	public long[] getTimers() {
		int n = chipSet.size();
		long[] result = new long[n];
		for(int i=0; i<n; ++i){
			try {
				result[i] = _controller.getTimer(chipSet.getChipPos(i));
			} catch (IOException ex) {
				// ignore
			}
		}
		return result;
	}

	public static ObjectPool<PacketContainer> createObjectpool() {
		int bufSiz = 65536;
		String bufSizProp = System.getProperty("packetBuffers");
		if(null != bufSizProp){
			try {
				bufSiz = Math.max(bufSiz, Integer.parseInt(bufSizProp));
				bufSiz = Pow2.roundToPowerOfTwo(bufSiz);
				logger.info("Use "+bufSiz+" packet buffers");
			} catch (NumberFormatException nfe) {
				logger.warn("Ignore invalid packetBuffers property "+bufSizProp);
			}
		}
		ObjectPool<PacketContainer> bufferPool;
		switch(System.getProperty("pool","array")){
			case "dummy": bufferPool = new DummyObjectPool<>(() -> new PacketContainer(SpidrDaq.MAX_PACKET_SIZE), bufSiz); break;
			case "deng": bufferPool = new DengObjectPool<>(() -> new PacketContainer(SpidrDaq.MAX_PACKET_SIZE), bufSiz); break;
			default: bufferPool = new ArrayObjectPool<>(() -> new PacketContainer(SpidrDaq.MAX_PACKET_SIZE), bufSiz);
		}
		return bufferPool;
	}
}

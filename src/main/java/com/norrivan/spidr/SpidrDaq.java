package com.norrivan.spidr;

import com.norrivan.medipix.ChipSet;
import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.DengObjectPool;
import com.norrivan.pool.DummyObjectPool;
import com.norrivan.pool.ObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.util.Tee2Recorder;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.stream.IntStream;

import org.jctools.util.Pow2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates objectpool, UdpReceiver and all bulk data related
 * IO to the SPIDR.
 *
 */
public class SpidrDaq {

	private static final Logger logger = LoggerFactory.getLogger(SpidrDaq.class);

	public static final int MAX_PACKET_SIZE = 9000; // bytes
	
	final protected ObjectPool<PacketContainer> bufferPool;
	private final UdpReceiver udp;
	private FrameAssembler[] frameAssembler;
	private Tee2Recorder[] tee;
	
	public SpidrDaq(SpidrController _controller,ChipSet chipSet) throws IOException {
		// Default pool size; the property can only make it larger, and it is rounded up to a power
		// of two. For example, 70000 becomes 131072.
		int bufSiz = 65536;
		String bufSizProp = System.getProperty("packetBuffers");
		if(null != bufSizProp){
			try {
				bufSiz = Math.max(bufSiz, Integer.parseInt(bufSizProp));
				// Runs only when the property is set, so the default 65536 is kept as a power of
				// two without passing through here.
				bufSiz = Pow2.roundToPowerOfTwo(bufSiz);
				logger.info("Use "+bufSiz+" packet buffers");
			} catch (NumberFormatException nfe) {
				logger.warn("Ignore invalid packetBuffers property "+bufSizProp);
			}
		}
		// Defaults to "deng" here, while createObjectpool defaults to "array"; any unmatched name
		// selects ArrayObjectPool.
		switch(System.getProperty("pool","deng")){
			case "dummy": bufferPool = new DummyObjectPool<>(() -> new PacketContainer(MAX_PACKET_SIZE), bufSiz); break;
			case "deng": bufferPool = new DengObjectPool<>(() -> new PacketContainer(MAX_PACKET_SIZE), bufSiz); break;
			default: bufferPool = new ArrayObjectPool<>(() -> new PacketContainer(MAX_PACKET_SIZE), bufSiz);
		}
		// Only the destination address of port 0 is used, so all chips' ports are received on that
		// one address.
		udp = new UdpReceiver(_controller.getIpAddrDest(0), bufferPool);
		
		addChips(_controller,chipSet);
	}

	private void addChips(SpidrController _controller,ChipSet chipSet) throws IOException {
		final int size = chipSet.size();
		// The arrays are indexed by position in the chip set, not by chipPos.
		frameAssembler = new FrameAssembler[size];
		tee = new Tee2Recorder[size];
		for(int i=0; i<size; ++i){
			final int chipPos = chipSet.getChipPos(i);
			// The Tpx3 header filter must let these headers through before data reaches the frame
			// assemblers.
			if(!_controller.hasMpx3){
				// Tpx3: add header types 0x10, 0x40 and 0x80 to the header filter
				_controller.setHeaderFilter(chipPos,
						_controller.getHeaderFilter(chipPos)|0x10|0x40|0x80);
			}
			final int port = _controller.getServerPort(chipPos);
			FrameAssembler fa = _controller.hasMpx3
					? new com.norrivan.spidr.mpx3.FrameAssembler(bufferPool)
					: new com.norrivan.spidr.tpx3.FrameAssembler(bufferPool);
			frameAssembler[i] = fa;
			// The tee sits in front of each assembler so that packets can be recorded to a channel
			// while they are still being assembled.
			tee[i] = new Tee2Recorder(fa);
			// Each record's header carries the chip it came from.
			tee[i].setAux(chipPos, 0);
			udp.addPort(port);
			udp.setConsumer(port, tee[i]);
		}
		
		// Started only after every port has a consumer, so no packet arrives at a port that has
		// none.
		udp.start();
	}

	public void stop(){
		if(null != udp){
			udp.stop();
		}
	}

	public FrameAssembler getFrameAssembler(int i){
		return frameAssembler[i];
	}
	
	/**
	 * Reset internal state and clear any accumulated data.
	 */
	public void flush(){
		for(FrameAssembler fa : frameAssembler){
			fa.flush();
		}
	}
	
	/**
	 * Interrupt any waiting data collection.
	 */
	public void abortReading(){
		for(FrameAssembler fa : frameAssembler){
			fa.abortReading();
		}
	}
	
	/**
	 * Read part of the pixel matrix. The chips are read in parallel, each
	 * into its own pixel collector, until the specified end time of the
	 * exposure.
	 *
	 * @param pcf Factory for pixel collectors
	 * @param end time of end of acquisition
	 * @param offset start of the matrix section
	 */
	public void readMatrix(int offset, PixelCollectorFactory pcf, long end) {
		// Chips are read in parallel, so the factory and its collectors must tolerate concurrent
		// create and add calls.
		IntStream.range(0, frameAssembler.length)
				.parallel()
				.forEach((i) -> {
					// Each chip covers 256*256 = 65536 pixels; chip 2 with offset 0 starts at
					// 131072.
					final int offset1 = offset + i * 256 * 256;
					PixelCollector pixelCollector 
							= pcf.create(offset1);
					frameAssembler[i].readMatrix(pixelCollector, false, end);
				});
	}

	public boolean isRecording() {
		// Only chip 0's tee is checked; the methods below always set all tees together.
		return tee[0].isEnabled();
	}

	public void startRecording(WritableByteChannel chan) {
		// caller to make sure that channel is open, that there is only one recording at once
		if(tee[0].isEnabled()){
			stopRecording();
		}
		for(Tee2Recorder teei : tee){
			teei.setChannel(chan);
			teei.setEnabled(true);
		}
	}

	public void setAux(int a, int b) {
		for(Tee2Recorder teei : tee){
			teei.setAux(a, b);
		}
	}

	public void stopRecording() {
		for(Tee2Recorder teei : tee){
			teei.setEnabled(false);
		}
	}

}

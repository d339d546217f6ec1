package com.norrivan.util;

import com.norrivan.pool.PacketContainer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Passes every packet on to "next"; when enabled, it also
 * records the packet to the channel.
 */
public class Tee2Recorder implements Consumer<PacketContainer> {
	private static final Logger logger =
			LoggerFactory.getLogger(Tee2Recorder.class);
	private TPX3Header header = new TPX3Header();
	private final Consumer<PacketContainer> next;
	private WritableByteChannel channel = null;
	boolean enabled = false;
	/**
	 * @param next The next thing to invoke.
	 */
	public Tee2Recorder(Consumer<PacketContainer> next) {
		this.next = next;
	}
	
	public void setAux(int a, int b) {
		header.setAux(a,b);
	}
	
	@Override
	public void accept(PacketContainer t) {
		if (enabled) {
			/* Each packet is written as a TPX3 header holding its
			 * length, followed by the bytes up to the buffer's position.
			 */
			ByteBuffer data = t.getValue().duplicate();
			assert(data.capacity() == 9000);
	    	int len = data.position();
			assert(len >= 8);
			assert(len <= 9000);
			header.setLength(len);
			data.flip();
			try {
				// Locking on the channel keeps each header next to its own body when several
				// recorders write to one channel. The channel must be set before recording is
				// enabled.
				synchronized(channel) {
					assert(data.position()==0);
					header.write(channel);
					channel.write(data);
				}
			} catch (IOException ex) {
				logger.error("Problem", ex);
			}
		}
		// next is called whether or not recording succeeded.
		next.accept(t);
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setChannel(WritableByteChannel chan) {
		channel = chan;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}
	
}

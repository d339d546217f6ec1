package com.norrivan.spidr;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the analog and digital supply readings once per second until stop() is called or the thread
 * is interrupted.
 */
public class Monitor implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(Monitor.class);
	private final SpidrController sc;
	/**
	 * Volatile so that a stop() from another thread is seen by the loop without further locking.
	 */
	private volatile boolean cont = true;
	
	Monitor(SpidrController sc) {
		this.sc = sc;
	}

	@Override
	public void run() {
		try {
			while(cont) {
				try {
					logger.info("A "+SpidrController.vdd2str(sc.getAvddNow())+
							" D "+SpidrController.vdd2str(sc.getVddNow()));
				} catch (IOException ex) {
					// A failed read is logged and the loop goes on; only an interrupt ends it.
					logger.warn("IO exception ",ex);
				}
				// Taken after the readings so that the sleep below ends at the next full second.
				final long millis = System.currentTimeMillis();
				// sleep until the start of the next full second
				Thread.sleep(1000-millis%1000);
			}
		} catch (InterruptedException ex) {
			logger.error("Monitor interrupted",ex);
		}
	}
	
	public void stop(){
		cont = false;
	}
}

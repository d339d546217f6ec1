package com.norrivan.spidr;

import java.io.IOException;
import java.net.Socket;

/**
 * Starts the SPIDR Emulator in this JVM once, on 127.0.0.1 (net 0), for the tests that talk to a
 * board.
 */
public class EmulatorRunning {
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		// Set before the started check, so every caller gets net 0 again.
		System.setProperty("net", "0");
		if (started) {
			return;
		}
		Thread t = new Thread(() -> {
			try {
				Emulator.main(new String[0]);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}, "Emulator");
		t.setDaemon(true);
		t.start();
		// The emulator's TCP port is polled every 50 ms, for about 5 s in all.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", 50000)) {
				break;
			} catch (IOException e) {
				if (i > 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		started = true;
	}
}

/*
 * Tests TcpIO against fake boards on a free loopback port. One fake answers each request with an
 * error until a set number of requests have failed; the other is a listening socket that never
 * accepts, so no reply comes. Together they check that a request is tried three times before its
 * error is thrown and that a missing reply ends in a timeout.
 */
package com.norrivan.spidr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.jupiter.api.Test;

public class TcpIOTest {

	/** A board that answers each request with an error until the given number have failed. */
	private static ServerSocket failing(int failures) throws Exception {
		// Port 0 picks a free port; backlog 1 is enough for the single client.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				for (int n = 0; ; n++) {
					// A request is 20 bytes: the command and 16 more bytes that are skipped.
					int cmd = in.readInt();
					in.readFully(new byte[16]);
					// The client takes one read as the whole reply.
					s.getOutputStream().write(ByteBuffer.allocate(20).putInt(cmd | CMD.REPLY).putInt(20)
							.putInt(n < failures ? ERR.ILLEGAL_PAR.ordinal() : 0).putInt(0).putInt(42).array());
				}
			} catch (Exception e) {
				// client closed
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	@Test
	public void requestsAreTriedThreeTimes() throws Exception {
		try (ServerSocket server = failing(2)) {
			TcpIO io = new TcpIO((byte) 127, (byte) 0, (byte) 0, (byte) 1, server.getLocalPort());
			// Two failures and then success, so the third try returns the 42 from the reply's
			// fifth int; later requests all succeed.
			assertEquals(42, io.requestGetInt(0x901));
			io.requestSetInt(0x906, 0, 1);
		}
		try (ServerSocket server = failing(3)) {
			TcpIO io = new TcpIO((byte) 127, (byte) 0, (byte) 0, (byte) 1, server.getLocalPort());
			// With three failures every try fails, and the error code of the last reply reaches
			// the caller.
			SpidrException e = assertThrows(SpidrException.class, () -> io.requestGetInt(0x901));
			assertEquals(ERR.ILLEGAL_PAR, e.getErr());
		}
	}

	@Test
	public void aMissingReplyTimesOut() throws Exception {
		// The connection is queued but never accepted, so no reply comes.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Connecting succeeds because the backlog queues the connection.
			TcpIO io = new TcpIO((byte) 127, (byte) 0, (byte) 0, (byte) 1, server.getLocalPort());
			assertTimeoutPreemptively(Duration.ofSeconds(5),
					() -> assertThrows(SocketTimeoutException.class, () -> io.requestGetInt(0x901)));
		}
	}
}

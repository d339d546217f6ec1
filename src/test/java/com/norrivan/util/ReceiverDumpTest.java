/*
 * Runs the receiving and recording path end to end. A UdpReceiver hands each local port's packets
 * to that port's consumer, and a FrameAssembler rebuilds MPX3 frames from datagrams cut at
 * arbitrary byte offsets. A Tee2Recorder writes a packet as a chip record that ParseDump prints.
 * The first test needs loopback ports 8292 and 8293, and the second writes /tmp/dump.tpx3.
 */
package com.norrivan.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.spidr.UdpReceiver;
import com.norrivan.spidr.mpx3.FrameAssembler;
import com.norrivan.spidr.mpx3.MPX3PixelCollector;
import com.norrivan.spidr.tpx3.PixelCollector;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The receiving and recording path as ReceiverTest, MPX3ReceiverTest and ParseDump join it. */
public class ReceiverDumpTest {
	/**
	 * Loopback keeps every datagram on this host.
	 */
	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	private static void send(DatagramSocket socket, int port, byte[] data, int from, int to) throws Exception {
		socket.send(new DatagramPacket(data, from, to - from, LOCAL, port));
	}

	@Test
	public void framesAssembleFromPacketsOfTheirPort() throws Exception {
		// The receiver and the assembler share one pool of 64 containers of 9000 bytes.
		ArrayObjectPool<PacketContainer> pool = new ArrayObjectPool<>(() -> new PacketContainer(9000), 64);
		UdpReceiver udp = new UdpReceiver(LOCAL, pool);
		FrameAssembler fa = new FrameAssembler(pool);
		AtomicInteger other = new AtomicInteger();
		// Each port gets its own consumer; the one on 8293 only counts packets.
		udp.addPort(8292);
		udp.setConsumer(8292, fa);
		udp.addPort(8293);
		udp.setConsumer(8293, t -> other.incrementAndGet());
		udp.start();
		try (DatagramSocket socket = new DatagramSocket()) {
			// Two frames back to back, cut so that one packet holds the end of the first and the
			// start of the second.
			ByteBuffer a = new TestImage(2000).bufferFromChip(1, 0, 12);
			ByteBuffer b = new TestImage(1000).bufferFromChip(1, 0, 12);
			byte[] both = new byte[a.limit() + b.limit()];
			a.get(both, 0, a.limit());
			b.get(both, a.limit(), b.limit());
			// 8952 is a multiple of 8 (1119 words) and fits a 9000-byte container, so no 64-bit
			// word is split between datagrams.
			for (int off = 0; off < both.length; off += 8952) {
				send(socket, 8292, both, off, Math.min(both.length, off + 8952));
			}
			// 16 bytes go to the other port; they must not reach the assembler, and the counter
			// shows they arrived once.
			send(socket, 8293, both, 0, 16);
			for (ByteBuffer frame : new ByteBuffer[]{a, b}) {
				int[] expected = new int[65536];
				// get above moved the position, so each buffer is rewound before the expected
				// frame is decoded straight from it and compared with what the assembler rebuilt,
				// a first and b second.
				frame.rewind();
				new MPX3PixelCollector(expected, 0, false).accept(frame.asLongBuffer());
				int[] got = new int[65536];
				fa.readMatrix(new MPX3PixelCollector(got, 0, false), false, System.currentTimeMillis() + 2000);
				assertArrayEquals(expected, got);
			}
			assertEquals(1, other.get());
		} finally {
			udp.stop();
		}
	}

	@Test
	public void parseDumpPrintsTheRecordedRecords() throws Exception {
		// Address x 7, y 21 is pixel index 21 · 256 + 7 = 5383, printed in hex as 1507, followed
		// by ToA 100, ToT 7 and time 1234.
		long pixel = 0xBL << 60 | (3L << 9 | 5 << 3 | 5) << 44 | 100L << 30 | 7L << 20 | 1234;
		// Bits 16 and up print as the hex value after "on", and the low 16 bits as the time after
		// "at".
		long endOfCommand = 0x71afL << 48 | 0x2a9L << 16 | 55;
		long endOfReadout = 0x71a0L << 48 | 0x2a9L << 16 | 66;
		try (FileChannel out = new FileOutputStream("/tmp/dump.tpx3").getChannel()) {
			Tee2Recorder tee = new Tee2Recorder(t -> { });
			// The aux values show up as "Chip 2 mode 0", and the length 24 is three 8-byte words.
			tee.setAux(2, 0);
			tee.setChannel(out);
			tee.setEnabled(true);
			PacketContainer pc = new PacketContainer(9000);
			pc.getValue().order(ByteOrder.LITTLE_ENDIAN).putLong(pixel).putLong(endOfCommand).putLong(endOfReadout);
			tee.accept(pc);
		}
		// try-with-resources has closed the channel by now, so the record is complete on disk when
		// ParseDump reads it.
		String printed = ToolRuns.run(() -> ParseDump.main(new String[0]));
		assertTrue(printed.startsWith(String.join(System.lineSeparator(),
				"Chip 2 mode 0 length 24",
				String.format("%016x: 1507   100    7  1234", pixel),
				"EndOfCommand on 02a9 at    55",
				"EndOfReadout on 02a9 at    66", "")), printed);
	}
}

/*
 * STAND-IN for a Relaxd readout board, a device that is not on this machine. It is not the board's
 * firmware: it answers the MPIXD messages that com.norrivan.relaxd.lowlevel.RxdSocket sends to UDP
 * ports 52753 (commands, readout data) and 52754 (chip ids, ADC, temperature, version, ping) of
 * 127.0.0.1, where RxdSocket talks to board 0 when it runs with -DrxdLocal. It keeps the
 * registers, the DACs and the pixel rows written to each chip, and a readout sends those rows
 * back in the board's data packets. Start it with: RelaxdBoard [number of chips, 1 to 4].
 */
package relaxd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;

public class RelaxdBoard {
	public static final int PORT = 52753;

	static final int READ_REG = 0xCA110000, WRITE_REG = 0xCA110001, FSR = 0xCA110002, READOUT = 0xCA110004,
			WRITE_ROW = 0xCA110005, ADC = 0xCA110006, PING = 0xCA110007, TSENSOR = 0xCA110009,
			WRITE_DAC = 0xCA11000A, READ_CHIPID = 0xCA11000B, STORE_ID = 0xCA11000D,
			GET_SW_VERSION = 0xCA110012, FIRMW = 0xCA110014, READ_FIRMW = 0xCA110015, ERROR = 0xDECEA5ED,
			ACK = 0xACCE55ED, TRIGGER = 0xAABBCCDD;
	static final int REG_STATUS = 0x08, REG_CONFIG = 0x0C, REG_TIMER = 0x10;
	static final int BLOCK = 896, CHIP_BYTES = 128 * BLOCK;

	final int nChips;
	private final DatagramChannel[] channels = new DatagramChannel[2];
	final Map<Integer, Integer> regs = new HashMap<>();
	public final int[] dacs = new int[8];
	/** Per chip, 256 rows of 14 bit planes of 32 bytes, as the row writes carry them. */
	final byte[][] rows = new byte[4][CHIP_BYTES];
	final byte[] firmware = new byte[0x400 * 0x400];
	private long timerStart;
	private short readouts;

	public RelaxdBoard(int nChips) throws IOException {
		this.nChips = nChips;
		for (int i = 0; i < 2; i++) {
			channels[i] = DatagramChannel.open();
			channels[i].bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT + i));
		}
	}

	public void start() {
		for (DatagramChannel ch : channels) {
			Thread t = new Thread(() -> serve(ch), "RelaxdBoard " + ch);
			t.setDaemon(true);
			t.start();
		}
	}

	public void close() throws IOException {
		for (DatagramChannel ch : channels) {
			ch.close();
		}
	}

	private void serve(DatagramChannel ch) {
		ByteBuffer in = ByteBuffer.allocate(2048);
		try {
			while (true) {
				in.clear();
				SocketAddress from = ch.receive(in);
				in.flip();
				handle(ch, from, in);
			}
		} catch (IOException | InterruptedException e) {
			// closed
		}
	}

	/** A chip id that names a Timepix (odd id): wafer 100, position x = chip + 1, y = 4. */
	static int chipId(int chip) {
		return Integer.reverse(((0x800 | 100) << 20) | ((chip + 1) << 16) | (4 << 12));
	}

	private int reg(int offset) {
		return regs.getOrDefault(offset, 0);
	}

	private static void send(DatagramChannel ch, SocketAddress to, int type, ByteBuffer payload) throws IOException {
		ByteBuffer out = ByteBuffer.allocate(8 + payload.remaining());
		out.putInt(type).putInt(payload.remaining()).put(payload).flip();
		ch.send(out, to);
	}

	private static void reply(DatagramChannel ch, SocketAddress to, int type, int value) throws IOException {
		send(ch, to, type, ByteBuffer.allocate(4).putInt(0, value));
	}

	synchronized void handle(DatagramChannel ch, SocketAddress from, ByteBuffer in)
			throws IOException, InterruptedException {
		int type = in.getInt();
		in.getInt(); // length
		switch (type) {
		case PING:
			reply(ch, from, type, 0x12345678);
			break;
		case GET_SW_VERSION:
			reply(ch, from, type, 0x0305);
			break;
		case ADC:
			reply(ch, from, type, 100 + in.getInt());
			break;
		case TSENSOR:
			reply(ch, from, type, 35 + in.getInt());
			break;
		case READ_CHIPID: {
			int chip = in.getInt();
			reply(ch, from, type, chip < nChips ? chipId(chip) : 0);
			break;
		}
		case READ_REG: {
			int offset = in.getInt();
			int value = reg(offset);
			if (offset == REG_STATUS && (reg(REG_CONFIG) & (1 << 9)) != 0
					&& System.nanoTime() - timerStart >= reg(REG_TIMER) * 10_000L) {
				value |= 1 << 5; // hardware timer elapsed, in 10 us steps
			}
			reply(ch, from, type, value);
			break;
		}
		case WRITE_REG: { // no reply
			int value = in.getInt();
			int offset = in.getInt();
			int old = reg(offset);
			regs.put(offset, value);
			if (offset == REG_CONFIG) {
				int rising = value & ~old;
				if ((rising & (1 << 9)) != 0) {
					timerStart = System.nanoTime();
				}
				if ((rising & (1 << 15)) != 0) {
					send(ch, from, TRIGGER, ByteBuffer.allocate(0));
				}
			}
			break;
		}
		case WRITE_DAC: {
			int value = in.getInt();
			dacs[in.getInt()] = value;
			reply(ch, from, type, value);
			break;
		}
		case FSR:
		case STORE_ID:
			reply(ch, from, type, 0);
			break;
		case WRITE_ROW: { // two rows for the chip(s) selected in config bits 12-14
			in.getShort();
			int row = in.getShort();
			in.getInt();
			int sel = reg(REG_CONFIG) & 0x7000;
			for (int chip = 0; chip < nChips; chip++) {
				if (sel == 0x1000 || chip == sel >> 13) {
					in.duplicate().get(rows[chip], row / 2 * BLOCK, BLOCK);
				}
			}
			reply(ch, from, type, row);
			break;
		}
		case READOUT: {
			int number = in.getInt();
			if ((number & 0x2000) != 0) {
				readoutAll(ch, from);
			} else {
				int chip = (number >> 14) & 3;
				for (int block = 0; block < 128; block++) {
					sendBlock(ch, from, block, ByteBuffer.wrap(rows[chip], block * BLOCK, BLOCK));
				}
			}
			readouts++;
			send(ch, from, ACK, ByteBuffer.allocate(0));
			break;
		}
		case READ_FIRMW: {
			int page = in.getInt();
			ByteBuffer data = ByteBuffer.allocate(258).putShort((short) page).put(firmware, page * 256, 256);
			send(ch, from, type, data.flip());
			break;
		}
		case FIRMW: {
			int page = in.getShort();
			in.get(firmware, page * 256, 256);
			ByteBuffer data = ByteBuffer.allocate(258).putShort((short) page).put(firmware, page * 256, 256);
			send(ch, from, type, data.flip());
			break;
		}
		default:
			reply(ch, from, ERROR, type);
		}
	}

	private void sendBlock(DatagramChannel ch, SocketAddress to, int seq, ByteBuffer data) throws IOException {
		ByteBuffer payload = ByteBuffer.allocate(8 + BLOCK);
		payload.putShort(readouts).putShort((short) seq).putInt((int) (System.currentTimeMillis() / 1000)).put(data);
		send(ch, to, READOUT, payload.flip());
	}

	/**
	 * All four chips on the common bus: each row is 14 bit planes of 128 bytes, where byte 2g holds
	 * the 4-pixel group g of chips 3 and 2 (high and low nibble) and byte 2g+1 that of chips 1 and
	 * 0; a row goes out as two blocks.
	 */
	private void readoutAll(DatagramChannel ch, SocketAddress to) throws IOException {
		byte[] line = new byte[2 * BLOCK];
		for (int row = 0; row < 256; row++) {
			for (int plane = 0; plane < 14; plane++) {
				for (int g = 0; g < 64; g++) {
					int[] nib = new int[4];
					for (int chip = 0; chip < 4; chip++) {
						int b = rows[chip][row * 448 + plane * 32 + g / 2];
						nib[chip] = (g & 1) == 0 ? (b >> 4) & 15 : b & 15;
					}
					line[128 * plane + 2 * g] = (byte) (nib[3] << 4 | nib[2]);
					line[128 * plane + 2 * g + 1] = (byte) (nib[1] << 4 | nib[0]);
				}
			}
			sendBlock(ch, to, 2 * row, ByteBuffer.wrap(line, 0, BLOCK));
			sendBlock(ch, to, 2 * row + 1, ByteBuffer.wrap(line, BLOCK, BLOCK));
		}
	}

	public static void main(String[] args) throws Exception {
		int n = args.length > 0 ? Integer.parseInt(args[0]) : 4;
		if (n < 1 || n > 4) {
			throw new IllegalArgumentException("1 to 4 chips");
		}
		new RelaxdBoard(n).start();
		System.out.println("Relaxd board stand-in with " + n + " chips on 127.0.0.1:" + PORT + "-" + (PORT + 1));
		Thread.currentThread().join();
	}
}

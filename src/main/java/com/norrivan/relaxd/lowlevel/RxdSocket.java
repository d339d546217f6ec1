/*
 * Talks to a peer over UDP, with one socket per hardware id, bound to a local 192.168 interface
 * whose third octet gives the id and connected to the peer with last octet 175. Commands go out as
 * MpixdMsg datagrams through sendMessage, which uses one buffer for both the request and the
 * single reply. readSomeInt wraps it with reply-type checks and up to two attempts, and most
 * register, DAC, sensor and chip-id calls go through it. A ReentrantLock, which sockets may share,
 * guards every sendMessage call; the read-modify-write helpers hold it across their whole
 * sequence, and reentrancy lets the inner calls take it again.
 */
package com.norrivan.relaxd.lowlevel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Enumeration;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RxdSocket {
	private static final Logger logger = LoggerFactory.getLogger(RxdSocket.class);

	/**
	 * Maps the current config register value to a sequence of values, which modifyConfigRegN
	 * writes in order.
	 */
	@FunctionalInterface
	public interface Int2Array {
		int[] apply(int i);
	}

	/**
	 * Maps the current config register value to the single value that modifyConfigReg writes back.
	 */
	@FunctionalInterface
	public interface Int2Int {
		int apply(int i);
	}

	/**
	 * IPv4 octets shared by the local and peer addresses; id0 is subtracted from the third octet
	 * to get the hardware id, so 192.168.33.x is id 0 and 192.168.35.x is id 2.
	 */
	protected static final byte b192 = (byte) (0xc0), b168 = (byte) 0xA8, b175 = (byte) (0xaf), id0 = (byte) 0x21;

	// Message types
	private static final int MPIXD_READ_REG = 0xCA110000;
	private static final int MPIXD_WRITE_REG = 0xCA110001;
	private static final int MPIXD_FSR = 0xCA110002;
	private static final int MPIXD_READOUT = 0xCA110004;
	private static final int MPIXD_ADC = 0xCA110006;
	private static final int MPIXD_PING = 0xCA110007;
	private static final int MPIXD_TSENSOR = 0xCA110009;
	private static final int MPIXD_WRITE_DAC = 0xCA11000A;
	private static final int MPIXD_READ_CHIPID = 0xCA11000B;
	private static final int MPIXD_STORE_ID = 0xCA11000D;
	private static final int MPIXD_GET_SW_VERSION = 0xCA110012;
	private static final int MPIXD_FIRMW = 0xCA110014;
	private static final int MPIXD_READ_FIRMW = 0xCA110015;
	private static final int MPIXD_ERROR = 0xDECEA5ED;

	// Register offsets and config register bits
	private static final int REG_STATUS = 0x08;
	private static final int REG_CONFIG = 0x0C;
	private static final int REG_TIMER = 0x10;
	private static final int REG_CONFIG_NARSTN = 0x400;
	private static final int REG_CONFIG_ALLSEL = 0x1000;
	private static final int REG_CONFIG_CHIPSEL_BIT = 13;
	private static final int REG_CONFIG_CHIPSEL_MASK = 0x7000;

	private static final int MPIX_CHIPS = 4;

	/**
	 * Local addresses indexed by hardware id; built on the first create and rebuilt only by
	 * getHwIDs.
	 */
	static InetAddress[] localAddress = null;

	/**
	 * Builds a 32-slot table from each IPv4 interface address of the form 192.168.x.y, at slot x
	 * minus 33. Octets are signed bytes, so x of 128 or more goes negative and is skipped, as is
	 * any x above 64. On duplicates the last address found wins, and unmatched slots stay null. A
	 * SocketException while listing interfaces is swallowed, leaving whatever was filled so far.
	 */
	private static synchronized InetAddress[] getLocalAddresses() {
		InetAddress[] myAddresses = new InetAddress[32];
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface n = e.nextElement();
				Enumeration<InetAddress> ee = n.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress i = ee.nextElement();
					if (i instanceof Inet4Address) {
						byte[] address = ((Inet4Address) i).getAddress();
						if (address[0] == b192 && address[1] == b168) {
							int hwId = address[2] - id0;
							if (hwId >= 0 && hwId < myAddresses.length)
								myAddresses[hwId] = i;
						}
					}
				}
			}
		} catch (SocketException e) {
		}
		// With the rxdLocal setting, board 0 is on this machine's loopback.
		if (System.getProperty("rxdLocal") != null)
			myAddresses[0] = InetAddress.getLoopbackAddress();
		return myAddresses;
	}

	private static void refreshAddresses() {
		localAddress = getLocalAddresses();
	}

	/**
	 * Gives the socket its own fresh lock, so its exchanges are serialized only against itself.
	 */
	public static synchronized RxdSocket create(int hwId, int offset) {
		return create(hwId, offset, new ReentrantLock());
	}

	/**
	 * hwId must lie in 0 to 31, or the table lookup throws; the method returns null when no local
	 * interface matches that id or the socket cannot be opened.
	 */
	public static synchronized RxdSocket create(int hwId, int offset, ReentrantLock lock) {
		if (localAddress == null)
			refreshAddresses();
		InetAddress local = localAddress[hwId];
		if (local != null)
			try {
				return new RxdSocket(local, offset, lock);
			} catch (IOException ex) {
				logger.error("Exception creating RxdSocket", ex);
				return null;
			}
		else
			return null;
	}


	/**
	 * Guards rwBuffer and each request/reply exchange; may be shared with other sockets created
	 * with the same lock.
	 */
	final ReentrantLock lock;
	final DatagramChannel channel;
	final DatagramSocket socket;
	
	/**
	 * Binds an ephemeral port on the chosen local address and connects to port 52753 plus offset
	 * on the peer, so the socket accepts datagrams only from that peer; receives time out after
	 * 200 ms.
	 */
	private RxdSocket(InetAddress local, int offset, ReentrantLock lock) throws SocketException, UnknownHostException, IOException {
		SocketAddress sa = new InetSocketAddress(local, 0);
		channel = DatagramChannel.open();
		socket = channel.socket();
		socket.bind(sa);
		// The peer shares the local third octet, with 175 as the last octet; a loopback peer is local.
		InetAddress detIp = local.isLoopbackAddress() ? local
				: InetAddress.getByAddress(new byte[] { b192, b168, local.getAddress()[2], b175 } );
		socket.setReceiveBufferSize(1024 * 1024 * 32);
		socket.setSoTimeout(200);
		InetSocketAddress remote = new InetSocketAddress(detIp, 52753 + offset);
		socket.connect(remote);
		// sendMessage and receive rely on blocking mode; ping switches it off for its own polling.
		channel.configureBlocking(true);
		this.lock = lock;
	}

	public final void lock() {
		lock.lock();
	}

	public final void unlock() {
		lock.unlock();
	}

	protected final boolean isLocked() {
		return lock.isLocked();
	}

	/**
	 * Holds both the outgoing request and the incoming reply, and sendMessage returns it, so a
	 * reply stays valid only until the next message is sent.
	 */
	ByteBuffer rwBuffer = ByteBuffer.allocate(1000);

	/**
	 * Sends msg and, when hasReply is set, waits for one datagram and returns rwBuffer covering
	 * exactly its bytes; without a reply it returns null.
	 */
	private ByteBuffer sendMessage(MpixdMsg msg, boolean hasReply) throws IOException {
		lock();
		try {
			msg.toByteBuffer(rwBuffer);
			channel.write(rwBuffer);
			if (!hasReply)
				return null;
			rwBuffer.clear();
			// A blocking read returns whatever single datagram arrives; the reply type is checked
			// by callers. It goes through the socket, where the 200 ms timeout applies.
			DatagramPacket reply = new DatagramPacket(rwBuffer.array(), rwBuffer.capacity());
			socket.receive(reply);
			// DatagramPacket fills the backing array without moving the buffer's position, so the
			// position is set to the received length first; the flip then gives position 0 and
			// limit equal to the length.
			rwBuffer.position(reply.getLength());
			
			rwBuffer.flip();
			return rwBuffer;
		} finally {
			unlock();
		}
	}

	/**
	 * Works from the bound local address: third octet minus 33, so 192.168.40.x gives 7.
	 */
	public int getHwID() {
		return socket.getLocalAddress().getAddress()[2] - id0;
	}

	/**
	 * Rebuilds the address table, then probes ids 0 to 31 in parallel, opening a socket on port
	 * 52754 (offset 1) for each id that has an interface and keeping the ids whose ping succeeds;
	 * the synchronized create serializes the socket opening.
	 */
	public static int[] getHwIDs() {
		refreshAddresses();
		return IntStream.range(0, 32).parallel().filter((i) -> {
			RxdSocket sock = create(i, 1);
			return sock != null && sock.ping();
		}).toArray();
	}

	public boolean ping() {

		// Polls in non-blocking mode so each read returns at once: it sends, waits 300 ms, then
		// reads any datagram waiting. An empty read, the wrong reply type or a payload under 4
		// bytes uses up one of the two tries.
		lock();
		try {
			channel.configureBlocking(false);
			final MpixdMsg msg = new MpixdMsg(MPIXD_PING, new MpixdNumber(0));
			int retry = 2, replyType;
			int replyValue = 0;
			while (retry-- > 0) {
				sendMessage(msg, false); // throws
			    Thread.sleep(300);
				rwBuffer.clear();
				int read = channel.read(rwBuffer);
				if (read == 0) {
					continue;
				}
				rwBuffer.flip();
				replyType = rwBuffer.getInt();
				if (replyType != msg.type) {
					continue;
				}
				int replyLength = rwBuffer.getInt();
				if (replyLength < 4) {
					continue;
				}
				replyValue = rwBuffer.getInt();
				break;
			}
			channel.configureBlocking(true);
			// Success requires the returned value to equal a fixed constant; any exception in the
			// loop gives false instead.
			return replyValue == 305419896;
		} catch (RxdException | IOException | InterruptedException ex) {
			return false;
		} finally {
			unlock();
		}
	}

	public int getSwVersion() throws RxdException, IOException {
		return readSomeInt(MPIXD_GET_SW_VERSION, 0);
	}
	
	// Appends the page's data at the buffer's current position
	public void readFirmware(int page, final ByteBuffer buf) throws IOException {
		final MpixdMsg msg = new MpixdMsg(MPIXD_READ_FIRMW, new MpixdNumber(page));
		final ByteBuffer rb = sendMessage(msg, true);
		int replyType = rb.getInt();
		if (replyType == msg.type) {
			int replyLength = rb.getInt();
			// A valid reply has a 258-byte payload: a 2-byte field that is skipped, then the page
			// data, appended as-is. Any other length or reply type throws, with the length or 0 as
			// the error id.
			if (replyLength == 258) {
				rb.getShort();
				buf.put(rb);
			} else {
				throw new RxdException(msg.type, replyType, replyLength);
			}
		} else {
			throw new RxdException(msg.type, replyType, 0);
		}
	}

	/**
	 * Reads 4096 pages into a 1 MiB buffer, which is 256 bytes per page; the result is returned
	 * with its position at the end of the data, not flipped.
	 */
	public ByteBuffer readFirmware() throws IOException {
		final ByteBuffer result = ByteBuffer.allocate(0x400 * 0x400);
		for (int i = 0; i < 0x1000; i++) {
			readFirmware(i, result);
		}
		return result;
	}


	/**
	 * Sends one page built from buf by MpixdFirmw and expects the same 258-byte reply shape as
	 * readFirmware.
	 */
	public void writeFirmware(int page, final ByteBuffer buf) throws IOException{
		final MpixdMsg msg = new MpixdMsg(MPIXD_FIRMW, new MpixdFirmw(page, buf));
		final ByteBuffer rb = sendMessage(msg, true);
		int replyType = rb.getInt();
		if (replyType == msg.type) {
			int replyLength = rb.getInt();
			if (replyLength == 258) {
				rb.getShort();
			} else {
				throw new RxdException(msg.type, replyType, replyLength);
			}
		} else {
			throw new RxdException(msg.type, replyType, 0);
		}
	}

	/**
	 * Expects a full 1 MiB image at position 0 and issues 4096 page writes with the same buffer;
	 * it always returns null.
	 */
	public ByteBuffer writeFirmware(ByteBuffer buffer) throws IOException {
		assert(buffer.position() == 0);
		assert(buffer.remaining() == 0x400 * 0x400);
		for (int i = 0; i < 0x1000; i++) {
			writeFirmware(i, buffer);
		}
		return null;
	}
	
	public int[] readChipIds() throws RxdException, IOException {
		int[] result = new int[MPIX_CHIPS];
		readChipIds(result);
		return result;
	}

	/**
	 * chipIds needs room for at least four entries; each entry is a separate request.
	 */
	public void readChipIds(int[] chipIds) throws RxdException, IOException {
		for (int i = 0; i < MPIX_CHIPS; i++)
			chipIds[i] = readChipId(i);
	}

	public int readChipId(int chipNr) throws IOException {
		return readSomeInt(MPIXD_READ_CHIPID, chipNr);
	}

	public int readTsensor(int tNr) throws IOException {
		return readSomeInt(MPIXD_TSENSOR, tNr);
	}

	public int readAdc(int adcNr) throws IOException {
		return readSomeInt(MPIXD_ADC, adcNr);
	}

	public int readReg(int offset) throws IOException {
		return readSomeInt(MPIXD_READ_REG, offset);
	}

	public int readStatusReg() throws IOException {
		return readReg(REG_STATUS);
	}

	public int readConfigReg() throws IOException {
		return readReg(REG_CONFIG);
	}

	public void writeTimerReg(int value) throws IOException {
		writeReg(REG_TIMER, value);
	}

	/**
	 * No reply is awaited. The payload carries the value first, then the offset.
	 */
	public void writeReg(int offset, int value) throws IOException {
		sendMessage(new MpixdMsg(MPIXD_WRITE_REG, new Mpixd2Numbers(value, offset)), false);
	}

	public void writeConfigReg(int value) throws IOException {
		writeReg(REG_CONFIG, value);
	}

	/**
	 * Returns the integer from the peer's reply.
	 */
	public int writeDac(int dacNr, int value) throws IOException {
		return readSomeInt(new MpixdMsg(MPIXD_WRITE_DAC, new Mpixd2Numbers(value, dacNr)));
	}

	/**
	 * Storing the id gets a 2 s reply window instead of the usual 200 ms; the previous timeout is
	 * put back once the reply arrives.
	 */
	public void storeId(int newId) throws IOException {
		int to = socket.getSoTimeout();
		socket.setSoTimeout(2000);
		readSomeInt(new MpixdMsg(MPIXD_STORE_ID, new MpixdNumber(newId)));
		socket.setSoTimeout(to);
	}

	/**
	 * Holds the lock across the read and every write, so no other holder of the same lock can
	 * interleave; the nested lock calls succeed because the lock is reentrant.
	 */
	public void modifyConfigRegN(Int2Array fun) throws IOException {
		lock();
		try {
			for (int i : fun.apply(readConfigReg()))
				writeConfigReg(i);
		} finally {
			unlock();
		}
	}

	public void modifyConfigReg(Int2Int fun) throws IOException {
		lock();
		try {
			writeConfigReg(fun.apply(readConfigReg()));
		} finally {
			unlock();
		}
	}

	/**
	 * Only the low two bits of chipNr are used, shifted to bit 13: chip 2 gives 0x4000, and chip 5
	 * acts as chip 1.
	 */
	public void selectChip(int chipNr) throws RxdException, IOException {
		setChipSelMask((chipNr & 3) << REG_CONFIG_CHIPSEL_BIT);
	}

	public void selectChipAll() throws RxdException, IOException {
		setChipSelMask(REG_CONFIG_ALLSEL);
	}

	/**
	 * Clears bits 12 to 14 (0x7000) and ORs in mask, leaving the rest of the register as it was
	 * read.
	 */
	private void setChipSelMask(int mask) throws RxdException, IOException {
		modifyConfigReg((reg) -> reg & ~REG_CONFIG_CHIPSEL_MASK | mask);
	}

	/**
	 * A field of exactly 0x1000 reads as -1 (all chips); otherwise the field is shifted down by
	 * 13, so 0x4000 gives 2.
	 */
	public int getSelectedChip() throws RxdException, IOException {
		final int reg = readConfigReg() & REG_CONFIG_CHIPSEL_MASK;
		return reg == REG_CONFIG_ALLSEL ? -1 : reg >> REG_CONFIG_CHIPSEL_BIT;
	}

	/**
	 * Writes the config register twice under one lock, first with bit 0x400 set and then with it
	 * cleared, both values built from the same read.
	 */
	public void resetChips() throws RxdException, IOException {
		modifyConfigRegN((reg) -> new int[] { reg | REG_CONFIG_NARSTN, reg & ~REG_CONFIG_NARSTN });
	}

	/**
	 * Sends msg up to twice. A reply of the request's own type returns its value at once, while an
	 * error reply or any other type uses up an attempt. A receive timeout surfaces as an
	 * IOException and is not retried, and after two failures the method throws with the last reply
	 * type and value.
	 */
	private int readSomeInt(final MpixdMsg msg) throws RxdException, IOException {
		int retry = 2, replyType = 0;
		int replyValue = 0;
		lock();
		try {
			while (retry > 0) {
				final ByteBuffer rb = sendMessage(msg, true);
				replyType = rb.getInt();
				int replyLength = rb.getInt();
				// A payload shorter than 4 bytes keeps the previous value, which starts at 0.
				if (replyLength >= 4) {
					replyValue = rb.getInt();
				}
				if (replyType == msg.type)
					return replyValue;
				else if (replyType == MPIXD_ERROR)
					retry--;
				else {
					logger.error("Unexpected " + replyType);
					retry--;
				}
			}
		} finally {
			unlock();
		}
		throw new RxdException(msg.type, replyType, replyValue);
	}

	private int readSomeInt(int requestType, int argument) throws RxdException, IOException {
		return readSomeInt(new MpixdMsg(requestType, new MpixdNumber(argument)));
	}

	/**
	 * Clears dst and fills it from the channel without taking the lock; the caller must flip dst
	 * before reading it. Returns the sender's address.
	 */
	public SocketAddress receive(ByteBuffer dst) throws IOException {
		dst.clear();
		return channel.receive(dst);
	}

	/**
	 * Goes through readSomeInt, so the call succeeds only if the reply type matches the message's
	 * type.
	 */
	public void writeRow(int cmd, ByteBuffer buffer, int row) throws IOException {
		readSomeInt(new MpixdMsg(cmd, new MpixdRow(0, row, buffer)));
	}

	/**
	 * The argument is 0x1000 plus either 0x2000 for chipNr -1 or chipNr shifted to bit 14: chip 2
	 * gives 0x9000 and -1 gives 0x3000. No reply is read.
	 */
	public void sendReadoutCmd(int chipNr) throws IOException {
		int number = 0x1000 | (chipNr == -1 ? 0x2000 : chipNr << 14);
		sendMessage(new MpixdMsg(MPIXD_READOUT, new MpixdNumber(number)), false);
	}

	public void writeFsr(long[] fsr) throws IOException {
		readSomeInt(new MpixdMsg(MPIXD_FSR, new MpixdFsr(fsr)));
	}

	/**
	 * Remote port of the connected peer.
	 */
	public int getPort() {
		return socket.getPort();
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}
}

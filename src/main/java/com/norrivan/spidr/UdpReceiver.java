/*
 * Receives UDP datagrams on up to four local ports through one selector and passes each to the
 * consumer registered for its port. The thread that start() creates blocks in select, receives
 * each ready datagram into a PacketContainer from the shared pool, hands the filled container to
 * the consumer and takes a fresh one. If a datagram has no consumer, or is one of certain 8-byte
 * frames, its container is cleared and reused. The receiver thread reads the consumer map, a plain
 * HashMap, so entries put before start() are the ones it is sure to see. stop() wakes the
 * selector, joins the thread and closes every channel and the selector.
 */
package com.norrivan.spidr;

import com.norrivan.pool.ObjectPool;
import com.norrivan.pool.PacketContainer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable that receives packets from one or more ports and dispatches
 * these to consumers.
 */
public class UdpReceiver implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(UdpReceiver.class);

    /**
     * Sets the size of the channel array, so a fifth addPort call throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_CHANNELS = 4;
    private final Selector selector;
    private final DatagramChannel[] channel;
    private int nChannels;
    private final ObjectPool<PacketContainer> bufferPool;
    private final Map<Integer, Consumer<PacketContainer>> consumers = new HashMap<>(10);
    private volatile boolean stop = false;
    private Thread t = null;

    private final InetAddress local;

    public UdpReceiver(int server, ObjectPool<PacketContainer> pl) throws IOException {
        // Builds the address from the four bytes of the int; the host name is attached without any
        // lookup.
        this(InetAddress.getByAddress("local", split(server)), pl);
    }

    public UdpReceiver(InetAddress server, ObjectPool<PacketContainer> pl) throws IOException {
        selector = Selector.open();
        bufferPool = pl;
        channel = new DatagramChannel[MAX_CHANNELS];
        nChannels = 0;
        local = server;
        // Warns when the interface that owns the address has an MTU below 9000, and skips the
        // check if no interface has it.
        NetworkInterface ni = NetworkInterface.getByInetAddress(local);
        if (ni != null) {
            int mtu = ni.getMTU();
            if (mtu < 9000) {
                logger.error("MTU is " + mtu);
            }
        }
        logger.info("Debug " + logger.isDebugEnabled());
    }

    public void addPort(int port) throws IOException {
        DatagramChannel chan = DatagramChannel.open();
        chan.configureBlocking(false);
        DatagramSocket sock = chan.socket();
        sock.bind(new InetSocketAddress(local, port)); // Bind to the chosen port
        sock.setSoTimeout(0); // No timeout
        // Raises the receive buffer to 25 MiB when it is smaller and logs the value read back,
        // since the OS may grant less.
        int rcvSize = sock.getReceiveBufferSize();
        logger.info("RcvSize "+rcvSize);
        if (rcvSize < 25*1024*1024) {
            sock.setReceiveBufferSize(25*1024*1024);
            logger.info("Set to " + sock.getReceiveBufferSize());
        }
        channel[nChannels] = chan;
        nChannels += 1;
        
        chan.register(selector, SelectionKey.OP_READ);
    }

    public void setConsumer(int port, Consumer<PacketContainer> cons) {
        consumers.put(port, cons);
    }

    /**
     * Convert 32 bit ipv4 address to address array.
     *
     * @param ipv4 the address, most significant byte first
     * @return the four address bytes
     */
    static byte[] split(int ipv4) {
        // Fills from the last byte backward, taking the low eight bits at each step, so 0x0A000002
        // yields {10, 0, 0, 2}.
        byte result[] = new byte[4];
        for (int i = 3; i >= 0; i--) {
            result[i] = (byte) (ipv4 & 0xff);
            ipv4 = ipv4 >> 8;
        }
        return result;
    }

    void exec() throws Exception {
        try {
            // One container is held across iterations and is replaced only after it goes to a
            // consumer.
            PacketContainer pc = bufferPool.take();

            while (!stop) {
                // select blocks with no timeout and returns 0 after a wakeup, such as the one from
                // stop().
                if (selector.select() == 0) {
                    System.out.println("timeout");
                } else {
                    Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
                    while (keyIterator.hasNext()) {
                        SelectionKey selKey = keyIterator.next();
                        if (selKey.isReadable()) {
                            pc = readPacket(pc, selKey);
                        }
                        // Removing the key keeps the next select from handling it again.
                        keyIterator.remove();
                    }
                }
            }
        } catch (IOException iox) {
            // Any IOException ends the receive loop; other exceptions go up to run().
            logger.info("IOX", iox);
        }
    }

    private PacketContainer readPacket(PacketContainer pc, SelectionKey selKey) throws IOException {
        ByteBuffer buffer = pc.getValue();
        DatagramChannel chan = (DatagramChannel) selKey.channel();
        int port = ((InetSocketAddress)chan.getLocalAddress()).getPort();
        // The channel is non-blocking, so receive returns null when no datagram is waiting.
        InetSocketAddress sa = (InetSocketAddress) chan.receive(buffer);
        Consumer<PacketContainer> cons = consumers.get(port);
        if (sa == null || cons == null) {
            pc.clear();
        } else {
            // If new frame then pretend the previous thingy is empty...
            if (buffer.position() == 8) {
                // The duplicate reads bytes 6 and 7 without moving the buffer's position; the
                // container is cleared when byte 7 is 'q' and byte 6 is 0 or 2.
                ByteBuffer dup = buffer.duplicate();
                dup.position(6);
                byte h2 = dup.get();
                byte h1 = dup.get();
                if (h1 == 'q' && (h2 == 2 || h2 == 0)) {
                    pc.clear();
                    return pc;
                }
            }
            // The consumer now owns the container, so a fresh one is taken for the next receive.
            cons.accept(pc);
            pc = bufferPool.take();
        }
        return pc;
    }

    public synchronized void start() {
        // The assertion blocks a second start only when assertions are enabled.
        assert t == null;
        t = new Thread(this, "UdpReceiver");
        t.start();
    }

    public synchronized void stop() {
        stop = true;
        // Unblock a pending select() so the receiver thread sees the stop flag
        selector.wakeup();
        try {
            t.join();
        } catch (InterruptedException ex) {
            logger.info("Interrupted", ex);
        }
        t = null;
        for (DatagramChannel chan : channel) {
            if (chan != null) {
                try {
                    chan.close();
                } catch (IOException ex) {
                    logger.error("Error closing channel", ex);
                }
            }
        }
        try {
            selector.close();
        } catch (IOException ex) {
            logger.error("Error closing selector", ex);
        }
    }

    @Override
    public void run() {
        // Any exception is logged here, so the thread ends without throwing.
        try {
            exec();
        } catch (Exception ex) {
            logger.error("UpdReceiver failed", ex);
        }
    }
}

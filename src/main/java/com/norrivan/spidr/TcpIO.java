/*
 * Sends command frames to a device over one blocking TCP connection and checks its replies. Each
 * request call writes big-endian 32-bit words into the shared request buffer, sends it, reads one
 * reply into the shared reply buffer, checks the 16-byte reply header and returns that buffer
 * positioned just past the header. Every call reuses both buffers, so the synchronized methods
 * serialize callers, and a returned buffer holds valid data only until the next request. The
 * requestGet and requestSet helpers fix the expected reply length and unpack the payload.
 */
package com.norrivan.spidr;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport layer 
 */

public class TcpIO {
    private static final Logger logger = LoggerFactory.getLogger(TcpIO.class);

    /**
     * At 2048 bytes this fits a 20-byte header plus at most 2028 data bytes or 253 longs; more
     * makes put throw BufferOverflowException.
     */
    private final ByteBuffer request;
    /**
     * One read of at most 1050 bytes lands here, and this same buffer is handed back to callers.
     */
    private final ByteBuffer reply;
    private final SocketChannel socketChannel;

    protected TcpIO(byte b1, byte b2, byte b3, byte b4, int p) throws IOException {
        this(InetAddress.getByAddress(new byte[]{b1, b2, b3, b4}), p);
    }

    private TcpIO(InetAddress ia, int p) throws IOException {
        this(new InetSocketAddress(ia, p));
    }

    /**
     * Connects with a 1000 ms timeout; a ConnectException is logged and rethrown, while other
     * failures, such as a connect timeout, propagate unlogged.
     */
    private TcpIO(InetSocketAddress isa) throws IOException {
        request = ByteBuffer.allocate(2048);
        reply = ByteBuffer.allocate(1050);
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(true);
        try {
            Socket socket = socketChannel.socket();
            socket.connect(isa, 1000);
            socket.setSendBufferSize(26880);
            socket.setReceiveBufferSize(26880);
            socket.setSoTimeout(400);
        } catch (ConnectException ce) {
            logger.error("Connection to " + isa + " failed");
            throw ce;
        }
    }

    protected SocketAddress getRemoteAddress() throws IOException {
        return socketChannel.getRemoteAddress();
    }

    protected synchronized boolean isConnected() {
        return socketChannel.isConnected();
    }

    protected synchronized String getIpAddressString() throws IOException {
        InetSocketAddress remoteAddress = (InetSocketAddress) socketChannel.getRemoteAddress();
        return remoteAddress.getAddress().getHostAddress();
    }

    protected synchronized SocketAddress getSocketAddress() {
        return socketChannel.socket().getRemoteSocketAddress();
    }

    /**
     * The header is command, byte length, zero and device number, followed by the varargs words.
     */
    protected synchronized ByteBuffer request(int cmd, int dev_nr, int exp_reply_len, int... args) throws IOException {
        assemble(request, cmd, 0, dev_nr, args);
        return request(cmd, dev_nr, exp_reply_len);
    }

    protected synchronized ByteBuffer request(int cmd, int dev_nr, int exp_reply_len, int arg, ByteBuffer data) throws IOException {
        assemble(request, cmd, 0, dev_nr, arg, data);
        return request(cmd, dev_nr, exp_reply_len);
    }

    protected synchronized ByteBuffer request(int cmd, int dev_nr, int exp_reply_len, int arg, long[] data) throws IOException {
        assemble(request, cmd, 0, dev_nr, arg, data);
        return request(cmd, dev_nr, exp_reply_len);
    }

    /**
     * The public overloads have already filled the request buffer; flip limits it to the bytes
     * written, which is the range that write sends.
     */
    private ByteBuffer request(int cmd, int dev_nr, int exp_reply_len) throws IOException {
        request.flip();
        socketChannel.write(request);

        // Commands with this flag set expect no reply
        if ((cmd & CMD.NOREPLY) != 0) {
            return null;
        }

        reply.clear();

        // A single read is taken as the whole reply; a reply split across TCP segments arrives
        // short and is only logged. The read goes through the socket's stream, where the 400 ms
        // timeout applies.
        int len = socketChannel.socket().getInputStream().read(reply.array(), 0, reply.capacity());
        assert len >= 0;
        if (exp_reply_len > 0 && len != exp_reply_len) {
            logger.error(String.format("On %8x received %d instead of %d", cmd, len, exp_reply_len));
        }
        reply.rewind();
        
        int cmd1 = reply.getInt();
        // A matching reply echoes the command with the REPLY bit set, e.g. 0x0123 comes back as
        // 0x10123.
        if (cmd1 != (cmd | CMD.REPLY)) {
            logger.error(String.format("On %8x reply %8x", cmd, cmd1));
        }
        // The second header word must equal the number of bytes actually read; when exp_reply_len
        // is 0 this is the only length check.
        int len1 = reply.getInt();
        if (len1 != len) {
            logger.error(String.format("On %8x received %d but claimed to be %d", cmd, len, len1));
        }
        // A nonzero status word throws SpidrException, while the other header mismatches are only
        // logged and the buffer is still returned.
        int err = reply.getInt();
        if (err != 0) {
            throw new SpidrException(cmd, err);
        }
        int dev_nr1 = reply.getInt();
        if (dev_nr1 != dev_nr) {
            logger.error(String.format("On %8x dev_nr from %8x to %8x", cmd, dev_nr, dev_nr1));
        }
        // Position is now 16, so callers read the payload straight away.
        return reply;
    }

    protected int requestGetInt(int cmd) throws IOException {
        return requestGetInt(cmd, 0, 0);
    }

    protected int requestGetInt(int cmd, int dev_nr) throws IOException {
        return requestGetInt(cmd, dev_nr, 0);
    }

    /**
     * Expects 20 bytes, the 16-byte header plus the one int returned; each retry assembles and
     * sends the whole request again.
     */
    protected synchronized int requestGetInt(int cmd, int dev_nr, int d) throws IOException {
        int tries = 3;
        SpidrException last = null;
        // Three attempts; only SpidrException is retried, IO errors propagate at once.
        while (tries-- > 0) {
            try {
                return request(cmd, dev_nr, 20, d).getInt();
            } catch (SpidrException sex) {
                last = sex;
            }
        }
        throw last;
    }

    protected void requestSetInt(int cmd, int dataword) throws IOException {
        requestSetInt(cmd, 0, dataword);
    }

    protected synchronized void requestSetInt(int cmd, int dev_nr, int dataword) throws IOException {
        int tries = 3;
        SpidrException last = null;
        while (tries-- > 0) {
            try {
                request(cmd, dev_nr, 20, dataword);
                return;
            } catch (SpidrException sex) {
                last = sex;
            }
        }
        throw last;
    }

    /**
     * Unlike requestSetInt this is not retried, and a nonzero status throws at once.
     */
    protected void requestSetInts(int cmd, int dev_nr, int... args) throws IOException {
        request(cmd, dev_nr, 20, args);
    }

    protected void requestSetIntAndBytes(int cmd, int dev_nr, int dataword, ByteBuffer data) throws IOException {
        request(cmd, dev_nr, 20, dataword, data);
    }

    protected void requestSetIntAndLongs(int cmd, int dev_nr, int dataword, long[] data) throws IOException {
        request(cmd, dev_nr, 20, dataword, data);
    }

    /**
     * Expects a bare 16-byte header; true is sent as 1 and false as 0.
     */
    protected void requestSetBoolean(int cmd, int dev_nr, boolean on) throws IOException {
        request(cmd, dev_nr, 16, (on ? 1 : 0));
    }

    protected synchronized byte[] requestGetBytes(int cmd, int dev_nr, int n, int... d) throws IOException {
        // The expected length is the 16-byte header plus n payload bytes; n above 1034 cannot fit
        // the reply buffer, and get then throws BufferUnderflowException.
        ByteBuffer reply = request(cmd, dev_nr, 16 + n, d);
        byte result[] = new byte[n];
        reply.get(result);
        return result;
    }

    protected synchronized int[] requestGetInts(int cmd, int dev_nr, int n, int... d) throws IOException {
        // (4 + n) * 4 counts four header words plus n payload ints, so n = 3 expects 28 bytes.
        ByteBuffer reply = request(cmd, dev_nr, (4 + n) * 4, d);
        int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            result[i] = reply.getInt();
        }
        return result;
    }

    protected synchronized long requestGetLong(int cmd, int dev_nr, int n, int... d) throws IOException {
        // The low word comes first; masking lo stops its sign bit from spreading, so lo =
        // 0xffffffff and hi = 1 give 0x1ffffffff.
        ByteBuffer reply = request(cmd, dev_nr, (4 + n) * 4, d);
        long lo = reply.getInt();
        long hi = reply.getInt();
        return (hi << 32) | (lo & 0xffffffffL);
    }

    /**
     * Writes only the command and a 16-bit zero, six bytes in all, with no length word.
     */
    protected static void assemble(ByteBuffer buf, int cmd) {
        buf.clear();
        buf.putInt(cmd);
        buf.putShort((short) 0);
    }

    protected static void assemble(ByteBuffer buf, int cmd, int dum1, int dum2, int... args) {
        buf.clear();
        buf.putInt(cmd);
        // The length counts every byte of the frame, four header words plus one per argument, so
        // two args give 24.
        buf.putInt((args.length + 4) * 4);
        buf.putInt(dum1);
        buf.putInt(dum2);
        for (int i : args) {
            buf.putInt(i);
        }
    }

    protected static void assemble(ByteBuffer buf, int cmd, int dum1, int dum2, int d, ByteBuffer data) {
        buf.clear();
        buf.putInt(cmd);
        // Five header words, 20 bytes, plus the bytes left in data; put consumes data and leaves
        // its position at its limit.
        buf.putInt(5 * 4 + data.remaining());
        buf.putInt(dum1);
        buf.putInt(dum2);
        buf.putInt(d);
        buf.put(data);
    }

    protected static void assemble(ByteBuffer buf, int cmd, int dum1, int dum2, int d, long[] data) {
        buf.clear();
        buf.putInt(cmd);
        // Each long takes eight bytes, so three longs give 20 + 24 = 44.
        buf.putInt(5 * 4 + data.length * 8);
        buf.putInt(dum1);
        buf.putInt(dum2);
        buf.putInt(d);
        for (long l : data) {
            buf.putLong(l);
        }
    }

    /**
     * Dumps the bytes written so far as hex words: flipping the duplicate sets its limit to b's
     * position and leaves b untouched, and a trailing partial word is skipped.
     */
    Appendable append(Appendable app, ByteBuffer b) throws IOException {
        ByteBuffer bb = b.duplicate();
        bb.flip();
        for (int i = 0; i < bb.limit() / 4; i++) {
            int v = bb.getInt();
            app.append(String.format("%08x ", v));
        }
        return app;
    }
}

package com.norrivan.spidr;

import com.norrivan.util.TestBuffers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emulates the controller side of the TCP command protocol on port 50000 and streams canned test
 * frames to the client address chosen at class load. Started with -Dtpx3 it answers as a Timepix3
 * board and sends data-driven pixel words instead.
 */
public class Emulator {

    private static final Logger logger = LoggerFactory.getLogger(Emulator.class);
    final ServerSocketChannel serverSocketChannel;
    private int decoders = 1;
    int genConfig = 0;
    int readoutSpeed = 640;
    int readout = 0;
    int[] deviceIds = new int[]{0x2a8, 0x2a9, 0x2aa, 0x2ab};
    int[] regs = new int[0x10c0];
    int[][] dacs = new int[4][64];
    // Pixel configuration of each device, one byte per pixel at x + 256 * y.
    byte[][] pixelConfigs = new byte[4][256 * 256];
    final boolean tpx3 = System.getProperty("tpx3") != null;
    // Test-pulse number of each device, set by command 0x332.
    int[] tpNumbers = new int[4];
    final DatagramChannel tpx3Out = DatagramChannel.open();
    static int baseAddress;
    static InetAddress client;

    /**
     * Built in the field initializer, after the static block has set client, so every buffer
     * targets that address on port 9000.
     */
    TestBuffers[] tb2 = new TestBuffers[]{new TestBuffers(client, 9000, 2511, 0, 12),
        new TestBuffers(client, 9000, 2000, 0, 12),
        new TestBuffers(client, 9000, 3904, 0, 24),
        new TestBuffers(client, 9000, 1, 4, 24),
        new TestBuffers(client, 9000, 42, 0, 6), new TestBuffers(client, 9000, 1, 0, 1)};
    /**
     * Starts at index 1 because decoders is 1; command 0x561 can only switch between indexes 0 and
     * 1.
     */
    TestBuffers tb = tb2[decoders];
    private int mode;
    private int length_us;
    private int freq_hz;
    private int triggers;
    private int delay_ns;
    private volatile boolean running = false;
    // The frame thread started last; an older one that still runs stops at its next frame.
    private volatile Thread sender;
    private int frameCnt = 0;
    private int crw = 0;
    private boolean shutterRegs = false;
    private long timer0 = System.nanoTime();
    private int counterDepth = 12;

    static {
        String net = System.getProperty("net", "0");
        switch (net) {
            case "1":
                baseAddress = 0xC0A80100;
                break;
            case "100":
            case "10":
                baseAddress = 0xC0A86400;
                break;
            default:
                baseAddress = 0x7f000000;
                break;
        }
        ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
        // The client is host 1 on the chosen base network, written big-endian so getByAddress sees
        // the bytes in network order.
        bb.putInt(baseAddress | 1);
        try {
            client = InetAddress.getByAddress(bb.array());
        } catch (UnknownHostException ex) {
            client = InetAddress.getLoopbackAddress();
        }
        System.out.println("Client at " + client);
    }

    Emulator() throws IOException {
        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.socket().bind(new InetSocketAddress(50000));
        // Host 1 is the destination and host 10 the source; these fill the per-device address
        // registers below.
        int dstAddress = baseAddress | 1;
        int srcAddress = baseAddress | 10;
        regs[0x2ec] = 0x17112314;
        regs[0x2cc] = 0x18052510;
        regs[0x2c0] = 0x01601730;
        // Registers for devices 0 to 3 sit 4 apart, matching the devnr << 2 indexing in process.
        regs[0x140] = regs[0x144] = regs[0x148] = regs[0x14c] = dstAddress;
        regs[0x100] = regs[0x104] = regs[0x108] = regs[0x10C] = srcAddress;
        // Upper half holds a per-device value; command 0x117 returns it with >>> 16, so device 2
        // reports 0x2.
        regs[0x180] = 0x20000000;
        regs[0x184] = 0x20010000;
        regs[0x188] = 0x20020000;
        regs[0x18C] = 0x20030000;
    }

    /**
     * Accepts clients forever, one thread per connection; all threads share this emulator's state,
     * and only starting and ending a frame thread take a lock.
     */
    private void run() throws IOException {
        while (true) {
            SocketChannel socketChannel = serverSocketChannel.accept();
            socketChannel.configureBlocking(true);
            Thread t = new Thread(() -> {
                // A single read is treated as one whole command, so a request split across reads
                // is misparsed.
                ByteBuffer inp = ByteBuffer.allocate(9000);
                ByteBuffer otp = ByteBuffer.allocate(512);
                while (true) {
                    inp.clear();
                    int nread;
                    try {
                        nread = socketChannel.read(inp);
                    } catch (IOException iox) {
                        System.out.println("Exception " + iox);
                        return;
                    }
                    // Fewer than 4 bytes, including -1 at end of stream, closes the connection
                    // thread.
                    if (nread < 4) {
                        System.out.println("Empty");
                        return;
                    }
                    try {
                        process(inp, otp);
                    } catch (IOException iox) {
                        return;
                    }
                    otp.flip();
                    try {
                        socketChannel.write(otp);
                    } catch (IOException iox) {
                        System.out.println("IOX:" + iox);
                        return;
                    }
                }
            });
            t.start();
        }
    }

    private void process(ByteBuffer inp, ByteBuffer otp) throws IOException {
        // Parsing starts at 0 regardless of how many bytes arrived; a short request reads leftover
        // or zero bytes from the earlier contents of the buffer.
        inp.position(0);
        int cmd = inp.getInt();
        System.out.println("Command " + String.format("%8x", cmd));
        int serial = inp.getInt();
        int dum1 = inp.getInt();
        int devnr = inp.getInt();
        int arg1 = inp.getInt();
        // Replies carry the command code with bit 0x10000 set.
        int cmd1 = cmd | 0x10000;

        // Reply to each command with canned values or the emulated registers
        switch (cmd) {
            case 0x110:
                TcpIO.assemble(otp, cmd1, dum1, devnr, deviceIds[devnr]);
                break;
            case 0x111:
                TcpIO.assemble(otp, cmd1, dum1, devnr, deviceIds);
                break;
            case 0x112:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[0x100 + (devnr << 2)]);
                break;
            case 0x114:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[0x140 + (devnr << 2)]);
                break;
            case 0x117:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[0x180 + (devnr << 2)] >>> 16);
                break;
            case 0x11a:
                // arg1 is the plain DAC code; the reply carries that code in its upper 16 bits and
                // the stored value in the lower half.
                TcpIO.assemble(otp, cmd1, dum1, devnr, dacs[devnr][arg1] | (arg1 << 16));
                break;
            case 0x11b:
                System.out.println("Set dac");
                dacs[devnr][arg1 >>> 16] = arg1 & 0xffff;
                // A Timepix3 board sends no Medipix3 info header.
                if (!tpx3) {
                    tb.sendInfo(devnr, null);
                }
                TcpIO.assemble(otp, cmd1, dum1, devnr, dacs[devnr][arg1 >>> 16] | (arg1 & 0xffff_0000));
                System.out.println("Report dac");
                break;
            case 0x122:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[0x1034]);
                break;
            case 0x123:
                regs[0x1034] = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[0x1034]);
                break;
            case 0x126:
            case 0x331:
            case 0x335:
            case 0x336:
            case 0x337:
            case 0x339:
            case 0x33c:
            case 0x55f:
            case 0x560:
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x22a:
                // Columns from arg1 on, 6 bits a pixel and eight pixels in 6 bytes, filled from the
                // end of the data as SpidrController.setPixelConfig packs them.
                int nCols = (serial - 20) / 192;
                for (int c = 0; c < nCols; c++) {
                    for (int g = 0; g < 32; g++) {
                        int p = 20 + nCols * 192 - ((nCols - 1 - c) * 32 + g) * 6;
                        long bits = 0;
                        for (int k = 0; k < 6; k++) {
                            bits |= (inp.get(p - 1 - k) & 0xffL) << (8 * k);
                        }
                        for (int i = 0; i < 8; i++) {
                            pixelConfigs[devnr][arg1 + c + 256 * (g * 8 + i)] = (byte) ((bits >> (6 * i)) & 0x3f);
                        }
                    }
                }
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x22d:
                // Column arg1 of the pixel configuration, one byte per row.
                ByteBuffer col = ByteBuffer.allocate(256);
                for (int y = 0; y < 256; y++) {
                    col.put(pixelConfigs[devnr][arg1 + 256 * y]);
                }
                col.flip();
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1, col);
                break;
            case 0x22e:
                Arrays.fill(pixelConfigs[devnr], (byte) 0);
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case 0x124:
            case 0x125:
            case 0x908:
            case 0x909:
            case 0x90a:
            case 0x90b:
            case 0x558:
            case 0x907:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case 0x332:
                tpNumbers[devnr] = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x330:
                crw = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x334:
                // Maps the depth code 0..3 to 1, 6, 12 or 24 bits; other codes leave counterDepth
                // unchanged.
                switch (arg1) {
                    case 0:
                        counterDepth = 1;
                        break;
                    case 1:
                        counterDepth = 6;
                        break;
                    case 2:
                        counterDepth = 12;
                        break;
                    case 3:
                        counterDepth = 24;
                        break;
                }
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x441:
                mode = arg1;
                // Trigger configuration carries three more ints after arg1.
                length_us = inp.getInt();
                freq_hz = inp.getInt();
                triggers = inp.getInt();
                delay_ns = 0;
                shutterRegs = false;
                System.out.println("trig conf " + mode + ", " + length_us + ", " + freq_hz + ", " + triggers);
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x442:
                // Starts a frame thread only if none is running, so a repeated start does not
                // spawn a second sender.
                synchronized (this) {
                    if (!running) {
                        running = true;
                        sendFrames();
                    }
                }
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case 0x443:
                running = false;
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case 0x445:
            case 0x446:
            case 0x447:
                readout = cmd - 0x445;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x549:
            case 0x54a:
            case 0x568:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 40000);
                break;
            case 0x54b:
            case 0x54c:
            case 0x54d:
            case 0x54f:
            case 0x56c:
            case 0x56d:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 1500, 4, 600);
                break;
            case 0x54e:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 10);
                break;
            case 0x550:
                timer0 = System.nanoTime();
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case 0x552:
                // Timer in 25 ns ticks since the last restart, low word first.
                long ticks = (System.nanoTime() - timer0) / 25;
                TcpIO.assemble(otp, cmd1, dum1, devnr, (int) ticks, (int) (ticks >>> 32));
                break;
            case 0x561:
                // Only bit 0 is used, keeping the index within the first two test buffers.
                decoders = arg1 & 0x1;
                System.out.println("Set decoders " + decoders);
                tb = tb2[decoders];
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x563:
                readoutSpeed = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, readoutSpeed);
                break;
            case 0x564:
                TcpIO.assemble(otp, cmd1, dum1, devnr, readoutSpeed);
                break;
            case 0x783:
                // Raw register read; arg1 is used directly as an index into regs.
                TcpIO.assemble(otp, cmd1, dum1, devnr, new int[]{arg1, regs[arg1]});
                break;
            case 0x784:
                regs[arg1] = inp.getInt();
                // Shutter count, interval or length set through registers replace command 0x441.
                shutterRegs |= arg1 == 0x294 || arg1 == 0x298 || arg1 == 0x29C;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x901:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0x17112314);
                break;
            case 0x902:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[0x2cc]);
                break;
            case 0x903:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 1);
                break;
            case 0x905:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[0x250 + (devnr << 2)]);
                break;
            case 0x906:
                regs[0x250 + (devnr << 2)] = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case 0x90d:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 4);
                break;
            case 0x90f:
                TcpIO.assemble(otp, cmd1, dum1, devnr, tpx3 ? 0x41000039 : 0x51000039);
                break;
            default:
                logger.warn("Not expected " + cmd);
                System.out.println("Not expected");
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
        }
    }

    /**
     * When the shutter was last set through registers, the count is regs[0x294] and the period
     * regs[0x298] ticks of 25 ns. Else a length of 0 means continuous mode with a period of
     * regs[0x1008] ticks, so 40000 ticks give 1 ms, and otherwise the period is 1e9 / freq_hz ns.
     */
    protected void sendFrames() {
        long interval_ns;
        if (shutterRegs) {
            triggers = regs[0x294];
            System.out.println("Send " + triggers + " after " + frameCnt);
            interval_ns = regs[0x298] * 25L;
        } else if (length_us == 0) {
            int ticks = regs[0x1008];
            System.out.println("Send continuous (" + ticks + ") after " + frameCnt);
            interval_ns = ticks * 25;
        } else {
            System.out.println("Send " + triggers + " after " + frameCnt);
            interval_ns = 1_000_000_000l / freq_hz;
        }
        final Thread th = new Thread(() -> {
            long nano0 = System.nanoTime();
            // Continues past the trigger count while crw is 1, and stops as soon as running is
            // cleared by command 0x443 or a newer frame thread has started.
            for (int rep = 0; running && sender == Thread.currentThread() && (rep < triggers || crw == 1); rep++) {
                try {
                    ++frameCnt;
                    if (tpx3) {
                        sendTpx3Frame();
                    } else switch (counterDepth) {
                        case 1:
                            sendBuffers(tb2[5], frameCnt);
                            break;
                        case 6:
                            sendBuffers(tb2[4], frameCnt);
                            break;
                        case 12:
                            sendBuffers(tb, frameCnt);
                            break;
                        // A 24-bit depth sends two buffers for each frame.
                        case 24:
                            sendBuffers(tb2[2], frameCnt);
                            sendBuffers(tb2[3], frameCnt);
                            break;
                    }
                    // Deadlines advance from the previous deadline, not from the current time, so
                    // sleep jitter does not accumulate over frames.
                    long nano1 = nano0 + interval_ns;
                    long toWait = nano1 - System.nanoTime();
                    if (toWait > 50) {
                        // Splits the wait into whole milliseconds and the remaining nanoseconds,
                        // as Thread.sleep expects.
                        Thread.sleep(toWait / 1000_000, (int) (toWait % 1_000_000));
                    }
                    nano0 = nano1;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            System.out.println("done ");
            synchronized (this) {
                if (sender == Thread.currentThread()) {
                    running = false;
                }
            }
        });
        sender = th;
        th.start();
    }

    private void sendBuffers(TestBuffers tb, int frameCnt) {
        tb.setFrameCnt(frameCnt);
        try {
            tb.send();
        } catch (IOException ex) {
            System.out.println("IOX:" + ex);
        }
    }

    /**
     * Sends each device's frame to port 8192 + device: a data-driven pixel word for every pixel
     * whose config has the test bit, counting that device's test-pulse number, then an
     * end-of-readout word. Register 900 counts the packets sent.
     */
    private void sendTpx3Frame() {
        long time = (System.nanoTime() - timer0) / 25 & 0xffff;
        ByteBuffer bb = ByteBuffer.allocate(SpidrDaq.MAX_PACKET_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN);
        try {
            for (int dev = 0; dev < 4; dev++) {
                InetSocketAddress isa = new InetSocketAddress(client, 8192 + dev);
                for (int p = 0; p < 256 * 256; p++) {
                    if ((pixelConfigs[dev][p] & TPX3.PIXCFG_TESTBIT) != 0) {
                        // The address as TPX3.decodeAddress reads it: double column, super pixel
                        // and pixel in the super pixel.
                        int x = p & 255;
                        int y = p >> 8;
                        long addr = (x >> 1) << 9 | (y >> 2) << 3 | (x & 1) << 2 | (y & 3);
                        putTpx3Word(bb, isa,
                                0xBL << 60 | addr << 44 | (tpNumbers[dev] & 0x3ffL) << 20 | time);
                    }
                }
                putTpx3Word(bb, isa, 0x71A0L << 48 | (long) dev << 16);
                sendTpx3Packet(bb, isa);
            }
        } catch (IOException ex) {
            System.out.println("IOX:" + ex);
        }
    }

    private void putTpx3Word(ByteBuffer bb, InetSocketAddress isa, long word) throws IOException {
        if (!bb.hasRemaining()) {
            sendTpx3Packet(bb, isa);
        }
        bb.putLong(word);
    }

    private void sendTpx3Packet(ByteBuffer bb, InetSocketAddress isa) throws IOException {
        regs[900]++;
        bb.flip();
        tpx3Out.send(bb, isa);
        bb.clear();
    }

    public static void main(String[] args) throws IOException {
        new Emulator().run();
    }

}

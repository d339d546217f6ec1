/*
 * Answers a board's command protocol on TCP port 50000: each connection gets its own thread, which
 * reads a request, lets process decode its header, update the emulated registers, DACs, pixel
 * configurations and trigger settings, and then writes back the reply that TcpIO builds. Command
 * AUTOTRIG_START leads to sendFrames, which starts one frame thread. That thread paces frames by
 * the trigger settings and sends either TestBuffers frames picked by counter depth or, with the
 * tpx3 property set, UDP packets of pixel words. Connection threads and the frame thread share
 * every field, and the frame thread checks only the volatile running and sender between frames.
 * The static block sets the client address before any instance exists, because the TestBuffers
 * field initializers need it.
 */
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
    /**
     * Index into tb2 for 12-bit frames; DECODERS_ENA keeps only bit 0 of its argument, so this
     * stays 0 or 1.
     */
    private int decoders = 1;
    int genConfig = 0;
    int readoutSpeed = 640;
    int readout = 0;
    /**
     * Returned one at a time by GET_DEVICEID and all together by GET_DEVICEIDS; the four entries
     * mean devnr must be 0 to 3 in every command that indexes a per-device array.
     */
    int[] deviceIds = new int[]{0x2a8, 0x2a9, 0x2aa, 0x2ab};
    /**
     * Emulated register file indexed by register number; per-device registers sit four indexes
     * apart, so device d uses base + (d << 2).
     */
    int[] regs = new int[0x10c0];
    /**
     * DAC values per device indexed by DAC code, so codes must be 0 to 63.
     */
    int[][] dacs = new int[4][64];
    // Pixel configuration of each device, one byte per pixel at x + 256 * y.
    byte[][] pixelConfigs = new byte[4][256 * 256];
    /**
     * Setting the tpx3 system property to any value switches replies and frames to Timepix3
     * behaviour.
     */
    final boolean tpx3 = System.getProperty("tpx3") != null;
    // Test-pulse number of each device, set by command SET_TPNUMBER.
    int[] tpNumbers = new int[4];
    final DatagramChannel tpx3Out = DatagramChannel.open();
    /**
     * Network base set by the static block; the client is host 1 in it and the emulated board is
     * host 10.
     */
    static int baseAddress;
    static InetAddress client;

    /**
     * Frame sources by counter depth, as sendFrames uses them: indexes 0 and 1 are the 12-bit
     * frames chosen by decoders, 2 and 3 are the two halves of a 24-bit frame, 4 is the 6-bit
     * frame and 5 is the 1-bit frame.
     */
    TestBuffers[] tb2 = new TestBuffers[]{new TestBuffers(client, 9000, 2511, 0, 12),
        new TestBuffers(client, 9000, 2000, 0, 12),
        new TestBuffers(client, 9000, 3904, 0, 24),
        new TestBuffers(client, 9000, 1, 4, 24),
        new TestBuffers(client, 9000, 42, 0, 6), new TestBuffers(client, 9000, 1, 0, 1)};
    /**
     * Starts at index 1 because decoders is 1; command DECODERS_ENA can only switch between
     * indexes 0 and 1.
     */
    TestBuffers tb = tb2[decoders];
    /**
     * Trigger settings stored by SET_TRIGCONFIG; in sendFrames a length_us of 0 selects continuous
     * mode, and otherwise freq_hz sets the period.
     */
    private int mode;
    private int length_us;
    private int freq_hz;
    private int triggers;
    private int delay_ns;
    /**
     * True while a frame run is active; AUTOTRIG_START sets it under the lock, and it is cleared
     * by AUTOTRIG_STOP or by the current frame thread when that thread ends.
     */
    private volatile boolean running = false;
    // The frame thread started last; an older one that still runs stops at its next frame.
    private volatile Thread sender;
    /**
     * Frame number given to every buffer; only frame threads change it, and it keeps counting
     * across runs.
     */
    private int frameCnt = 0;
    /**
     * Set by SET_CRW; a value of 1 makes the frame loop ignore the trigger count.
     */
    private int crw = 0;
    /**
     * Becomes true when a shutter register is written through SET_SPIDRREG and stays true until
     * the next SET_TRIGCONFIG.
     */
    private boolean shutterRegs = false;
    /**
     * Start of the 25 ns timer that GET_TIMER reports and Timepix3 time stamps use; RESTART_TIMERS
     * moves it to now.
     */
    private long timer0 = System.nanoTime();
    /**
     * Bits per counter, always one of 1, 6, 12 or 24; it picks the buffers each frame sends.
     */
    private int counterDepth = 12;

    static {
        // The net property picks one of three base addresses; any value other than 1, 10 or 100
        // gives the default.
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
        // Host 1 of the base, written in big-endian order, which is the byte order InetAddress
        // expects.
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
        int dstAddress = baseAddress | 1;
        int srcAddress = baseAddress | 10;
        // Fixed identification words that GET_SPIDRREG reads back; DATE_REV_ID_I is also the reply
        // to GET_FIRMWVERSION.
        regs[SPIDR.SW_DATE_REV_ID_I] = 0x17112314;
        regs[SPIDR.DATE_REV_ID_I] = 0x18052510;
        regs[SPIDR.DEVICES_AND_PORTS_I] = 0x01601730;
        regs[SPIDR.IP_DST_ADDR_I] = regs[SPIDR.IP_DST_ADDR_I + 4]
                = regs[SPIDR.IP_DST_ADDR_I + 8] = regs[SPIDR.IP_DST_ADDR_I + 12] = dstAddress;
        regs[SPIDR.IP_SRC_ADDR_I] = regs[SPIDR.IP_SRC_ADDR_I + 4]
                = regs[SPIDR.IP_SRC_ADDR_I + 8] = regs[SPIDR.IP_SRC_ADDR_I + 12] = srcAddress;
        // Upper half holds a per-device value; command GET_SERVERPORT returns it with >>> 16, so
        // device 2 reports 0x2.
        regs[SPIDR.UDP_PORTS_I] = 0x20000000;
        regs[SPIDR.UDP_PORTS_I + 4] = 0x20010000;
        regs[SPIDR.UDP_PORTS_I + 8] = 0x20020000;
        regs[SPIDR.UDP_PORTS_I + 12] = 0x20030000;
    }

    /**
     * Accepts clients forever, one thread per connection; all threads share this emulator's state,
     * and only starting and ending a frame thread take a lock.
     */
    private void run() throws IOException {
        while (true) {
            // Blocks until a client connects; the loop never exits, so main never returns
            // normally.
            SocketChannel socketChannel = serverSocketChannel.accept();
            socketChannel.configureBlocking(true);
            Thread t = new Thread(() -> {
                // Per-connection buffers: a request must fit in 9000 bytes and a reply in 512.
                ByteBuffer inp = ByteBuffer.allocate(9000);
                ByteBuffer otp = ByteBuffer.allocate(512);
                while (true) {
                    // Each read is treated as one whole request and decoded from position 0.
                    inp.clear();
                    int nread;
                    try {
                        nread = socketChannel.read(inp);
                    } catch (IOException iox) {
                        System.out.println("Exception " + iox);
                        return;
                    }
                    // End of stream returns -1, and a short read has fewer than the four command
                    // bytes; either case ends this connection's thread.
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

    /**
     * Decodes one request and puts one reply into otp; every case, including unknown commands,
     * assembles exactly one reply, after any state change.
     */
    private void process(ByteBuffer inp, ByteBuffer otp) throws IOException {
        inp.position(0);
        // The header words come in order: command, serial, a word echoed back in the reply, device
        // number and first argument; any further arguments start at byte 20.
        int cmd = inp.getInt();
        System.out.println("Command " + String.format("%8x", cmd));
        int serial = inp.getInt();
        int dum1 = inp.getInt();
        int devnr = inp.getInt();
        int arg1 = inp.getInt();
        // Replies carry the command code with the REPLY bit set.
        int cmd1 = cmd | CMD.REPLY;

        // Reply to each command with canned values or the emulated registers
        switch (cmd) {
            case CMD.GET_DEVICEID:
                TcpIO.assemble(otp, cmd1, dum1, devnr, deviceIds[devnr]);
                break;
            case CMD.GET_DEVICEIDS:
                TcpIO.assemble(otp, cmd1, dum1, devnr, deviceIds);
                break;
            case CMD.GET_IPADDR_SRC:
                // Device 1, for example, reads register IP_SRC_ADDR_I + 4.
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[SPIDR.IP_SRC_ADDR_I + (devnr << 2)]);
                break;
            case CMD.GET_IPADDR_DEST:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[SPIDR.IP_DST_ADDR_I + (devnr << 2)]);
                break;
            case CMD.GET_SERVERPORT:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[SPIDR.UDP_PORTS_I + (devnr << 2)] >>> 16);
                break;
            case CMD.GET_DAC:
                // arg1 is the plain DAC code; the reply carries that code in its upper 16 bits and
                // the stored value in the lower half.
                TcpIO.assemble(otp, cmd1, dum1, devnr, dacs[devnr][arg1] | (arg1 << 16));
                break;
            case CMD.SET_DAC:
                System.out.println("Set dac");
                // arg1 holds the DAC code in its upper 16 bits and the value in its lower 16;
                // 0x0005_0064 stores 0x64 under code 5, and the reply is 0x0005_0064 again.
                dacs[devnr][arg1 >>> 16] = arg1 & 0xffff;
                // A Timepix3 board sends no Medipix3 info header.
                if (!tpx3) {
                    tb.sendInfo(devnr, null);
                }
                TcpIO.assemble(otp, cmd1, dum1, devnr, dacs[devnr][arg1 >>> 16] | (arg1 & 0xffff_0000));
                System.out.println("Report dac");
                break;
            case CMD.GET_ACQENABLE:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[SPIDR.ACQ_ENABLE_I]);
                break;
            case CMD.SET_ACQENABLE:
                regs[SPIDR.ACQ_ENABLE_I] = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[SPIDR.ACQ_ENABLE_I]);
                break;
            case CMD.SET_READY:
            case CMD.SET_POLARITY:
            case CMD.SET_GENCONFIG:
            case CMD.SET_COLOURMODE:
            case CMD.SET_CSMSPM:
            case CMD.SET_PS:
            case CMD.SET_GAINMODE:
            case CMD.BIAS_SUPPLY_ENA:
            case CMD.SET_BIAS_ADJUST:
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case CMD.SET_PIXCONF:
                // Columns from arg1 on, 6 bits a pixel and eight pixels in 6 bytes, filled from the
                // end of the data as SpidrController.setPixelConfig packs them.
                int nCols = (serial - 20) / 192;
                for (int c = 0; c < nCols; c++) {
                    for (int g = 0; g < 32; g++) {
                        // Column blocks come in order, but inside a block group g ends 6 * g bytes
                        // before the block's end; with one column, group 0 is bytes 206 to 211 and
                        // group 31 is bytes 20 to 25.
                        int p = 20 + nCols * 192 - ((nCols - 1 - c) * 32 + g) * 6;
                        long bits = 0;
                        for (int k = 0; k < 6; k++) {
                            // The last byte of a group is the least significant, so pixel 0 of the
                            // group takes the low 6 bits of byte p - 1.
                            bits |= (inp.get(p - 1 - k) & 0xffL) << (8 * k);
                        }
                        for (int i = 0; i < 8; i++) {
                            // Pixel i of group g goes to row g * 8 + i of column arg1 + c.
                            pixelConfigs[devnr][arg1 + c + 256 * (g * 8 + i)] = (byte) ((bits >> (6 * i)) & 0x3f);
                        }
                    }
                }
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case CMD.GET_PIXCONF:
                // Column arg1 of the pixel configuration, one byte per row.
                ByteBuffer col = ByteBuffer.allocate(256);
                for (int y = 0; y < 256; y++) {
                    col.put(pixelConfigs[devnr][arg1 + 256 * y]);
                }
                col.flip();
                // The column is sent as a 256-byte payload after the echoed arg1.
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1, col);
                break;
            case CMD.RESET_PIXELS:
                // Clearing the configuration also clears the test bits that select pixels for
                // Timepix3 frames.
                Arrays.fill(pixelConfigs[devnr], (byte) 0);
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case CMD.RESET_DEVICE:
            case CMD.RESET_DEVICES:
            case CMD.SET_BUSY:
            case CMD.CLEAR_BUSY:
            case CMD.SET_LOGLEVEL:
            case CMD.DISPLAY_INFO:
            case CMD.RESET_COUNTERS:
            case CMD.RESET_MODULE:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case CMD.SET_TPNUMBER:
                tpNumbers[devnr] = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case CMD.SET_CRW:
                crw = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case CMD.SET_COUNTERDEPTH:
                // Codes 0 to 3 map to 1, 6, 12 and 24 bits; any other code leaves the depth as it
                // was, but the reply still echoes it.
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
            case CMD.SET_TRIGCONFIG:
                mode = arg1;
                // arg1 holds the mode, and the three trigger words follow it.
                length_us = inp.getInt();
                freq_hz = inp.getInt();
                triggers = inp.getInt();
                delay_ns = 0;
                // A new trigger config overrides any shutter registers written before it.
                shutterRegs = false;
                System.out.println("trig conf " + mode + ", " + length_us + ", " + freq_hz + ", " + triggers);
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case CMD.AUTOTRIG_START:
                // The lock makes the check and the set one step, so two connections cannot both
                // start a run; a start during a run only sends the reply.
                synchronized (this) {
                    if (!running) {
                        running = true;
                        sendFrames();
                    }
                }
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case CMD.AUTOTRIG_STOP:
                // Not locked: the frame thread reads the volatile flag at its next loop check and
                // stops after the current frame.
                running = false;
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case CMD.SEQ_READOUT:
            case CMD.DDRIVEN_READOUT:
            case CMD.PAUSE_READOUT:
                readout = cmd - CMD.SEQ_READOUT;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case CMD.GET_REMOTETEMP:
            case CMD.GET_LOCALTEMP:
            case CMD.GET_FPGATEMP:
                // Fixed readings: each temperature command gets 40000, and each supply command
                // gets the same three values.
                TcpIO.assemble(otp, cmd1, dum1, devnr, 40000);
                break;
            case CMD.GET_AVDD:
            case CMD.GET_DVDD:
            case CMD.GET_AVDD_NOW:
            case CMD.GET_DVDD_NOW:
            case CMD.GET_VDD:
            case CMD.GET_VDD_NOW:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 1500, 4, 600);
                break;
            case CMD.GET_SPIDR_ADC:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 10);
                break;
            case CMD.RESTART_TIMERS:
                timer0 = System.nanoTime();
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0);
                break;
            case CMD.GET_TIMER:
                // Timer in 25 ns ticks since the last restart, low word first.
                long ticks = (System.nanoTime() - timer0) / 25;
                // After 1 ms, 1,000,000 ns / 25 gives 40000 ticks, sent as 40000 and then 0.
                TcpIO.assemble(otp, cmd1, dum1, devnr, (int) ticks, (int) (ticks >>> 32));
                break;
            case CMD.DECODERS_ENA:
                // Only bit 0 counts, so an argument of 2 selects tb2[0]; the next 12-bit frame
                // uses the new buffer.
                decoders = arg1 & 0x1;
                System.out.println("Set decoders " + decoders);
                tb = tb2[decoders];
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case CMD.SET_READOUTSPEED:
                readoutSpeed = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, readoutSpeed);
                break;
            case CMD.GET_READOUTSPEED:
                TcpIO.assemble(otp, cmd1, dum1, devnr, readoutSpeed);
                break;
            case CMD.GET_SPIDRREG:
                // The reply holds the register index followed by its value; arg1 must be below
                // 0x10c0.
                TcpIO.assemble(otp, cmd1, dum1, devnr, new int[]{arg1, regs[arg1]});
                break;
            case CMD.SET_SPIDRREG:
                // arg1 is the register index, and the value is the word after it.
                regs[arg1] = inp.getInt();
                // Shutter count, interval or length set through registers replace command
                // SET_TRIGCONFIG.
                shutterRegs |= arg1 == SPIDR.SHUTTERTRIG_CNT_I || arg1 == SPIDR.SHUTTERTRIG_INTRV_I
                        || arg1 == SPIDR.SHUTTERTRIG_LENGTH_I;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case CMD.GET_SOFTWVERSION:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 0x17112314);
                break;
            case CMD.GET_FIRMWVERSION:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[SPIDR.DATE_REV_ID_I]);
                break;
            case CMD.GET_DEVICETYPE:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 1);
                break;
            case CMD.GET_HEADERFILTER:
                TcpIO.assemble(otp, cmd1, dum1, devnr, regs[SPIDR.TPX_FE_FILTER_I + (devnr << 2)]);
                break;
            case CMD.SET_HEADERFILTER:
                regs[SPIDR.TPX_FE_FILTER_I + (devnr << 2)] = arg1;
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
                break;
            case CMD.GET_DEVICECOUNT:
                TcpIO.assemble(otp, cmd1, dum1, devnr, 4);
                break;
            case CMD.GET_CHIPBOARDID:
                TcpIO.assemble(otp, cmd1, dum1, devnr, tpx3 ? 0x41000039 : 0x51000039);
                break;
            default:
                // Unknown commands are logged and still answered with arg1 echoed back.
                logger.warn("Not expected " + cmd);
                System.out.println("Not expected");
                TcpIO.assemble(otp, cmd1, dum1, devnr, arg1);
        }
    }

    /**
     * When the shutter was last set through registers, the count is in SHUTTERTRIG_CNT_I and the
     * period SHUTTERTRIG_INTRV_I ticks of 25 ns. Else a length of 0 means continuous mode with a
     * period of SHUTTER1_PERIOD_I ticks, so 40000 ticks give 1 ms, and otherwise the period is
     * 1e9 / freq_hz ns.
     */
    protected void sendFrames() {
        long interval_ns;
        // The period is worked out once per run; later register or trigger changes take effect at
        // the next AUTOTRIG_START.
        if (shutterRegs) {
            triggers = regs[SPIDR.SHUTTERTRIG_CNT_I];
            System.out.println("Send " + triggers + " after " + frameCnt);
            // Example: an interval register of 400000 gives 400000 * 25 = 10,000,000 ns, which is
            // 10 ms.
            interval_ns = regs[SPIDR.SHUTTERTRIG_INTRV_I] * 25L;
        } else if (length_us == 0) {
            int ticks = regs[SPIDR.SHUTTER1_PERIOD_I];
            System.out.println("Send continuous (" + ticks + ") after " + frameCnt);
            interval_ns = ticks * 25;
        } else {
            System.out.println("Send " + triggers + " after " + frameCnt);
            // Example: a freq_hz of 100 gives a period of 10,000,000 ns.
            interval_ns = 1_000_000_000l / freq_hz;
        }
        final Thread th = new Thread(() -> {
            long nano0 = System.nanoTime();
            // Continues past the trigger count while crw is 1, and stops as soon as running is
            // cleared by command AUTOTRIG_STOP or a newer frame thread has started.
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
                            // Depth 12 uses the buffer that DECODERS_ENA selected, read again for
                            // each frame.
                            sendBuffers(tb, frameCnt);
                            break;
                        case 24:
                            sendBuffers(tb2[2], frameCnt);
                            // A 24-bit frame goes out as two buffers.
                            sendBuffers(tb2[3], frameCnt);
                            break;
                    }
                    // Each deadline is the previous one plus a fixed step, so time spent sending
                    // adds no drift, and a frame that runs late is followed at once by the next.
                    long nano1 = nano0 + interval_ns;
                    long toWait = nano1 - System.nanoTime();
                    if (toWait > 50) {
                        // The wait is split into milliseconds and leftover nanoseconds; 2,500,000
                        // ns sleeps 2 ms plus 500000 ns.
                        Thread.sleep(toWait / 1000_000, (int) (toWait % 1_000_000));
                    }
                    nano0 = nano1;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            System.out.println("done ");
            // Takes the same lock as AUTOTRIG_START, and only the current thread clears running,
            // so an older thread ending never stops a newer run.
            synchronized (this) {
                if (sender == Thread.currentThread()) {
                    running = false;
                }
            }
        });
        // sender must be set before start; otherwise the new thread would fail its first loop
        // check and end at once.
        sender = th;
        th.start();
    }

    private void sendBuffers(TestBuffers tb, int frameCnt) {
        // The frame number is set right before each send, so one buffer object serves every frame.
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
        // Low 16 bits of the 25 ns timer, shared by every pixel word in this frame.
        long time = (System.nanoTime() - timer0) / 25 & 0xffff;
        // Little-endian, so each 64-bit word goes out lowest byte first; the same buffer is reused
        // for all four devices.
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
                        // Example: x = 3 and y = 5 give 1 << 9 | 1 << 3 | 1 << 2 | 1 = 525.
                        long addr = (x >> 1) << 9 | (y >> 2) << 3 | (x & 1) << 2 | (y & 3);
                        // The address goes at bit 44, the low 10 bits of the test-pulse number at
                        // bit 20, and the time in the low 16 bits.
                        putTpx3Word(bb, isa,
                                0xBL << 60 | addr << 44 | (tpNumbers[dev] & 0x3ffL) << 20 | time);
                    }
                }
                // Every device gets this end word and at least one packet, even when it has no
                // test pixels.
                putTpx3Word(bb, isa, 0x71A0L << 48 | (long) dev << 16);
                sendTpx3Packet(bb, isa);
            }
        } catch (IOException ex) {
            System.out.println("IOX:" + ex);
        }
    }

    private void putTpx3Word(ByteBuffer bb, InetSocketAddress isa, long word) throws IOException {
        // A full buffer is sent before the word is added, so a word is never split across packets.
        if (!bb.hasRemaining()) {
            sendTpx3Packet(bb, isa);
        }
        bb.putLong(word);
    }

    private void sendTpx3Packet(ByteBuffer bb, InetSocketAddress isa) throws IOException {
        regs[900]++;
        // The buffer arrives in write mode; it is flipped for sending and left cleared for the
        // next words.
        bb.flip();
        tpx3Out.send(bb, isa);
        bb.clear();
    }

    public static void main(String[] args) throws IOException {
        new Emulator().run();
    }

}

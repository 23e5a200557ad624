/*
 * Drives one USB MIDI interface through libusb. open finds the device by vendor and product id,
 * claims interface 2, starts a background reader and sends INIT; the send methods then wrap MIDI
 * in port-addressed frames and push them out on the bulk OUT endpoint. The reader polls the bulk
 * IN endpoint with short timeouts and hands each received chunk to rxConsumer, coordinating with
 * pauseReader through the volatile running flag. Status and errors go to a rotating log file and
 * the optional diagnostics callback. close stops the reader first, then releases whatever open
 * managed to acquire.
 */
package de.pelvavan.usb;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.usb4java.BufferUtils;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;

public final class UnitorUsbSession implements AutoCloseable {
    private static final short VID = (short) 0x086A;
    private static final short PID = (short) 0x0001;
    private static final int INTERFACE = 2;
    private static final byte EP_OUT = 0x02;
    private static final byte EP_IN = (byte) 0x81;

    private static final byte[] PATCH_MODE = bytes(
            0xF0, 0x00, 0x20, 0x31, 0x64, 0x10, 0x00, 0x7F, 0x40, 0xF7
    );

    private static final byte[] INIT = bytes(
            0xF0, 0x00, 0x20, 0x31, 0x64, 0x0B, 0x00, 0x00, 0xF7
    );

    /** Size of the buffer used for each bulk IN transfer. */
    public static final int RX_BUFFER_SIZE = 32;
    /**
     * A short read timeout keeps each reader pass brief, so a cleared running flag is seen within
     * milliseconds.
     */
    private static final int RX_TIMEOUT_MS = 5;
    private static final int MAX_RX_ERRORS = 10;
    private static final Logger RX_LOG = Logger.getLogger(UnitorUsbSession.class.getName());

    static {
        // Logs go to up to three rotating 1 MiB files in the user's home, appended across runs; if
        // the file cannot be created, the logger keeps its default handlers.
        try {
            FileHandler file = new FileHandler(
                    Path.of(System.getProperty("user.home"), "PelvaVan-usb-rx-%g.log").toString(),
                    1024 * 1024,
                    3,
                    true
            );
            file.setFormatter(new SimpleFormatter());
            RX_LOG.addHandler(file);
        } catch (Exception ex) {
            RX_LOG.log(Level.WARNING, "Cannot create USB RX log; using console logging", ex);
        }
    }

    private final Context context = new Context();
    private final Consumer<byte[]> rxConsumer;
    private final Consumer<String> diagnostics;
    /**
     * Null whenever no device is open; write checks it before every transfer.
     */
    private DeviceHandle handle;
    /**
     * These flags record what open acquired, so close undoes only those steps even after a partial
     * open.
     */
    private boolean claimed;
    private boolean libUsbInitialized;
    /**
     * Volatile because the reader thread polls it while pauseReader clears it from another thread.
     */
    private volatile boolean running;
    private Thread readerThread;

    public UnitorUsbSession(Consumer<byte[]> rxConsumer) {
        this(rxConsumer, null);
    }

    public UnitorUsbSession(Consumer<byte[]> rxConsumer, Consumer<String> diagnostics) {
        this.rxConsumer = rxConsumer;
        this.diagnostics = diagnostics;
    }

    public void open() throws Exception {
        // Each check throws on a libusb error code, leaving resources from earlier steps for close
        // to release.
        check(LibUsb.init(context), "libusb konnte nicht initialisiert werden");
        libUsbInitialized = true;

        Device device = findDevice(context, VID, PID);
        if (device == null) {
            throw new Exception("Unitor8 MkII (086A:0001) nicht gefunden. WinUSB/Zadig prüfen.");
        }

        DeviceHandle opened = new DeviceHandle();
        int rc = LibUsb.open(device, opened);
        // The handle keeps its own reference, so the one taken in findDevice is dropped whether or
        // not open succeeded.
        LibUsb.unrefDevice(device);
        check(rc, "Unitor8 MkII konnte nicht geöffnet werden");
        handle = opened;

        rc = LibUsb.setConfiguration(handle, 1);
        // Busy or unsupported set-configuration is tolerated; any other non-success code aborts
        // the open.
        if (rc != LibUsb.SUCCESS && rc != LibUsb.ERROR_BUSY && rc != LibUsb.ERROR_NOT_SUPPORTED) {
            check(rc, "USB-Konfiguration konnte nicht gesetzt werden");
        }

        check(LibUsb.claimInterface(handle, INTERFACE), "USB-Interface 2 konnte nicht übernommen werden");
        claimed = true;

        check(LibUsb.setInterfaceAltSetting(handle, INTERFACE, 0), "Alternate Setting 0 konnte nicht gesetzt werden");

        // The reader starts before the first write, so any bytes arriving after the INIT messages
        // are already being read.
        resumeReader();

        // INIT goes out twice, 50 ms apart, and open returns only after a further 200 ms pause.
        write(INIT);
        Thread.sleep(50);
        write(INIT);
        Thread.sleep(200);
    }

    public synchronized void sendMidiToGlobalPort(int globalPort1Based, byte[] midi) throws Exception {
        if (globalPort1Based < 1 || globalPort1Based > 64) {
            throw new IllegalArgumentException("Port muss 1..64 sein");
        }
        // The frame is F5, port, the MIDI bytes, then FF. For example, port 3 with 90 3C 64
        // becomes F5 03 90 3C 64 FF, three bytes longer than the message.
        byte[] frame = new byte[midi.length + 3];
        frame[0] = (byte) 0xF5;
        frame[1] = (byte) (globalPort1Based & 0x7F);
        System.arraycopy(midi, 0, frame, 2, midi.length);
        frame[frame.length - 1] = (byte) 0xFF;
        write(frame);
    }

    /** Sends a MIDI message framed with the broadcast port byte 00. */
    public synchronized void sendMidiToBroadcastPort(byte[] midi) throws Exception {
        byte[] frame = new byte[midi.length + 3];
        frame[0] = (byte) 0xF5;
        frame[1] = 0x00;
        System.arraycopy(midi, 0, frame, 2, midi.length);
        frame[frame.length - 1] = (byte) 0xFF;
        write(frame);
    }

    public synchronized void finishToPatchMode() throws Exception {
        write(PATCH_MODE);
    }

    public synchronized void sendRaw(byte[] data) throws Exception {
        write(data);
    }

    /**
     * Every sender funnels through here under the session lock, so frames from the router and UI
     * threads never interleave on the OUT endpoint.
     */
    private synchronized void write(byte[] data) throws Exception {
        if (handle == null) {
            throw new Exception("USB-Session ist geschlossen");
        }
        ByteBuffer buffer = BufferUtils.allocateByteBuffer(data.length);
        buffer.put(data);
        long timeoutMs = writeTimeoutMillis(data.length);
        IntBuffer transferred = BufferUtils.allocateIntBuffer();
        // The transfer blocks up to the size-based timeout; a short count counts as failure just
        // like an error code.
        int rc = LibUsb.bulkTransfer(handle, EP_OUT, buffer, transferred, timeoutMs);
        int n = transferred.get(0);
        if (rc != LibUsb.SUCCESS || n != data.length) {
            String message = "USB-Schreibtransfer "
                    + (rc != LibUsb.SUCCESS ? "fehlgeschlagen: " + LibUsb.strError(rc) + " (" + rc + ")"
                    : "unvollständig")
                    + " · " + n + "/" + data.length + " USB bytes · timeout=" + timeoutMs
                    + " ms · not automatically resent; request a fresh dump";
            // The failure is reported to the log and diagnostics before being thrown, and the
            // frame is not retried.
            report(message, null);
            throw new Exception(message);
        }
    }

    // 3 s base plus twice the MIDI wire time at 3125 bytes/s, rounded up.
    private static long writeTimeoutMillis(int byteCount) {
        // Example: 10 bytes gives (20000 + 3124) / 3125 = 7, so 3007 ms; adding 3124 makes the
        // integer division round up.
        return 3_000L + (byteCount * 2000L + 3124L) / 3125L;
    }

    private void resumeReader() {
        // A second call does not start another reader while one is running, and nothing starts
        // once the handle is closed.
        if (handle == null || running) {
            return;
        }
        running = true;
        readerThread = new Thread(this::readerLoop, "Unitor-USB-Reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void pauseReader() {
        running = false;
        if (readerThread != null) {
            try {
                // Waits at most one second; with the 5 ms read timeout the loop normally sees the
                // cleared flag well before that.
                readerThread.join(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            readerThread = null;
        }
    }

    private void readerLoop() {
        long totalBytes = 0;
        int errors = 0;
        try {
            ByteBuffer raw = BufferUtils.allocateByteBuffer(RX_BUFFER_SIZE);
            IntBuffer transferred = BufferUtils.allocateIntBuffer();
            report("USB RX started: buffer=" + RX_BUFFER_SIZE + " bytes, timeout=" + RX_TIMEOUT_MS
                    + " ms", null);
            while (running && handle != null) {
                // The buffer and count are reused each pass, so both are reset first to avoid
                // reading a stale count.
                raw.clear();
                transferred.put(0, 0);
                int rc = LibUsb.bulkTransfer(handle, EP_IN, raw, transferred, RX_TIMEOUT_MS);
                if (!running) {
                    break;
                }
                // A timeout is not an error: it falls through, and any bytes it did transfer are
                // still delivered below.
                if (rc != LibUsb.SUCCESS && rc != LibUsb.ERROR_TIMEOUT) {
                    errors++;
                    report("USB RX error: " + LibUsb.strError(rc) + " (" + rc + ") after "
                            + totalBytes + " USB bytes; attempt " + errors + "/" + MAX_RX_ERRORS
                            + "; dump may be incomplete, re-request it", null);
                    // Disconnect, access, unsupported and invalid-parameter errors end the reader
                    // at once; other errors are retried until ten in a row.
                    if (rc == LibUsb.ERROR_NO_DEVICE || rc == LibUsb.ERROR_ACCESS
                            || rc == LibUsb.ERROR_NOT_SUPPORTED || rc == LibUsb.ERROR_INVALID_PARAM
                            || errors >= MAX_RX_ERRORS) {
                        report("USB RX stopped: reconnect the device before requesting another dump", null);
                        break;
                    }
                    if (rc == LibUsb.ERROR_PIPE) {
                        // A stalled IN endpoint is cleared before retrying; only a clear that
                        // reports the device gone ends the reader.
                        int clearRc = LibUsb.clearHalt(handle, EP_IN);
                        if (clearRc != LibUsb.SUCCESS) {
                            report("USB RX clear halt failed: " + LibUsb.strError(clearRc)
                                    + " (" + clearRc + ")", null);
                            if (clearRc == LibUsb.ERROR_NO_DEVICE) {
                                report("USB RX stopped: device disconnected; reconnect it", null);
                                break;
                            }
                        }
                    }
                    Thread.sleep(25L);
                    continue;
                }
                int n = transferred.get(0);
                // The count must fit the 32-byte buffer; anything else ends the reader through the
                // RuntimeException handler.
                if (n < 0 || n > raw.capacity()) {
                    throw new IllegalStateException("Invalid USB RX byte count: " + n);
                }
                // Any success or timeout resets the error count, so MAX_RX_ERRORS limits
                // consecutive failures only.
                errors = 0;
                if (n > 0) {
                    // A fresh copy is passed on because the direct buffer is overwritten on the
                    // next pass.
                    byte[] data = new byte[n];
                    for (int i = 0; i < n; i++) {
                        data[i] = raw.get(i);
                    }
                    totalBytes += n;
                    if (rxConsumer != null) {
                        try {
                            // The consumer runs on the reader thread; its exceptions are reported
                            // but do not stop reading.
                            rxConsumer.accept(data);
                        } catch (RuntimeException ex) {
                            report("USB RX callback failed after " + totalBytes
                                    + " USB bytes; re-request the dump", ex);
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            if (running) {
                report("USB RX stopped: reader interrupted", ex);
            }
        } catch (RuntimeException ex) {
            report("USB RX stopped after " + totalBytes
                    + " USB bytes: unexpected reader exception; reconnect", ex);
        } finally {
            // Clearing the flag here lets a later resumeReader start a new reader after this one
            // ends for any reason.
            running = false;
            RX_LOG.info("USB RX reader ended after " + totalBytes + " USB bytes");
        }
    }

    private void report(String message, Throwable cause) {
        RX_LOG.log(cause == null ? Level.INFO : Level.WARNING, message, cause);
        if (diagnostics != null) {
            try {
                diagnostics.accept(message);
            } catch (RuntimeException ex) {
                // A failing diagnostics callback is logged and contained, so it cannot stop the
                // reader or a write.
                RX_LOG.log(Level.WARNING, "USB diagnostic callback failed", ex);
            }
        }
    }

    @Override
    public void close() {
        // The reader is told to stop and given up to one second before the interface is released
        // and the handle closed.
        pauseReader();
        if (handle != null) {
            if (claimed) {
                LibUsb.releaseInterface(handle, INTERFACE);
                claimed = false;
            }
            LibUsb.close(handle);
            // Nulling the handle and clearing the flags makes a repeated close do nothing more and
            // makes later writes fail.
            handle = null;
        }
        if (libUsbInitialized) {
            LibUsb.exit(context);
            libUsbInitialized = false;
        }
    }

    /**
     * Returns the first device whose descriptor matches both ids, or null when none matches or the
     * list cannot be read.
     */
    private static Device findDevice(Context context, short vid, short pid) {
        DeviceList list = new DeviceList();
        int rc = LibUsb.getDeviceList(context, list);
        if (rc < 0) {
            return null;
        }
        try {
            for (Device candidate : list) {
                DeviceDescriptor desc = new DeviceDescriptor();
                if (LibUsb.getDeviceDescriptor(candidate, desc) == LibUsb.SUCCESS) {
                    if (desc.idVendor() == vid && desc.idProduct() == pid) {
                        // The extra reference keeps the device alive after the list is freed with
                        // unref below; the caller must unref it.
                        LibUsb.refDevice(candidate);
                        return candidate;
                    }
                }
            }
            return null;
        } finally {
            LibUsb.freeDeviceList(list, true);
        }
    }

    private static void check(int rc, String message) throws Exception {
        if (rc != LibUsb.SUCCESS) {
            throw new Exception(message + ": " + LibUsb.strError(rc) + " (" + rc + ")");
        }
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 0xF0 becomes byte -16.
            out[i] = (byte) values[i];
        }
        return out;
    }
}

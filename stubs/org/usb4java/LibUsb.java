// Stand-in for the Unitor8 MkII behind the usb4java API, for runs and tests without the interface.
// One device 086A:0001. Every bulk OUT transfer is appended as a line of hex bytes to the file
// named by the system property unitor.standin.tx. Bulk IN hands out the setup replies and every
// hex line appended to the file named by unitor.standin.rx after the session opened, in packets
// of at most 32 bytes. Both properties are read when init runs.
package org.usb4java;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public final class LibUsb {
    public static final int SUCCESS = 0;
    public static final int ERROR_INVALID_PARAM = -2;
    public static final int ERROR_ACCESS = -3;
    public static final int ERROR_NO_DEVICE = -4;
    public static final int ERROR_BUSY = -6;
    public static final int ERROR_TIMEOUT = -7;
    public static final int ERROR_PIPE = -9;
    public static final int ERROR_NOT_SUPPORTED = -12;

    private static final int PACKET_SIZE = 32;
    private static final byte[] SETUP_READ = {(byte) 0xF0, 0x00, 0x20, 0x31, 0x64, 0x14, 0x00};
    private static final byte[] SETUP_WRITE = {(byte) 0xF0, 0x00, 0x20, 0x31, 0x64, 0x13, 0x00};
    private static final Device DEVICE = new Device();
    /** The setup block of each box address, zero until written. */
    private static final Map<Integer, byte[]> SETUP_BLOCKS = new HashMap<>();
    private static final Deque<byte[]> IN_PACKETS = new ArrayDeque<>();
    private static Path txFile;
    private static Path rxFile;
    private static long rxOffset;

    private LibUsb() {
    }

    public static synchronized int init(Context context) {
        String tx = System.getProperty("unitor.standin.tx");
        String rx = System.getProperty("unitor.standin.rx");
        txFile = tx == null || tx.isBlank() ? null : Path.of(tx);
        rxFile = rx == null || rx.isBlank() ? null : Path.of(rx);
        return SUCCESS;
    }

    public static synchronized void exit(Context context) {
        IN_PACKETS.clear();
    }

    /**
     * Unlike usb4java, which lists the attached devices, each call appends the same single device
     * to the given list and returns the list's size.
     */
    public static int getDeviceList(Context context, DeviceList list) {
        list.devices.add(DEVICE);
        return list.devices.size();
    }

    public static void freeDeviceList(DeviceList list, boolean unrefDevices) {
    }

    /**
     * Any device gets the fixed IDs 086A:0001 here; usb4java reads them from the device.
     */
    public static int getDeviceDescriptor(Device device, DeviceDescriptor descriptor) {
        descriptor.vendor = 0x086A;
        descriptor.product = 0x0001;
        return SUCCESS;
    }

    public static Device refDevice(Device device) { return device; }

    public static void unrefDevice(Device device) {
    }

    /** Lines already in the RX file belong to earlier sessions and are skipped. */
    public static synchronized int open(Device device, DeviceHandle handle) {
        IN_PACKETS.clear();
        try {
            rxOffset = rxFile != null && Files.exists(rxFile) ? Files.size(rxFile) : 0;
        } catch (IOException e) {
            rxOffset = 0;
        }
        return SUCCESS;
    }

    public static void close(DeviceHandle handle) {
    }

    /**
     * These calls take any arguments and always return SUCCESS; usb4java passes them to libusb,
     * which can fail.
     */
    public static int setConfiguration(DeviceHandle handle, int config) { return SUCCESS; }

    public static int claimInterface(DeviceHandle handle, int iface) { return SUCCESS; }

    public static int releaseInterface(DeviceHandle handle, int iface) { return SUCCESS; }

    public static int setInterfaceAltSetting(DeviceHandle handle, int iface, int setting) { return SUCCESS; }

    public static int clearHalt(DeviceHandle handle, byte endpoint) { return SUCCESS; }

    /**
     * Only a timeout gets libusb's own text; any other code gives "USB error" followed by the
     * number.
     */
    public static String strError(int code) {
        return code == ERROR_TIMEOUT ? "Operation timed out" : "USB error " + code;
    }

    /** Endpoint 0x02 takes the whole buffer as one OUT transfer; 0x81 reads. */
    public static int bulkTransfer(DeviceHandle handle, byte endpoint, ByteBuffer data, IntBuffer transferred, long timeout) {
        if ((endpoint & 0x80) == 0) {
            byte[] out = new byte[data.capacity()];
            for (int i = 0; i < out.length; i++) out[i] = data.get(i);
            receive(out);
            transferred.put(0, out.length);
            return SUCCESS;
        }
        byte[] packet = nextInPacket();
        // With nothing queued, the read sleeps for the full timeout and returns ERROR_TIMEOUT. A
        // timeout of 0, which libusb treats as no limit, returns at once here.
        if (packet == null) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            transferred.put(0, 0);
            return ERROR_TIMEOUT;
        }
        int n = Math.min(packet.length, data.capacity());
        for (int i = 0; i < n; i++) data.put(i, packet[i]);
        transferred.put(0, n);
        return SUCCESS;
    }

    private static synchronized void receive(byte[] out) {
        if (txFile != null) {
            try {
                Files.writeString(txFile, hex(out) + "\n", StandardCharsets.US_ASCII,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new IllegalStateException("Stand-in TX file: " + e.getMessage(), e);
            }
        }
        // A 12-byte setup read whose byte 8 is 1 queues a 140-byte reply. The reply has 0x79 at
        // index 5 and the stored block of box out[7] as high/low nibble pairs. A matching 140-byte
        // write stores the block.
        if (out.length == 12 && startsWith(out, SETUP_READ) && (out[8] & 0xFF) == 1) {
            byte[] block = SETUP_BLOCKS.computeIfAbsent(out[7] & 0x7F, box -> new byte[64]);
            byte[] reply = new byte[11 + 128 + 1];
            System.arraycopy(out, 0, reply, 0, 11);
            reply[5] = 0x79;
            for (int i = 0; i < 64; i++) {
                reply[11 + 2 * i] = (byte) ((block[i] >> 4) & 0x0F);
                reply[12 + 2 * i] = (byte) (block[i] & 0x0F);
            }
            reply[reply.length - 1] = (byte) 0xF7;
            queue(reply);
        } else if (out.length == 140 && startsWith(out, SETUP_WRITE) && (out[8] & 0xFF) == 1) {
            byte[] block = new byte[64];
            for (int i = 0; i < 64; i++) block[i] = (byte) (((out[11 + 2 * i] & 0x0F) << 4) | (out[12 + 2 * i] & 0x0F));
            SETUP_BLOCKS.put(out[7] & 0x7F, block);
        }
    }

    private static synchronized byte[] nextInPacket() {
        if (IN_PACKETS.isEmpty() && rxFile != null) readRxLines();
        return IN_PACKETS.poll();
    }

    /** Takes the complete lines appended since the last look; a line still being written waits. */
    private static void readRxLines() {
        try (RandomAccessFile file = new RandomAccessFile(rxFile.toFile(), "r")) {
            if (file.length() <= rxOffset) return;
            byte[] tail = new byte[(int) (file.length() - rxOffset)];
            file.seek(rxOffset);
            file.readFully(tail);
            String text = new String(tail, StandardCharsets.US_ASCII);
            int end = text.lastIndexOf('\n') + 1;
            rxOffset += end;
            for (String line : text.substring(0, end).split("\n")) {
                if (line.isBlank()) continue;
                String[] tokens = line.trim().split("\\s+");
                byte[] bytes = new byte[tokens.length];
                for (int i = 0; i < tokens.length; i++) bytes[i] = (byte) Integer.parseInt(tokens[i], 16);
                queue(bytes);
            }
        } catch (IOException e) {
            // The RX file may not exist yet.
        }
    }

    private static void queue(byte[] message) {
        for (int i = 0; i < message.length; i += PACKET_SIZE) {
            IN_PACKETS.add(Arrays.copyOfRange(message, i, Math.min(message.length, i + PACKET_SIZE)));
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        return Arrays.equals(data, 0, prefix.length, prefix, 0, prefix.length);
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            if (s.length() > 0) s.append(' ');
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }
}

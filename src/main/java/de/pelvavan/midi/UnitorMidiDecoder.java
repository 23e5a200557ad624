/*
 * Splits a byte stream from USB packets into per-port MIDI messages. A 0xF5 byte makes the next
 * byte, masked to 7 bits, the current port; the listed real-time bytes go straight to realtimeSink
 * without touching any port state; other bytes feed a per-port parser with running status and
 * SysEx buffering. Complete channel messages go to rawSink, SysEx and four system common types to
 * systemSink, and readable MidiEvents to monitorSink when enabled. Port selection and partial
 * messages persist between calls, so a message split across packets completes later.
 */
package de.pelvavan.midi;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class UnitorMidiDecoder {
    private final RawMidiSink rawSink;
    private final Consumer<MidiEvent> monitorSink;
    private final BooleanSupplier monitorEnabled;
    private final Consumer<Integer> realtimeSink;
    private final SystemMidiSink systemSink;
    /**
     * Ports 1 to 64 are usable; slot 0 is never fed because ports below 1 are dropped, and masked
     * ports 65 to 127 are dropped too.
     */
    private final PortState[] ports = new PortState[65];
    /**
     * -1 means no port selected yet, so bytes before the first 0xF5 are discarded.
     */
    private int currentPort = -1;
    private boolean expectPortAfterF5;

    public UnitorMidiDecoder(RawMidiSink rawSink, Consumer<MidiEvent> monitorSink, BooleanSupplier monitorEnabled, Consumer<Integer> realtimeSink, SystemMidiSink systemSink) {
        this.rawSink = rawSink;
        this.monitorSink = monitorSink;
        this.monitorEnabled = monitorEnabled;
        this.realtimeSink = realtimeSink;
        this.systemSink = systemSink;
        for (int i = 0; i < ports.length; i++) {
            ports[i] = new PortState();
        }
    }

    /**
     * Clears port selection and every half-built message, so fragments from before a restart
     * cannot merge with new data.
     */
    public synchronized void reset() {
        currentPort = -1; expectPortAfterF5 = false;
        for (PortState p : ports) p.resetAll();
    }

    public synchronized void acceptUsbPacket(byte[] packet) {
        for (byte raw : packet) {
            int b = raw & 0xFF;
            if (b == 0xFF) continue; // 0xFF-Bytes werden ignoriert
            if (expectPortAfterF5) {
                // The port byte is read before any other check, so F5 03 and F5 83 both select
                // port 3, and F5 F8 selects 120, which is then out of range.
                currentPort = b & 0x7F;
                expectPortAfterF5 = false;
                continue;
            }
            if (b == 0xF5) {
                expectPortAfterF5 = true;
                continue;
            }
            if (b == 0xF8 || b == 0xFA || b == 0xFB || b == 0xFC || b == 0xFE) {
                if (realtimeSink != null) realtimeSink.accept(b);
                continue;
            }
            // Bytes for an invalid or unset port are dropped.
            if (currentPort < 1 || currentPort >= ports.length) continue;
            feedMidiByte(currentPort, b);
        }
    }

    private void feedMidiByte(int port, int b) {
        PortState st = ports[port];
        // Inside SysEx every byte is appended unchecked until 0xF7 closes the message.
        if (st.inSysex) {
            st.sysex.write(b);
            if (b == 0xF7) {
                byte[] msg = st.sysex.toByteArray();
                if (systemSink != null) systemSink.onSystemMessage(port, msg);
                if (monitorIsEnabled()) monitorSink.accept(new MidiEvent(port, "SysEx", 0, hex(msg), msg));
                st.inSysex = false;
                st.sysex.reset();
            }
            return;
        }
        if (b == 0xF0) {
            st.inSysex = true;
            st.sysex.reset();
            st.sysex.write(0xF0);
            // Running status is cleared, so data bytes after the closing 0xF7 without a new status
            // are discarded.
            st.runningStatus = -1;
            st.resetMessage();
            return;
        }
        if ((b & 0x80) != 0) {
            // Channel status becomes running status; for 90 3C 64 3E 64 the second pair reuses
            // 0x90 as a second Note On.
            if (b <= 0xEF) {
                st.runningStatus = b;
                st.pendingStatus = b;
                st.expected = dataLength(b);
                st.count = 0;
            } else {
                // System messages must not be interpreted as Channel Voice Message running status.
                st.runningStatus = -1;
                st.resetMessage();
                // Returns -1 for 0xF4, a stray 0xF7, 0xF9 and 0xFD, which only reach the monitor
                // as a generic "System" event.
                int sysLen = systemCommonDataLength(b);
                // Tune Request has no data bytes, so it is complete at once.
                if (sysLen == 0) {
                    byte[] raw = new byte[] { (byte) b };
                    if (isDiagnosticSystemStatus(b) && systemSink != null) systemSink.onSystemMessage(port, raw);
                    if (monitorIsEnabled()) monitorSink.accept(new MidiEvent(port, systemName(b), 0, hex(raw), raw));
                } else if (sysLen > 0) {
                    st.pendingStatus = b;
                    st.expected = sysLen;
                    st.count = 0;
                } else if (monitorIsEnabled()) {
                    monitorSink.accept(new MidiEvent(port, "System", 0, String.format("Status %02X", b), new byte[] { (byte) b }));
                }
            }
            return;
        }
        if (st.pendingStatus < 0) {
            // After a system message running status is -1, so stray data bytes are ignored here.
            if (st.runningStatus < 0) return;
            st.pendingStatus = st.runningStatus;
            st.expected = dataLength(st.pendingStatus);
            st.count = 0;
        }
        // Guards the two-slot buffer, though expected never exceeds 2.
        if (st.count < st.data.length) st.data[st.count] = b;
        st.count++;
        if (st.count >= st.expected) {
            // Status above 0xEF here can only be F1, F2 or F3 from the pending system common
            // branch.
            if (st.pendingStatus <= 0xEF) emitChannelMessage(port, st.pendingStatus, st.data);
            else emitSystemCommonMessage(port, st.pendingStatus, st.data, st.expected);
            st.resetMessage();
        }
    }

    private void emitSystemCommonMessage(int port, int status, int[] d, int len) {
        // Song Position carries two data bytes, the other system common types one.
        byte[] raw = len == 1 ? bytes(status, d[0]) : bytes(status, d[0], d[1]);
        if (isDiagnosticSystemStatus(status) && systemSink != null) systemSink.onSystemMessage(port, raw);
        if (monitorIsEnabled()) monitorSink.accept(new MidiEvent(port, systemName(status), 0, hex(raw), raw));
    }

    private static int systemCommonDataLength(int status) {
        return switch (status & 0xFF) {
            case 0xF1 -> 1; // MIDI Time Code Quarter Frame
            case 0xF2 -> 2; // Song Position Pointer
            case 0xF3 -> 1; // Song Select
            case 0xF6 -> 0; // Tune Request
            default -> -1;
        };
    }

    /**
     * Matches exactly the statuses with a known data length, so only those reach systemSink.
     */
    private static boolean isDiagnosticSystemStatus(int status) {
        int s = status & 0xFF;
        return s == 0xF1 || s == 0xF2 || s == 0xF3 || s == 0xF6;
    }

    private static String systemName(int status) {
        return switch (status & 0xFF) {
            case 0xF1 -> "MTC Quarter Frame";
            case 0xF2 -> "Song Position";
            case 0xF3 -> "Song Select";
            case 0xF6 -> "Tune Request";
            default -> "System";
        };
    }

    private void emitChannelMessage(int port, int status, int[] d) {
        int type = status & 0xF0, ch = (status & 0x0F) + 1;
        byte[] raw = (type == 0xC0 || type == 0xD0) ? bytes(status, d[0]) : bytes(status, d[0], d[1]);
        // Forwarded before the monitor check, so rawSink gets messages even with monitoring off.
        if (rawSink != null) rawSink.onChannelMessage(port, raw);
        if (!monitorIsEnabled()) return;
        switch (type) {
            case 0x80 -> monitorSink.accept(new MidiEvent(port, "Note Off", ch, "Note " + d[0] + " · Velocity " + d[1], raw));
            // Note On with velocity 0 is labelled Note Off; the raw bytes stay unchanged.
            case 0x90 -> monitorSink.accept(new MidiEvent(port, d[1] == 0 ? "Note Off" : "Note On", ch, "Note " + d[0] + " · Velocity " + d[1], raw));
            case 0xA0 -> monitorSink.accept(new MidiEvent(port, "Poly Aftertouch", ch, "Note " + d[0] + " · Pressure " + d[1], raw));
            case 0xB0 -> monitorSink.accept(new MidiEvent(port, "Control Change", ch, "CC " + d[0] + " = " + d[1], raw));
            case 0xC0 -> monitorSink.accept(new MidiEvent(port, "Program Change", ch, "Program " + d[0] + " (0x" + String.format("%02X", d[0]) + ")", raw));
            case 0xD0 -> monitorSink.accept(new MidiEvent(port, "Channel Pressure", ch, "Pressure " + d[0], raw));
            // 14-bit value with d[1] as high bits: d[0]=0, d[1]=0x40 gives 8192, signed 0.
            case 0xE0 -> { int value = (d[1] << 7) | d[0]; monitorSink.accept(new MidiEvent(port, "Pitch Bend", ch, "Value " + value + " · signed " + (value - 8192), raw)); }
        }
    }

    private boolean monitorIsEnabled() {
        // A null monitorEnabled means monitoring is on whenever a sink exists.
        return monitorSink != null && (monitorEnabled == null || monitorEnabled.getAsBoolean());
    }
    private static int dataLength(int status) { int t = status & 0xF0; return (t == 0xC0 || t == 0xD0) ? 1 : 2; }
    private static byte[] bytes(int...v) { byte[] o=new byte[v.length]; for(int i=0;i<v.length;i++) o[i]=(byte)v[i]; return o; }
    /**
     * Formats bytes as space-separated uppercase hex, e.g. F0 7F.
     */
    private static String hex(byte[] data) { StringBuilder s=new StringBuilder(); for (byte b:data) { if (s.length()>0) s.append(' '); s.append(String.format("%02X", b&255)); } return s.toString(); }

    private static final class PortState {
        /**
         * pendingStatus is the message being filled, expected its data length and count the bytes
         * received so far.
         */
        int runningStatus = -1, pendingStatus = -1, expected, count; final int[] data = new int[2];
        boolean inSysex; final ByteArrayOutputStream sysex = new ByteArrayOutputStream();
        /**
         * resetMessage keeps running status and SysEx state; resetAll clears everything for the
         * port.
         */
        void resetMessage(){pendingStatus=-1;expected=0;count=0;} void resetAll(){runningStatus=-1;resetMessage();inSysex=false;sysex.reset();}
    }
}

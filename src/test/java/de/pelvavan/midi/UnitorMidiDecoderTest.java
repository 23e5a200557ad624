/*
 * Feeds USB packet bytes to UnitorMidiDecoder and records four of its outputs: raw channel
 * messages tagged by port, MidiEvent monitor entries, realtime status bytes, and system messages
 * tagged by port. A third callback always answers true. In the tests an F5 byte followed by a port
 * byte selects the port for the bytes after it. Running status and SysEx are expected to carry
 * across packets and to be kept per port until reset.
 */
package de.pelvavan.midi;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class UnitorMidiDecoderTest {
    private final List<String> raw = new ArrayList<>();
    private final List<MidiEvent> events = new ArrayList<>();
    private final List<Integer> realtime = new ArrayList<>();
    private final List<String> system = new ArrayList<>();
    private final UnitorMidiDecoder decoder = new UnitorMidiDecoder(
            (port, m) -> raw.add(port + ":" + hex(m)), events::add, () -> true, realtime::add,
            (port, m) -> system.add(port + ":" + hex(m)));

    /**
     * Each call is one USB packet. The ints are narrowed to bytes so that values above 0x7F can be
     * written as they are.
     */
    private void feed(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        decoder.acceptUsbPacket(b);
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte x : data) s.append(s.length() > 0 ? " " : "").append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    private List<String> monitor() {
        List<String> out = new ArrayList<>();
        for (MidiEvent e : events) out.add(e.port() + " " + e.event() + " " + e.channel() + " " + e.data());
        return out;
    }

    @Test
    void decodesEveryChannelMessageOfTheSelectedPort() {
        // Monitor channels are 1-based, so 0x81 gives 2 and 0xC3 gives 4. A 90 with velocity 0 is
        // reported as Note Off. Pitch bend 00 40 is 0x40<<7 = 8192, which is signed 0.
        feed(0xF5, 0x03, 0x90, 0x3C, 0x64, 0x81, 0x3C, 0x00, 0xA2, 0x40, 0x10, 0xB0, 0x07, 0x64,
                0xC3, 0x05, 0xD0, 0x22, 0xE0, 0x00, 0x40, 0x90, 0x3C, 0x00);
        assertEquals(List.of("3 Note On 1 Note 60 · Velocity 100", "3 Note Off 2 Note 60 · Velocity 0",
                "3 Poly Aftertouch 3 Note 64 · Pressure 16", "3 Control Change 1 CC 7 = 100",
                "3 Program Change 4 Program 5 (0x05)", "3 Channel Pressure 1 Pressure 34",
                "3 Pitch Bend 1 Value 8192 · signed 0", "3 Note Off 1 Note 60 · Velocity 0"), monitor());
        assertEquals("3:90 3C 64", raw.get(0));
        assertArrayEquals(new byte[]{(byte) 0xC3, 0x05}, events.get(4).rawMidi());
    }

    @Test
    void runningStatusContinuesAcrossPacketsAndEndsAtSystemMessages() {
        // The first packet ends mid-message and 64 completes it. Then 3E 50 reuse status 90 by
        // running status. F6 ends running status, so the final 40 40 produce nothing.
        feed(0xF5, 0x02, 0x90, 0x3C);
        feed(0x64, 0x3E, 0x50);
        feed(0xF6, 0x40, 0x40);
        assertEquals(List.of("2:90 3C 64", "2:90 3E 50"), raw);
        assertEquals(List.of("2:F6"), system);
    }

    @Test
    void eachPortKeepsItsOwnSysExAndRunningStatus() {
        // Port 1's SysEx is broken off by the switch to port 2 and resumes when port 1 is selected
        // again. Port 2's 08 10 reuse its B0.
        feed(0xF5, 0x01, 0xF0, 0x43, 0x10, 0xF5, 0x02, 0xB0, 0x07, 0x64, 0xF5, 0x01, 0x20, 0xF7,
                0xF5, 0x02, 0x08, 0x10);
        assertEquals(List.of("1:F0 43 10 20 F7"), system);
        assertEquals(List.of("2:B0 07 64", "2:B0 08 10"), raw);
    }

    @Test
    void realtimeBytesInsideSysExLeaveTheMessageWhole() {
        // F8 and FE inside the SysEx are passed out at once and left out of the message. The FA
        // after F7 is realtime as well.
        feed(0xF5, 0x04, 0xF0, 0x7E, 0xF8, 0x01, 0xFE, 0xF7, 0xFA);
        assertEquals(List.of(0xF8, 0xFE, 0xFA), realtime);
        assertEquals(List.of("4:F0 7E 01 F7"), system);
        assertEquals("4 SysEx 0 F0 7E 01 F7", monitor().get(0));
    }

    @Test
    void systemCommonMessagesTakeTheirDataBytes() {
        // F1 and F3 take one data byte, F2 takes two and F6 takes none. A lone F7 only shows up as
        // a "System" monitor event.
        feed(0xF5, 0x05, 0xF1, 0x23, 0xF2, 0x10, 0x20, 0xF3, 0x04, 0xF6, 0xF7);
        assertEquals(List.of("5:F1 23", "5:F2 10 20", "5:F3 04", "5:F6"), system);
        assertEquals(List.of("5 MTC Quarter Frame 0 F1 23", "5 Song Position 0 F2 10 20", "5 Song Select 0 F3 04",
                "5 Tune Request 0 F6", "5 System 0 Status F7"), monitor());
    }

    @Test
    void theByteAfterF5SelectsThePortAndPaddingIsSkipped() {
        // Only the packet that selects port 0x28 = 40 yields a message. Before any F5, after port
        // 0, after 0x41 = 65 and after reset, nothing is emitted. An FF after F5 and at the end of
        // a packet is skipped as padding.
        feed(0x90, 0x3C, 0x64);
        feed(0xF5, 0xFF, 0x28, 0x90, 0x3C, 0x64, 0xFF, 0xFF);
        feed(0xF5, 0x00, 0x90, 0x3C, 0x64);
        feed(0xF5, 0x41, 0x90, 0x3C, 0x64);
        decoder.reset();
        feed(0x90, 0x3C, 0x64);
        assertEquals(List.of("40:90 3C 64"), raw);
    }
}

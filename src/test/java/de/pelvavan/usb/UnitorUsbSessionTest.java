/*
 * Opens a UnitorUsbSession over the LibUsb in stubs, which logs each OUT transfer to tx.log and
 * serves the rx.txt lines appended after open. Before each test rx.txt gets a line already, so
 * that line predates open and must not be received.
 */
package de.pelvavan.usb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Drives the real session through the stand-in Unitor8 (stubs/). */
class UnitorUsbSessionTest {
    @TempDir Path dir;

    @BeforeEach
    void standIn() throws Exception {
        System.setProperty("unitor.standin.tx", dir.resolve("tx.log").toString());
        System.setProperty("unitor.standin.rx", dir.resolve("rx.txt").toString());
        Files.writeString(dir.resolve("rx.txt"), "F5 01 90 3C 64\n");
    }

    private List<String> tx() throws Exception { return Files.readAllLines(dir.resolve("tx.log")); }

    @Test
    void opensWithInitFramesMessagesAndEndsInPatchMode() throws Exception {
        List<byte[]> received = new CopyOnWriteArrayList<>();
        UnitorUsbSession session = new UnitorUsbSession(received::add);
        session.open();
        // This line is appended after open, so it is the only one received.
        Files.writeString(dir.resolve("rx.txt"), "F5 03 90 3C 64\n", java.nio.file.StandardOpenOption.APPEND);
        session.sendMidiToGlobalPort(9, new byte[]{(byte) 0x90, 0x3C, 0x64});
        session.sendMidiToBroadcastPort(new byte[]{(byte) 0xB0, 0x78, 0x00});
        session.sendRaw(new byte[]{(byte) 0xF0, 0x7E, (byte) 0xF7});
        session.finishToPatchMode();
        long deadline = System.currentTimeMillis() + 5000;
        while (received.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        session.close();
        // Expected order: two identical init SysEx frames, port 9 as F5 09 … FF, the broadcast
        // message on port 00, the sendRaw bytes unchanged, and finally the finishToPatchMode
        // SysEx.
        assertEquals(List.of("F0 00 20 31 64 0B 00 00 F7", "F0 00 20 31 64 0B 00 00 F7", "F5 09 90 3C 64 FF",
                "F5 00 B0 78 00 FF", "F0 7E F7", "F0 00 20 31 64 10 00 7F 40 F7"), tx());
        // Only what arrived after the session opened is received.
        assertEquals(1, received.size());
        // Index 1 is the port byte after F5, here 3.
        assertEquals(3, received.get(0)[1]);
        // After close, sends must throw with a message containing "geschlossen".
        Exception closed = assertThrows(Exception.class, () -> session.sendRaw(new byte[]{(byte) 0xF8}));
        assertTrue(closed.getMessage().contains("geschlossen"));
    }

    @Test
    void globalPortMustBeOneTo64() throws Exception {
        try (UnitorUsbSession session = new UnitorUsbSession(null)) {
            session.open();
            assertThrows(IllegalArgumentException.class, () -> session.sendMidiToGlobalPort(0, new byte[]{(byte) 0xF8}));
            assertThrows(IllegalArgumentException.class, () -> session.sendMidiToGlobalPort(65, new byte[]{(byte) 0xF8}));
            session.sendMidiToGlobalPort(64, new byte[]{(byte) 0xF8});
        }
        assertEquals("F5 40 F8 FF", tx().get(2));
    }
}

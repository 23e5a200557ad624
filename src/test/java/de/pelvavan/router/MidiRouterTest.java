/*
 * Runs MidiRouter against an opened UnitorUsbSession whose USB calls go to the LibUsb in stubs,
 * which writes every OUT transfer to tx.log as a hex line. sent() drops the first two lines, which
 * are the init frames the session writes on open, as UnitorUsbSessionTest shows. What remains is
 * only what the router sent, with each message wrapped as F5, the port, the message, FF.
 */
package de.pelvavan.router;

import de.pelvavan.usb.UnitorUsbSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Routes through a real session on the stand-in Unitor8 and reads what it sent. */
class MidiRouterTest {
    @TempDir Path dir;

    private List<String> sent() throws Exception {
        List<String> lines = Files.readAllLines(dir.resolve("tx.log"));
        return lines.subList(2, lines.size());
    }

    private UnitorUsbSession open() throws Exception {
        System.setProperty("unitor.standin.tx", dir.resolve("tx.log").toString());
        // The receive callback is null because these tests only look at what goes out.
        UnitorUsbSession session = new UnitorUsbSession(null);
        session.open();
        return session;
    }

    @Test
    void routeRawSendsToEveryMatchingRuleAndAnyIn() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        MidiRouter router = new MidiRouter(log::add);
        // The duplicate 3→5 rule must still give one send, and input 0 matches any input. The
        // routeRaw before setSession sends and logs nothing. After 4→6 is disabled, input 4
        // reaches only the any-input rule, and an empty message sends nothing.
        router.enable(new RouteRule("3 → 5", 3, 5));
        router.enable(new RouteRule("3 → 5", 3, 5));
        router.enable(new RouteRule("any → 7", 0, 7));
        router.enable(new RouteRule("4 → 6", 4, 6));
        router.routeRaw(3, new byte[]{(byte) 0x90, 0x3C, 0x64});
        try (UnitorUsbSession session = open()) {
            router.setSession(session);
            router.routeRaw(3, new byte[]{(byte) 0x90, 0x3C, 0x64});
            router.disable(new RouteRule("4 → 6", 4, 6));
            router.routeRaw(4, new byte[]{(byte) 0xC0, 0x01});
            router.routeRaw(4, new byte[0]);
        }
        assertEquals(List.of("F5 05 90 3C 64 FF", "F5 07 90 3C 64 FF", "F5 07 C0 01 FF"), sent());
        assertTrue(log.isEmpty());
    }

    @Test
    void sendDirectLogsWhatWentOutAndDropsWithoutSession() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        MidiRouter router = new MidiRouter(log::add);
        // Without a session the send is dropped and logged. The midi array is changed after the
        // second send, and the port 99 send fails the 1..64 check, so tx.log holds only B0 07 20.
        // The loop waits up to five seconds for the three log lines, which may arrive after
        // sendDirect returns.
        router.sendDirect(2, new byte[]{(byte) 0xB0, 0x07, 0x10}, "Fader");
        try (UnitorUsbSession session = open()) {
            router.setSession(session);
            byte[] midi = {(byte) 0xB0, 0x07, 0x20};
            router.sendDirect(2, midi, "Fader");
            midi[2] = 0x7F;
            router.sendDirect(99, midi, "Fader");
            long deadline = System.currentTimeMillis() + 5000;
            while (log.size() < 3 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        }
        router.close();
        assertEquals(List.of("Fader · TX verworfen: USB nicht verbunden", "Fader · Port 2 · B0 07 20",
                "Fader · TX FEHLER · Port muss 1..64 sein"), log);
        assertEquals(List.of("F5 02 B0 07 20 FF"), sent());
    }
}

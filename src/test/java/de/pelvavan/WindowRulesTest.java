/*
 * Exercises private parts of PelvaVanApp by reflection through AppHarness: loading a routing file,
 * building the setup-write SysEx, and the nested reply collector. Window calls run on the Swing
 * event thread through onEdt. The routing test sets jpackage.app-path to the temp dir before it
 * builds the window, and it disposes the window at the end. Tables are compared as the row strings
 * from AppHarness.rows, and bytes as hex strings.
 */
package de.pelvavan;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.JTable;
import javax.swing.JTextArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.pelvavan.AppHarness.call;
import static de.pelvavan.AppHarness.hex;
import static de.pelvavan.AppHarness.onEdt;
import static de.pelvavan.AppHarness.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules under the window's jobs: the routing file check and the setup block coding. */
class WindowRulesTest {
    @TempDir Path dir;

    @Test
    void routingFileTakesPorts0To40In1To40OutAndABadEntryChangesNothing() throws Exception {
        // Set before the app is constructed, so that output_names.json is looked up beside the
        // launcher path inside the empty temp dir.
        System.setProperty("jpackage.app-path", dir.resolve("launcher").toString());
        PelvaVanApp app = onEdt(PelvaVanApp::new);
        Path good = dir.resolve("good.json");
        // Input 0 is expected as ANY IN and port 40 as E8. The repeated 2→3 pair is expected as a
        // single row, and that row shows active false from the later entry.
        Files.writeString(good, "{\"routes\": [{\"in\": 0, \"out\": 40}, {\"in\": 40, \"out\": 1, \"active\": false},"
                + " {\"in\": 2, \"out\": 3}, {\"in\": 2, \"out\": 3, \"active\": false}]}");
        Class<?>[] types = {Path.class, boolean.class};
        onEdt(() -> call(app, "loadRouting", types, good, true));
        JTable routes = (JTable) AppHarness.field(app, PelvaVanApp.class, "routeTable");
        // Each row reads active | input | output, and a port reads as "number · patchbay label".
        List<String> loaded = List.of("true | ANY IN | 40 · E8", "false | 40 · E8 | 1 · A1", "false | 2 · A2 | 3 · A3");
        assertEquals(loaded, rows(routes));
        // Each bad entry breaks one rule: input above 40, input below 0, output 0, output above
        // 40, input equal to output, an entry that is not an object, and a missing "out" key.
        String[] bad = {"{\"in\": 41, \"out\": 1}", "{\"in\": -1, \"out\": 1}", "{\"in\": 1, \"out\": 0}", "{\"in\": 1, \"out\": 41}",
                "{\"in\": 5, \"out\": 5}", "3", "{\"in\": 1}"};
        for (String entry : bad) {
            Path file = dir.resolve("bad.json");
            // The valid 7→8 entry comes before each bad one. The table stays as loaded, which
            // shows that a file with any bad entry is rejected as a whole and not applied in part.
            Files.writeString(file, "{\"routes\": [{\"in\": 7, \"out\": 8}, " + entry + "]}");
            onEdt(() -> call(app, "loadRouting", types, file, true));
            assertEquals(loaded, rows(routes), entry);
        }
        String log = ((JTextArea) AppHarness.field(app, PelvaVanApp.class, "log")).getText();
        // Splitting on the marker gives one more piece than there are occurrences, so length − 1
        // counts the error lines. The assertion requires exactly one per bad file.
        assertEquals(bad.length, log.split("Autoload Routing ERROR").length - 1, log);
        onEdt(() -> { app.dispose(); return null; });
    }

    @Test
    void setupWriteSendsSixtyFourNibblePairs() throws Exception {
        Class<?>[] types = {int.class, byte[].class};
        // buildComputerSetupWrite is static, hence the null target. The expected 140 bytes are 11
        // header bytes (F0 00 20 31 64 13 00, box 08, 01, 00 3F), then 64 nibble pairs, then F7.
        // A5 becomes 0A 05, 01 becomes 00 01, and the other 62 pairs are zero.
        byte[] shortWrite = (byte[]) call(null, "buildComputerSetupWrite", types, 8, new byte[]{(byte) 0xA5, 0x01});
        assertEquals(140, shortWrite.length);
        // 17 bytes at three characters each, less the last space, gives 50 characters.
        assertEquals("F0 00 20 31 64 13 00 08 01 00 3F 0A 05 00 01 00 00", hex(shortWrite).substring(0, 50));
        assertEquals("00 00 F7", hex(shortWrite).substring(hex(shortWrite).length() - 8));
        // A 70-byte block is expected to be cut to 64 bytes. Byte 63 (0x3C) becomes the last pair
        // 03 0C before F7, and byte 64 (0x7F) never appears.
        byte[] longBlock = new byte[70];
        longBlock[63] = 0x3C;
        longBlock[64] = 0x7F;
        byte[] cut = (byte[]) call(null, "buildComputerSetupWrite", types, 0, longBlock);
        assertEquals(140, cut.length);
        assertEquals("03 0C F7", hex(cut).substring(hex(cut).length() - 8));
    }

    @Test
    void setupReplyCollectorFramesDecodesAndDropsWhatIsNoReply() throws Exception {
        // The collector is a nested class reached by its binary name. Its constructor takes the
        // Consumer that receives each finished reply.
        Class<?> type = Class.forName("de.pelvavan.PelvaVanApp$ComputerSetupReplyCollector");
        Constructor<?> make = type.getDeclaredConstructor(Consumer.class);
        make.setAccessible(true);
        List<Object> replies = new ArrayList<>();
        Object collector = make.newInstance((Consumer<Object>) replies::add);
        Method accept = type.getDeclaredMethod("accept", byte[].class);
        accept.setAccessible(true);
        // Expected per packet: the first reply starts after the stray 12 F7, goes on in the next
        // packet and skips the FF bytes, giving box 8 with 0A 05 00 01 → A5 01. A reply ending
        // right after 08 01 gives nothing, and so do one with 78 instead of 79 and one with 02
        // after the box byte. Box byte 0x90 is read as 16 and 0x20 as 32. A trailing lone nibble
        // (0A, then 03) is dropped.
        int[][] packets = {
                {0x12, 0xF7, 0xF0, 0x00, 0x20, 0x31}, {0xFF, 0x64, 0x79, 0x00, 0x08, 0x01, 0x00, 0x3F, 0x0A, 0x05, 0x00, 0x01, 0xFF, 0xF7},
                {0xF0, 0x00, 0x20, 0x31, 0x64, 0x79, 0x00, 0x08, 0x01, 0xF7},
                {0xF0, 0x00, 0x20, 0x31, 0x64, 0x78, 0x00, 0x08, 0x01, 0x00, 0x3F, 0x01, 0x02, 0xF7},
                {0xF0, 0x00, 0x20, 0x31, 0x64, 0x79, 0x00, 0x08, 0x02, 0x00, 0x3F, 0x01, 0x02, 0xF7},
                {0xF0, 0x00, 0x20, 0x31, 0x64, 0x79, 0x00, 0x90, 0x01, 0x00, 0x3F, 0x0A, 0xF7},
                {0xF0, 0x00, 0x20, 0x31, 0x64, 0x79, 0x00, 0x20, 0x01, 0x00, 0x3F, 0x07, 0x0F, 0x03, 0xF7}};
        for (int[] packet : packets) {
            byte[] b = new byte[packet.length];
            for (int i = 0; i < b.length; i++) b[i] = (byte) packet[i];
            accept.invoke(collector, (Object) b);
        }
        List<String> got = new ArrayList<>();
        for (Object reply : replies) {
            // The reply's accessors are private, so each one is opened by reflection before it is
            // called.
            Method box = reply.getClass().getDeclaredMethod("boxAddress");
            Method decoded = reply.getClass().getDeclaredMethod("decoded");
            box.setAccessible(true);
            decoded.setAccessible(true);
            got.add(box.invoke(reply) + ": " + hex((byte[]) decoded.invoke(reply)));
        }
        assertEquals(List.of("8: A5 01", "16: ", "32: 7F"), got);
    }
}

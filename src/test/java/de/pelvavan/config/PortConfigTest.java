/*
 * Checks PortConfig.load and PortNames.label. The tests expect output_names.json to be read from
 * the folder of the jpackage.app-path launcher or, without that property, from user.dir. Ports 1
 * to 40 with a non-blank string name are kept, trimmed; every other port reads as "-" and counts
 * as free. The property is cleared after each test so that the user.dir fallback stays reachable.
 */
package de.pelvavan.config;

import de.pelvavan.ui.PortNames;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PortConfigTest {
    @TempDir Path dir;

    @AfterEach
    void clear() { System.clearProperty("jpackage.app-path"); }

    @Test
    void readsNamesBesideTheLauncherAndSkipsBadEntries() throws Exception {
        System.setProperty("jpackage.app-path", dir.resolve("launcher").toString());
        // Only "3" is expected to survive: "x" is no number, 41 and 0 are out of range, "5" is
        // blank and "6" is null.
        Files.writeString(dir.resolve("output_names.json"),
                "{\"3\": \" Synthesizer \", \"x\": \"Bad\", \"41\": \"Far\", \"0\": \"Zero\", \"5\": \"  \", \"6\": null}");
        PortConfig config = PortConfig.load();
        assertEquals(dir.resolve("output_names.json"), config.source());
        assertEquals("Synthesizer", config.name(3));
        // shortName keeps the first eight characters, so "Synthesizer" becomes "Synthesi".
        assertEquals("Synthesi", config.shortName(3));
        assertTrue(config.occupied(3));
        for (int port : new int[]{0, 5, 6, 41}) {
            assertEquals("-", config.name(port));
            assertFalse(config.occupied(port));
        }
    }

    @Test
    void missingOrMalformedFileLeavesEveryPortFree() throws Exception {
        System.setProperty("jpackage.app-path", dir.resolve("launcher").toString());
        PortConfig config = PortConfig.load();
        assertEquals("-", config.name(1));
        assertFalse(config.occupied(40));
        // A nested object as the value and an unclosed object must both leave port 3 free, just
        // like a missing file.
        for (String json : new String[]{"{\"3\": {\"name\": \"K2000\"}}", "{\"3\": \"K2000\""}) {
            Files.writeString(dir.resolve("output_names.json"), json);
            assertFalse(PortConfig.load().occupied(3), json);
        }
        System.clearProperty("jpackage.app-path");
        assertEquals(Path.of(System.getProperty("user.dir")).toAbsolutePath().resolve("output_names.json"), PortConfig.load().source());
    }

    @Test
    void patchbayLabelsGroupEightPorts() {
        // The expected labels put eight ports under each letter: port p gets letter A + (p−1)/8
        // and digit (p−1)%8+1, so 9 → B1 and 40 → E8.
        assertEquals("A1", PortNames.label(1));
        assertEquals("A8", PortNames.label(8));
        assertEquals("B1", PortNames.label(9));
        assertEquals("E8", PortNames.label(40));
    }
}

package de.pelvavan;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.pelvavan.usb.UnitorUsbSession;
import java.awt.Toolkit;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class PelvaVanApp extends JFrame {
    // ────────────────────────────────────────────────────────────────────────────
    //  STATE
    // ────────────────────────────────────────────────────────────────────────────

    private final JComboBox<PluginDef> devicePlugin = new JComboBox<>();
    private final JComboBox<PortChoice> devicePort = new JComboBox<>();

    /** Nicht-fensterlokaler Guard für die gesamte physische Gerätestrecke. */
    private final Object pluginLock = new Object();
    /**
     * These fields are volatile because the worker thread reads the stop request while the Swing
     * thread sets it.
     */
    private volatile boolean pluginBusy = false;
    private volatile PluginDef activePlugin = null;
    private volatile boolean pluginStopRequested = false;
    private volatile K2000FxBinding activeK2000Fx = null;
    private final JLabel status = new JLabel("Disconnected · 32-byte RX baseline · " + BUILD_LABEL + " · Computer Mode · 40×40 Routing");

    /** Merkt die zuletzt gelesenen Gerätebytes je Box-Adresse. */
    private final Map<Integer, byte[]> computerSetupCache = new ConcurrentHashMap<>();

    private volatile UnitorUsbSession session;

    private static final class PluginDef {
        private final String name;
        private final JsonArray controls;
        private final Path file;
        private final JsonObject root;
        /**
         * The only mutable field. It mirrors midiOutputPort in the plugin file after a successful
         * save.
         */
        private int output;

        PluginDef(String name, JsonArray controls, Path file, JsonObject root, int output) {
            this.name = name;
            this.controls = controls;
            this.file = file;
            this.root = root;
            this.output = output;
        }

        String name() { return name; }
        JsonArray controls() { return controls; }
        Path file() { return file; }
        JsonObject root() { return root; }
        int output() { return output; }
        void setOutput(int output) { this.output = output; }

        @Override public String toString() { return name; }
    }

    private record PortChoice(int port, String label) {
        @Override public String toString() { return label; }
    }

    /** Computer-Mode-Filtercodes mit ihren Bitmasken. */
    private enum FilterType {
        FILTER_1("MTC · 0x01", 1),
        FILTER_2("SysEx · 0x02", 2),
        FILTER_3("Active Sensing · 0x04", 4),
        FILTER_4("Tune Request · 0x08", 8),
        FILTER_5("Realtime / SPP · 0x10", 16),
        FILTER_6("System Reset · 0x20", 32),
        FILTER_7("Song Select · 0x40", 64);

        final String label;
        final int mask;
        FilterType(String label, int mask) { this.label = label; this.mask = mask; }
    }

    /** Startet den Sequencer nicht-blockierend und sperrt währenddessen die Gerätesteuerung. */
    private void startStepSequencer(
            PluginDef plugin,
            int[] notes,
            boolean[] enabled,
            int bpm,
            int midiChannel,
            int velocity,
            int gatePercent,
            boolean sendClock,
            boolean sendTransport,
            JSpinner transpose,
            JButton start,
            JButton stop
    ) {
        UnitorUsbSession usb = session;
        if (usb == null || plugin == null) return;
        final int port = selectedDevicePort();
        if (port < 1 || port > 40) {
            status.setText("Plugin: no valid MIDI Out selected");
            return;
        }
        // Checking and setting the busy flag under one lock means only one sequencer or plugin
        // action drives the device at a time. A second request only beeps.
        synchronized (pluginLock) {
            if (pluginBusy) {
                Toolkit.getDefaultToolkit().beep();
                status.setText("Plugin BUSY · "
                        + (activePlugin == null ? "action running" : activePlugin.name()));
                return;
            }
            pluginBusy = true;
            activePlugin = plugin;
            pluginStopRequested = false;
        }
        setDeviceControlsEnabled(false);
        stop.setEnabled(true);

        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                // Steps are sixteenth notes and clock ticks follow the 24-per-quarter MIDI clock.
                // At 120 bpm a step is 125,000,000 ns, a tick is 20,833,333 ns, and a 50% gate is
                // 62,500,000 ns.
                long stepNanos = Math.max(1L, 60_000_000_000L / bpm / 4L);
                long gateNanos = stepNanos * gatePercent / 100L;
                long tickNanos = Math.max(1L, 60_000_000_000L / bpm / 24L);
                if (sendTransport) usb.sendMidiToGlobalPort(port, bytes(0xFA));
                long start = System.nanoTime();
                long nextClock = start;
                int index = 0;
                for (long step = 0; !pluginStopRequested && !isCancelled(); step++) {
                    // Each step time is computed from the fixed start rather than from the
                    // previous step, so late wakeups do not add up into tempo drift.
                    long stepStart = start + step * stepNanos;
                    long stepEnd = stepStart + stepNanos;
                    waitUntil(stepStart);
                    int transposeBy;
                    try {
                        transposeBy = (Integer) transpose.getValue();
                    } catch (Exception e) {
                        transposeBy = 0;
                    }
                    // The transposed note is clamped to 0..127. A spinner value that cannot be
                    // read counts as no transpose.
                    int note = Math.max(0, Math.min(127, notes[index] + transposeBy));
                    boolean on = enabled[index];
                    // Channel 1..16 becomes status nibble 0..15. The mask keeps the status byte
                    // within 0x90..0x9F.
                    if (on) usb.sendMidiToGlobalPort(port, bytes(0x90 | ((midiChannel - 1) & 0x0F), note, velocity));
                    boolean noteOffSent = !on;
                    long gateEnd = stepStart + gateNanos;
                    while (!pluginStopRequested && System.nanoTime() < stepEnd) {
                        long now = System.nanoTime();
                        if (!noteOffSent && now >= gateEnd) {
                            usb.sendMidiToGlobalPort(port, bytes(0x80 | ((midiChannel - 1) & 0x0F), note, 0));
                            noteOffSent = true;
                        }
                        // Sends every clock tick that has fallen due, catching up after a late
                        // wakeup. Ticks never run past the current step's end; leftover ticks go
                        // out in the next step.
                        if (sendClock) while (now >= nextClock && nextClock < stepEnd) {
                            usb.sendMidiToGlobalPort(port, bytes(0xF8));
                            nextClock += tickNanos;
                        }
                        long remaining = stepEnd - System.nanoTime();
                        // Thread.sleep accepts only 0..999999 extra nanoseconds. The wait is
                        // clamped to 0.1..~1 ms so the loop can react to gate end, clock ticks and
                        // stop requests.
                        if (remaining > 0) Thread.sleep(0, (int) Math.min(999_999L, Math.max(100_000L, Math.min(remaining, 1_000_000L))));
                    }
                    // Sends the note-off when stop arrived before the gate ended, so no note is
                    // left hanging.
                    if (!noteOffSent) usb.sendMidiToGlobalPort(port, bytes(0x80 | ((midiChannel - 1) & 0x0F), note, 0));
                    index = (index + 1) % notes.length;
                }
                if (sendTransport) usb.sendMidiToGlobalPort(port, bytes(0xFC));
                return null;
            }
            @Override protected void done() {
                try {
                    get();
                } catch (Exception e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    appendLog("Step Sequencer ERROR: " + cause.getMessage());
                } finally {
                    // Runs on the Swing thread after the worker ends, whether it ended normally,
                    // by error or by cancel. It clears the busy state and re-enables controls only
                    // if a session is still open.
                    pluginStopRequested = false;
                    synchronized (pluginLock) {
                        pluginBusy = false;
                        activePlugin = null;
                    }
                    setDeviceControlsEnabled(session != null);
                    stop.setEnabled(false);
                    start.setEnabled(session != null);
                    status.setText(session != null ? "USB connected · Plugin IDLE" : "USB disconnected");
                }
            }
        }.execute();
    }

    private int selectedDevicePort() {
        PortChoice choice = (PortChoice) devicePort.getSelectedItem();
        return choice == null ? 1 : choice.port();
    }

    /** Führt alle Schritte in exakt definierter Reihenfolge auf dem konfigurierten Einzel-Port aus. */
    private void sendPluginAction(JsonObject action, ButtonGroup group) {
        UnitorUsbSession usb = session;
        PluginDef selected = (PluginDef) devicePlugin.getSelectedItem();
        if (usb == null || selected == null) {
            if (group != null) group.clearSelection();
            return;
        }
        synchronized (pluginLock) {
            if (pluginBusy) {
                if (group != null) group.clearSelection();
                Toolkit.getDefaultToolkit().beep();
                status.setText("Plugin BUSY · "
                        + (activePlugin == null ? "action running" : activePlugin.name()));
                return;
            }
            pluginBusy = true;
            activePlugin = selected;
        }
        List<PluginStep> steps;
        try {
            // All steps are built and validated before anything is sent. An invalid action
            // releases the busy flag and sends nothing.
            steps = pluginSteps(action);
        } catch (Exception e) {
            synchronized (pluginLock) { pluginBusy = false; activePlugin = null; }
            if (group != null) group.clearSelection();
            appendLog("Plugin ERROR: " + e.getMessage());
            setDeviceControlsEnabled(session != null);
            return;
        }
        // Falls back to port 1 when no port is selected, because selectedDevicePort returns 1 for
        // an empty selection.
        final int port = selectedDevicePort();
        if (port < 1 || port > 40) {
            synchronized (pluginLock) { pluginBusy = false; activePlugin = null; }
            if (group != null) group.clearSelection();
            status.setText("Plugin: no valid MIDI Out selected");
            setDeviceControlsEnabled(session != null);
            return;
        }
        setDeviceControlsEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                for (PluginStep step : steps) {
                    // Delay steps carry no message, including a delay of 0 ms
                    if (step.message() == null) Thread.sleep(step.delayMs());
                    else usb.sendMidiToGlobalPort(port, step.message());
                }
                return null;
            }
            @Override protected void done() {
                try {
                    get();
                } catch (Exception e) {
                    if (group != null) group.clearSelection();
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    appendLog("Plugin TX ERROR: " + cause.getMessage());
                } finally {
                    synchronized (pluginLock) { pluginBusy = false; activePlugin = null; }
                    setDeviceControlsEnabled(session != null);
                    status.setText(session != null ? "USB connected · Plugin IDLE" : "USB disconnected");
                }
            }
        }.execute();
    }

    private record PluginStep(byte[] message, long delayMs) {}

    private List<PluginStep> pluginSteps(JsonObject action) {
        ArrayList<PluginStep> steps = new ArrayList<>(); appendPluginSteps(action, steps); return steps;
    }

    private void appendPluginSteps(JsonObject action, List<PluginStep> steps) {
        String type = jsonString(action, "actionType", "").trim().toLowerCase();
        // Only an action with actionType cc and ccNumber 91 on the plugin bound to K2000 FX is
        // dropped, and only while FX is off. The action adds no step and is not an error.
        if ("cc".equals(type) && activeK2000Fx != null) {
            PluginDef selected = (PluginDef) devicePlugin.getSelectedItem();
            int targetCc = jsonInt(action, "ccNumber", -1);
            if (
                    selected == activeK2000Fx.plugin
                            && targetCc == 91
                            && !activeK2000Fx.fxEnabled
            ) {
                appendLog("K2000 FX · CC91 skipped · FX Mode is not MASTER");
                return;
            }
        }
        // Any object with an actions key is treated as a chain, whatever its actionType. Children
        // are expanded recursively in order, so nested chains flatten into one step list.
        if (action.has("actions")) {
            if (!action.has("actions") || !action.get("actions").isJsonArray())
                throw new IllegalArgumentException("chain requires an actions array");
            var actions = action.getAsJsonArray("actions");
            for (JsonElement child : actions) {
                if (!child.isJsonObject()) throw new IllegalArgumentException("chain actions must be objects");
                appendPluginSteps(child.getAsJsonObject(), steps);
            }
        } else if ("delay".equals(type)) {
            int ms = jsonInt(action, "milliseconds", -1);
            // Delays are limited to 0..60000 ms. A delay step has a null message, which is how the
            // sender tells it from a MIDI step.
            if (ms < 0 || ms > 60_000) throw new IllegalArgumentException("delay ms outside 0..60000");
            steps.add(new PluginStep(null, ms));
        } else steps.add(new PluginStep(pluginMidiBytes(action), 0));
    }

    /** Kopiert beliebige JSON-Strukturen und ersetzt "$index" vor der Ausführung. */
    private JsonObject resolvePluginAction(JsonObject action, int knobIndex) {
        return resolvePluginElement(action, knobIndex).getAsJsonObject();
    }

    private JsonElement resolvePluginElement(JsonElement value, int knobIndex) {
        if (value.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet())
                copy.add(entry.getKey(), resolvePluginElement(entry.getValue(), knobIndex));
            return copy;
        }
        if (value.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement child : value.getAsJsonArray())
                copy.add(resolvePluginElement(child, knobIndex));
            return copy;
        }
        // Only a string exactly equal to "$index" becomes the number. Strings that merely contain
        // it stay unchanged. Objects and arrays are rebuilt, so the stored plugin JSON is never
        // modified.
        if (
                value.isJsonPrimitive()
                        && value.getAsJsonPrimitive().isString()
                        && "$index".equals(value.getAsString())
        ) {
            return new JsonPrimitive(knobIndex);
        }
        return value.deepCopy();
    }

    private byte[] pluginMidiBytes(JsonObject action) {
        String type = jsonString(action, "actionType", "").trim().toLowerCase();
        // Missing channels default to 1, and out-of-range channels are clamped to 1..16 before
        // becoming 0-based.
        int channel = Math.max(1, Math.min(16, jsonInt(action, "midiChannel", 1))) - 1;
        return switch (type) {
            case "cc" -> {
                int cc = jsonInt(action, "ccNumber", -1), value = jsonInt(action, "ccValue", -1);
                require7("CC", cc); require7("CC value", value);
                yield bytes(0xB0 | channel, cc, value);
            }
            case "programchange", "program_change", "pc" -> {
                int program = jsonInt(action, "programNumber", -1);
                require7("Program", program);
                yield bytes(0xC0 | channel, program);
            }
            case "note" -> {
                int note = jsonInt(action, "noteNumber", -1);
                int velocity = jsonInt(action, "velocity", 100);
                require7("Note", note); require7("Velocity", velocity);
                // A noteEvent of off or a velocity of 0 both produce a 0x80 note-off, with the
                // velocity byte kept as given.
                boolean on = !"off".equalsIgnoreCase(jsonString(action, "noteEvent", "on")) && velocity > 0;
                yield bytes((on ? 0x90 : 0x80) | channel, note, velocity);
            }
            case "pitchbend", "pitch_bend" -> {
                int value = jsonInt(action, "pitchBendValue", -1);
                if (value < 0 || value > 0x3FFF) throw new IllegalArgumentException("PitchBend outside 0..16383");
                // The 14-bit value is split into low and high 7-bit bytes. For example, 8192
                // becomes 0x00, 0x40 (center).
                yield bytes(0xE0 | channel, value & 0x7F, (value >> 7) & 0x7F);
            }
            case "sysex" -> {
                byte[] sysex = parseHex(jsonString(action, "sysExMessage", ""));
                if (
                        sysex.length < 2
                                || (sysex[0] & 0xFF) != 0xF0
                                || (sysex[sysex.length - 1] & 0xFF) != 0xF7
                ) throw new IllegalArgumentException("SysEx must start with F0 and end with F7");
                yield sysex;
            }
            default -> throw new IllegalArgumentException("unknown MIDI type '" + type + "'");
        };
    }

    private static void require7(String label, int value) {
        if (value < 0 || value > 127) throw new IllegalArgumentException(label + " outside 0..127");
    }

    private Path pluginDirectory() {
        // This property is set when the app runs from a packaged launcher. Plugins then live
        // beside the executable; otherwise they are looked up in the working directory.
        String launcher = System.getProperty("jpackage.app-path");
        if (launcher != null && !launcher.isBlank()) {
            try {
                Path app = Paths.get(launcher).toAbsolutePath().getParent();
                if (app != null) return app.resolve("plugins");
            } catch (Exception ignored) {
            }
        }
        return Paths.get("plugins").toAbsolutePath();
    }

    /**
     * While this is set, persistSelectedPluginOutput returns early, so restoring a saved port
     * never writes back to the plugin file.
     */
    private boolean restoringPluginOutput = false;

    private void restorePluginOutput() {
        PluginDef selected = (PluginDef) devicePlugin.getSelectedItem();
        if (selected == null) return;
        restoringPluginOutput = true;
        try {
            int port = selected.output();
            // Assumes the port list holds ports 1..40 in order at indices 0..39. An out-of-range
            // stored port leaves nothing selected.
            if (port >= 1 && port <= 40) devicePort.setSelectedIndex(port - 1);
            else devicePort.setSelectedIndex(-1);
        } finally {
            restoringPluginOutput = false;
        }
    }

    /** Speichert den gewählten MIDI-Out im Plugin-JSON, außer beim SysEx Router. */
    private void persistSelectedPluginOutput() {
        if (restoringPluginOutput || isSysExRouter((PluginDef) devicePlugin.getSelectedItem()))
            return;
        PluginDef selected = (PluginDef) devicePlugin.getSelectedItem();
        PortChoice chosen = (PortChoice) devicePort.getSelectedItem();
        if (selected == null || chosen == null) return;
        int port = chosen.port();
        // Skips writing when the port is unchanged.
        if (port == selected.output()) return;
        try {
            // The whole root object is rewritten to the plugin file with only midiOutputPort
            // changed.
            selected.root().addProperty("midiOutputPort", port);
            String json = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                    .toJson(selected.root()) + System.lineSeparator();
            Files.writeString(
                    selected.file(),
                    json,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.CREATE
            );
            // The in-memory port is updated only after the file write succeeds, so it matches what
            // is on disk.
            selected.setOutput(port);
        } catch (Exception error) {
            appendLog("Save Plugin Output ERROR · " + selected.file().getFileName() + " · " + error.getMessage());
        }
    }

    private static byte[] parseHex(String hex) {
        String normalized = hex.trim();
        if (normalized.isEmpty()) throw new IllegalArgumentException("empty MIDI data");
        // Expects hex bytes separated by whitespace, for example "F0 7E F7". A bad token throws
        // NumberFormatException.
        String[] bytes = normalized.split("\\s+"); byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) result[i] = (byte) Integer.parseInt(bytes[i], 16);
        return result;
    }

    private static String jsonString(JsonObject object, String key, String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) return fallback; return object.get(key).getAsString();
    }

    private static int jsonInt(JsonObject object, String key, int fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) return fallback; return object.get(key).getAsInt();
    }


    // ────────────────────────────────────────────────────────────────────────────
    //  FILTER READ
    // ────────────────────────────────────────────────────────────────────────────

    private void readComputerFilters() {
        readComputerFilters(false);
    }

    private void readComputerFilters(boolean silent) {
        UnitorUsbSession usb = session;
        if (usb == null) {
            if (!silent) appendLog("Filter-Read: USB not connected");
            return;
        }
        if (!silent) appendLog("Filter Read: querying Computer Mode setup READ-ONLY from 5 units ...");
        // Box addresses step by 8, one per unit of 8 ports, giving units A..E and 40 ports.
        int[] boxes = {0x00, 0x08, 0x10, 0x18, 0x20};
        new SwingWorker<Void, Void>() {
            Exception error;
            @Override protected Void doInBackground() {
                try {
                    for (int box : boxes) {
                        byte[] read = bytes(
                                0xF0, 0x00, 0x20, 0x31,
                                0x64, 0x14,
                                0x00,
                                box,
                                0x01,
                                0x00, 0x3F,
                                0xF7
                        );
                        // This only sends read requests and does not wait for replies here. The
                        // 180 ms pause spaces the five requests.
                        usb.sendRaw(read);
                        Thread.sleep(180);
                    }
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }
            @Override protected void done() {
                if (error != null) appendLog("Filter Read ERROR: " + error.getMessage());
                else if (!silent) appendLog("Filter Read requests sent · no write commands used");
            }
        }.execute();
    }

    /** Übernimmt dekodierte Geräte-Rückmeldungen in die UI-Maske. */
    private void onComputerSetupReply(ComputerSetupReply reply) {
        if (reply.decoded() != null && reply.decoded().length > 0) {
            // A copy is cached so later changes to the reply array do not change the cache. Empty
            // replies are not cached.
            computerSetupCache.put(reply.boxAddress(), Arrays.copyOf(reply.decoded(), reply.decoded().length));
        }
        SwingUtilities.invokeLater(() -> {
            // For example, box 0x10 gives unit 3, shown as C.
            int unit = reply.boxAddress() / 8 + 1;
            byte[] decoded = reply.decoded();
            // Needs 16 bytes: bytes 0..7 are the custom filter masks and bytes 8..15 the fixed
            // masks, one per port.
            if (decoded.length < 16) {
                appendLog("Filter Read WARNING: incomplete reply from unit " + (char) ('A' + unit - 1));
                return;
            }

            for (int port = 0; port < 8; port++) {
                // The global port number is 1..40. Unit C, port 0 gives 17.
                int filterIndex = (unit - 1) * 8 + port + 1;
                int customRead = decoded[port] & 0xFF;
                int fixedRead = decoded[port + 8] & 0xFF;
                syncKnownFilterBits(filterIndex, true, customRead);
                syncKnownFilterBits(filterIndex, false, fixedRead);
            }

            repaintFilterHeaders();
        });
    }

    /** Aktualisiert die bekannten Filter-Bits einer Port-Zeile. */
    private void syncKnownFilterBits(int midiOutputPort, boolean customRead, int readValue) {
        // The lane set is changed in place. Bits outside the seven known masks, such as 0x80, are
        // ignored.
        EnumSet<FilterType> lane = filtersFor(midiOutputPort, customRead);
        for (FilterType type : FilterType.values()) {
            if ((readValue & type.mask) != 0) lane.add(type);
            else lane.remove(type);
        }
    }

    /**
     * Lists the set known masks in hex. For example, 0x05 gives "01,04", and a mask with no known
     * bits gives "-".
     */
    private static String filterBits(int mask) {
        StringBuilder values = new StringBuilder();
        for (FilterType type : FilterType.values()) {
            if ((mask & type.mask) == 0) continue;
            if (values.length() > 0) values.append(',');
            values.append(String.format("%02X", type.mask));
        }
        return values.length() == 0 ? "-" : values.toString();
    }

    /**
     * end is exclusive and clamped to the array length, so an out-of-range end is safe to pass.
     */
    private static String hexRange(byte[] bytes, int first, int end) {
        StringBuilder out = new StringBuilder();
        for (int i = first; i < end && i < bytes.length; i++) {
            if (out.length() > 0) out.append(' ');
            out.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return out.toString();
    }

    /**
     * Keeps only the low 8 bits of each value, so 0xF0 is stored as the byte -16.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    /** Rohe und dekodierte Geräteantwort einer Box-Adresse. */
    private record ComputerSetupReply(int boxAddress, byte[] raw, byte[] decoded) {}
}

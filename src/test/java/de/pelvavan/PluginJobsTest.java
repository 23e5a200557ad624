/*
 * End-to-end checks of the plugin controls: each test writes plugin JSON files into the temporary
 * folder's plugins folder, starts the real window through AppHarness, works the controls and
 * compares the lines written to tx.log. Outgoing lines read F5, the port number in hex, the
 * message bytes and FF, so "F5 03 B1 5B 7F FF" is a control change sent on port 3. Incoming
 * messages are fed as rx.txt lines with the same F5 and port prefix but no FF. Most steps click or
 * select through press and select, which then wait until the private pluginBusy flag is false
 * again. A txLines() count taken before a step limits each comparison to what that step sent.
 */
package de.pelvavan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.pelvavan.AppHarness.dialog;
import static de.pelvavan.AppHarness.later;
import static de.pelvavan.AppHarness.onEdt;
import static de.pelvavan.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 14 to 22: each writes a plugin of its own, starts the real window and works the plugin's controls. */
class PluginJobsTest {
    /**
     * A fresh folder for each test also holds the program's folders, so plugins and logs do not
     * carry over between tests.
     */
    @TempDir Path dir;

    private void plugin(String file, String json) throws Exception {
        // The plugins subfolder may not exist yet; createDirectories leaves it alone when it does.
        Files.createDirectories(dir.resolve("plugins"));
        Files.writeString(dir.resolve("plugins").resolve(file), json);
    }

    private JsonObject pluginFile(String file) {
        try {
            // Reads the plugin back from disk to check what the program saved into it.
            return JsonParser.parseString(Files.readString(dir.resolve("plugins").resolve(file))).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A device plugin on port 3 with these controls. */
    private AppHarness start(String controls) throws Exception {
        // Port 3 is why tests built on this helper expect their lines to start with F5 03.
        plugin("device.json", "{\"schemaVersion\": 2, \"pluginName\": \"Synth\", \"midiOutputPort\": 3, \"controls\": [" + controls + "]}");
        return AppHarness.start(dir);
    }

    private static <T extends Component> T control(AppHarness h, Class<T> type, Predicate<T> match) {
        // Only the private deviceCommands panel is searched, so same-named buttons elsewhere in
        // the window are never picked.
        return AppHarness.find((Container) h.field("deviceCommands"), type, match);
    }

    private static AbstractButton button(AppHarness h, String text) { return control(h, AbstractButton.class, b -> text.equals(b.getText())); }

    @SuppressWarnings("unchecked")
    private static JComboBox<Object> combo(AppHarness h, String firstItem) {
        // Combo boxes are told apart by the text of their first item; find returns the first such
        // box in the panel.
        return control(h, JComboBox.class, c -> c.getItemCount() > 0 && firstItem.equals(String.valueOf(c.getItemAt(0))));
    }

    private static void idle(AppHarness h) { waitFor(() -> !(Boolean) h.field("pluginBusy"), "plugin idle"); }

    /** Clicks, then waits until the action has gone out. */
    private static void press(AppHarness h, AbstractButton b) {
        onEdt(() -> { b.doClick(); return null; });
        idle(h);
    }

    private static void select(AppHarness h, JComboBox<?> box, int index) {
        onEdt(() -> { box.setSelectedIndex(index); return null; });
        idle(h);
    }

    /** Types the answer into the input dialog with this title and presses OK. */
    private static void answer(String title, String text) {
        JDialog input = dialog(title);
        JTextField field = AppHarness.find(input, JTextField.class, f -> true);
        AbstractButton ok = AppHarness.find(input, AbstractButton.class, b -> "OK".equals(b.getText()));
        // Setting the text and clicking OK in one event-thread task closes the dialog with this
        // text; the dialog must have been opened through later, or the caller would still be
        // blocked in the click that opened it.
        onEdt(() -> { field.setText(text); ok.doClick(); return null; });
    }

    @Test
    void pluginsAreListedRefusedOnesLoggedAndTheChosenPortSaved() throws Exception {
        plugin("a.json", "{\"schemaVersion\": 2, \"pluginName\": \"Synth\", \"midiOutputPort\": 3, \"controls\": ["
                + "{\"controlType\": \"momentary\", \"label\": \"Reverb\", \"actionType\": \"cc\", \"ccNumber\": 91, \"ccValue\": 127}]}");
        plugin("b.json", "{\"schemaVersion\": 1, \"pluginName\": \"Old\", \"midiOutputPort\": 3}");
        plugin("c.json", "{\"schemaVersion\": 2, \"pluginName\": \"Drums\", \"midiOutputPort\": 10, \"controls\": ["
                + "{\"controlType\": \"label\", \"label\": \"Kit\"}, {\"controlType\": \"momentary\", \"label\": \"Kick\", \"actionType\": \"note\", \"noteNumber\": 36}]}");
        plugin("notes.txt", "not a plugin");
        try (AppHarness h = AppHarness.start(dir)) {
            @SuppressWarnings("unchecked")
            JComboBox<Object> plugins = (JComboBox<Object>) h.field("devicePlugin");
            // Synth from a.json and Drums from c.json are listed in that order; b.json is refused
            // for schemaVersion 1 and notes.txt is not listed, so the count is two.
            assertEquals(List.of("Synth", "Drums"), onEdt(() -> List.of(plugins.getItemAt(0).toString(), plugins.getItemAt(1).toString())));
            assertEquals(2, plugins.getItemCount());
            assertTrue(h.log().contains("Plugin ERROR · b.json · Only plugin schemaVersion 2 is supported"), h.log());
            // find fails at once if Synth's Reverb button is missing, so this line asserts that
            // the first plugin's controls were built.
            button(h, "Reverb");
            select(h, plugins, 1);
            control(h, JLabel.class, l -> "Kit".equals(l.getText()));
            JComboBox<?> port = (JComboBox<?>) h.field("devicePort");
            // Choosing Drums shows its saved port 10 in the port box.
            assertEquals("10 · B2", String.valueOf(port.getSelectedItem()));
            int n = h.txLines().size();
            // Item 6 is port 7: c.json gets 7 while a.json keeps its port 3, so the choice is
            // saved only into the selected plugin's file.
            select(h, port, 6);
            assertEquals(7, pluginFile("c.json").get("midiOutputPort").getAsInt());
            assertEquals(3, pluginFile("a.json").get("midiOutputPort").getAsInt());
            press(h, button(h, "Kick"));
            // Kick is note 36 (24) with the default velocity 100 (64) on channel 1, so note on 90
            // 24 64 goes out on the new port 7; it is the only line after n, so changing the port
            // sent nothing itself.
            assertEquals(List.of("F5 07 90 24 64 FF"), h.awaitTx(n, "F5 07 90 24 64 FF"));
        }
    }

    @Test
    void buttonsTogglesAndRadiosSendTheirActionsAndABadActionNothing() throws Exception {
        try (AppHarness h = start("{\"controlType\": \"momentary\", \"label\": \"CC\", \"actionType\": \"cc\", \"midiChannel\": 2, \"ccNumber\": 91, \"ccValue\": 127},"
                + "{\"controlType\": \"button\", \"label\": \"Chain\", \"actions\": [{\"actionType\": \"note\", \"noteNumber\": 60},"
                + " {\"actionType\": \"delay\", \"milliseconds\": 20}, {\"actionType\": \"note\", \"noteNumber\": 60, \"noteEvent\": \"off\"},"
                + " {\"actionType\": \"pitchBend\", \"pitchBendValue\": 8192}, {\"actionType\": \"programChange\", \"programNumber\": 5},"
                + " {\"actionType\": \"sysEx\", \"sysExMessage\": \"F0 7E 7F 06 01 F7\"}]},"
                + "{\"controlType\": \"toggle\", \"label\": \"Local\", \"on\": {\"actionType\": \"cc\", \"ccNumber\": 122, \"ccValue\": 127},"
                + " \"off\": {\"actionType\": \"cc\", \"ccNumber\": 122, \"ccValue\": 0}},"
                + "{\"controlType\": \"radio\", \"label\": \"Wave\", \"options\": [{\"label\": \"Saw\", \"actionType\": \"cc\", \"ccNumber\": 70, \"ccValue\": 0},"
                + " {\"label\": \"Square\", \"actionType\": \"cc\", \"ccNumber\": 70, \"ccValue\": 64}]},"
                + "{\"controlType\": \"momentary\", \"label\": \"Bad\", \"actionType\": \"cc\", \"ccNumber\": 7, \"ccValue\": 200}")) {
            int n = h.txLines().size();
            // Each press waits for idle, so the whole Chain, its 20 ms delay included, has gone
            // out before the next label is pressed; Local is pressed twice to send its on and then
            // its off action.
            for (String label : new String[]{"CC", "Chain", "Local", "Local", "Square", "Bad"}) press(h, button(h, label));
            // CC 91 on channel 2 is B1 5B 7F; the chain sends note on 90 3C 64, note off 80 3C 64
            // with the default velocity kept, pitch bend 8192 as E0 00 40 (low seven bits 0, then
            // 8192 / 128 = 64), program C0 05 and the SysEx unchanged; cc 122 is 7A, and Square is
            // cc 70 (46) value 64 (40). Bad adds no line.
            assertEquals(List.of("F5 03 B1 5B 7F FF", "F5 03 90 3C 64 FF", "F5 03 80 3C 64 FF", "F5 03 E0 00 40 FF", "F5 03 C0 05 FF",
                    "F5 03 F0 7E 7F 06 01 F7 FF", "F5 03 B0 7A 7F FF", "F5 03 B0 7A 00 FF", "F5 03 B0 46 40 FF"), h.txLines().subList(n, h.txLines().size()));
            assertTrue(h.log().contains("Plugin ERROR: CC value outside 0..127"), h.log());
            // The radio keeps Square selected after sending it.
            assertTrue(button(h, "Square").isSelected());
        }
    }

    @Test
    void presetListsSendAProgramChangeOrTheirActionsWithIndex() throws Exception {
        try (AppHarness h = start("{\"controlType\": \"presetlist\", \"label\": \"Bank\", \"actionType\": \"programChange\", \"midiChannel\": 2,"
                + " \"presets\": [{\"slot\": \"A01\", \"name\": \"Piano\"}, {\"slot\": \"\", \"name\": \"\"}, {\"name\": \"Strings\"}]},"
                + "{\"controlType\": \"presetlist\", \"label\": \"Scenes\", \"presets\": [{\"name\": \"Intro\"}, {\"name\": \"Verse\"}, {\"name\": \"Chorus\"}],"
                + " \"actions\": [{\"actionType\": \"cc\", \"ccNumber\": 0, \"ccValue\": \"$index\"}, {\"actionType\": \"programChange\", \"programNumber\": \"$index\"}]}")) {
            int n = h.txLines().size();
            // The preset with an empty slot and name is left out, so Bank has two items and
            // Strings is item 1.
            JComboBox<Object> bank = combo(h, "A01 · Piano");
            assertEquals(2, bank.getItemCount());
            select(h, bank, 1);
            select(h, combo(h, "Intro"), 2);
            // Bank's item 1 sends program 1 on channel 2 (C1 01), the item index and not Strings'
            // place in the JSON list; Scenes item 2 puts 2 for $index in both actions, giving cc 0
            // value 2 and program 2 on channel 1.
            assertEquals(List.of("F5 03 C1 01 FF", "F5 03 B0 00 02 FF", "F5 03 C0 02 FF"), h.awaitTx(n, "F5 03 C0 02 FF"));
        }
    }

    @Test
    void kurzweilProgramSendsBankAndProgramInEachMode() throws Exception {
        try (AppHarness h = start("{\"controlType\": \"kurzweilprogram\", \"label\": \"K2000\", \"midiChannel\": 2, \"mode\": \"Extended\","
                + " \"programs\": [{\"programNumber\": 345, \"name\": \"Choir\"}]}")) {
            int n = h.txLines().size();
            JComboBox<Object> mode = combo(h, "Extended");
            JComboBox<Object> bank = combo(h, "000–099");
            // The program box is the only combo in the panel that is neither the mode nor the bank
            // box.
            JComboBox<Object> program = control(h, JComboBox.class, c -> c != mode && c != bank);
            select(h, bank, 3);
            // Bank item 3 covers 300 to 399, so program 345 sits at item 45.
            assertEquals("345 · Choir", String.valueOf(program.getItemAt(45)));
            select(h, program, 45);
            select(h, mode, 1);
            select(h, program, 12);
            select(h, mode, 2);
            // Selecting mode 2 puts the bank box back to its first item.
            assertEquals(0, bank.getSelectedIndex());
            select(h, program, 99);
            // In Extended mode program 345 goes out as bank select cc 32 (B1 20) value 3 and then
            // program change 45 (C1 2D), that is 345 / 100 and 345 % 100; program item 99 selected
            // last sends C1 63.
            assertEquals(List.of("F5 03 B1 20 03 FF", "F5 03 C1 2D FF", "F5 03 C1 67 FF", "F5 03 C1 0C FF", "F5 03 C1 63 FF"),
                    h.awaitTx(n, "F5 03 C1 63 FF"));
        }
    }

    @Test
    void stepSequencerPlaysStopsSendsProgramAndKeepsPresets() throws Exception {
        // Settings shared by the presets Slow, Fast and Broken; Fast replaces the only 200, its
        // tempo, with 250.
        String preset = "\"midiOutputPort\": 3, \"tempoBpm\": 200, \"midiChannel\": 2, \"transposeSemitones\": 0, \"program\": -1, \"velocity\": 90,"
                + " \"gate\": 50, \"clock\": true, \"transport\": true";
        // The sequencer has two steps, note 62 and a pause, while Broken holds one step, which the
        // load of item 2 refuses.
        try (AppHarness h = start("{\"controlType\": \"stepsequencer\", \"label\": \"Seq\", \"stepCount\": 2, \"midiChannel\": 2, \"tempoBpm\": 300,"
                + " \"velocity\": 90, \"gate\": 50, \"clock\": true, \"transport\": true, \"sequence\": [{\"note\": 62, \"pause\": false}, \"pause\"],"
                + " \"presets\": [{\"name\": \"Slow\", " + preset + ", \"sequence\": [{\"note\": 64, \"pause\": false}, {\"note\": 65, \"pause\": true}]},"
                + " {\"name\": \"Fast\", " + preset.replace("200", "250") + ", \"sequence\": [{\"note\": 60, \"pause\": false}, {\"note\": 61, \"pause\": true}]},"
                + " {\"name\": \"Broken\", " + preset + ", \"sequence\": [{\"note\": 64, \"pause\": false}]}]}")) {
            int n = h.txLines().size();
            // Start is clicked without waiting for idle; the wait below is for note 62's off, 81
            // 3E 00 on channel 2.
            onEdt(() -> { button(h, "Start").doClick(); return null; });
            List<String> played = h.awaitTx(n, "F5 03 81 3E 00 FF");
            // With transport on the run opens with MIDI Start (FA) and then note on 62 at velocity
            // 90 (5A); with clock on, timing clocks (F8) appear among the lines.
            assertEquals(List.of("F5 03 FA FF", "F5 03 91 3E 5A FF"), played.subList(0, 2));
            assertTrue(played.contains("F5 03 F8 FF"));
            onEdt(() -> { button(h, "Stop").doClick(); return null; });
            idle(h);
            List<String> all = h.txLines();
            // After Stop the last line sent is MIDI Stop (FC).
            assertEquals("F5 03 FC FF", all.get(all.size() - 1));
            n = all.size();
            // The program box's first item is Off, and item 6 sends program 5 on channel 2 (C1
            // 05).
            select(h, combo(h, "Off"), 6);
            assertEquals(List.of("F5 03 C1 05 FF"), h.awaitTx(n, "F5 03 C1 05 FF"));

            JComboBox<Object> presets = combo(h, "Slow");
            // The tempo spinner is found by the plugin's own tempo 300, before any preset is
            // loaded.
            JSpinner tempo = control(h, JSpinner.class, s -> Integer.valueOf(300).equals(s.getValue()));
            select(h, presets, 0);
            assertEquals(200, onEdt(tempo::getValue));
            // Loading Broken opens a modal Message dialog, so the selection goes through later and
            // the dialog is disposed by hand.
            later(() -> presets.setSelectedIndex(2));
            JDialog refused = dialog("Message");
            onEdt(() -> { refused.dispose(); return null; });
            assertTrue(h.log().contains("Load Sequencer Preset ERROR: Preset step count does not match"), h.log());
            // The refused load leaves Slow's tempo 200 in place.
            assertEquals(200, onEdt(tempo::getValue));
            later(button(h, "Add")::doClick);
            // Bass is stored from the current settings, tempo 200, and appended after the existing
            // presets.
            answer("Add Sequencer Preset", "Bass");
            waitFor(() -> "Bass".equals(presets.getSelectedItem()), "new preset");
            // Removing the first preset loads the one shown next.
            select(h, presets, 0);
            later(button(h, "Remove")::doClick);
            waitFor(() -> "Fast".equals(presets.getSelectedItem()) && Integer.valueOf(250).equals(tempo.getValue()), "Fast loaded");
            press(h, button(h, "Save"));
            // Save writes the list into device.json: Slow is gone, the refused Broken is still
            // kept, and Bass has the sequencer's two steps.
            JsonArray saved = pluginFile("device.json").getAsJsonArray("controls").get(0).getAsJsonObject().getAsJsonArray("presets");
            List<String> kept = new java.util.ArrayList<>();
            for (JsonElement p : saved) kept.add(p.getAsJsonObject().get("name").getAsString() + " " + p.getAsJsonObject().get("tempoBpm").getAsInt());
            assertEquals(List.of("Fast 250", "Broken 200", "Bass 200"), kept);
            assertEquals(2, saved.get(2).getAsJsonObject().getAsJsonArray("sequence").size());
        }
    }

    @Test
    void parameterFormFillsPlaceholdersFromTheFields() throws Exception {
        try (AppHarness h = start("{\"controlType\": \"parameterform\", \"label\": \"Voice\", \"fields\": ["
                + "{\"id\": \"cutoff\", \"fieldType\": \"integer\", \"defaultValue\": 100},"
                + "{\"id\": \"wave\", \"fieldType\": \"choice\", \"defaultValue\": 2, \"options\": [{\"label\": \"Saw\", \"value\": 1}, {\"label\": \"Square\", \"value\": 2}]},"
                + "{\"id\": \"pan\", \"fieldType\": \"integer\", \"valueEncoding\": \"signedMagnitude\", \"min\": -10, \"max\": 10, \"defaultValue\": -5},"
                + "{\"id\": \"addr\", \"fieldType\": \"integer\", \"valueEncoding\": \"nibblePair\", \"min\": 0, \"max\": 255, \"defaultValue\": 163}],"
                + " \"actions\": [{\"actionType\": \"sysEx\", \"sysExMessage\": \"F0 43 ${cutoff} ${wave} ${pan.abs} ${pan.direction} ${addr.nibbles} F7\"},"
                + " {\"actionType\": \"cc\", \"ccNumber\": 74, \"ccValue\": \"${cutoff}\"}]}")) {
            int n = h.txLines().size();
            press(h, button(h, "SEND"));
            // cutoff 100 is 64 in hex; wave's default 2 is the option value 02; pan -5 in signed
            // magnitude gives abs 05 and direction 01; addr 163 (A3) as a nibble pair gives 03 0A,
            // low nibble first; the cc action takes ${cutoff} as cc 74 (4A) value 64.
            assertEquals(List.of("F5 03 F0 43 64 02 05 01 03 0A F7 FF", "F5 03 B0 4A 64 FF"), h.awaitTx(n, "F5 03 B0 4A 64 FF"));
        }
    }

    @Test
    void dumpEditorReadsTheDumpOfItsPortAndSendsChanges() throws Exception {
        try (AppHarness h = start("{\"controlType\": \"dumpeditor\", \"label\": \"Voice\", \"sysExRequest\": \"F0 41 10 11 F7\","
                + " \"sysExResponsePrefix\": \"F0 41 10 12\", \"sysExResponsePayloadLength\": 3, \"sysExParameterChangePrefix\": \"F0 41 10 13\", \"parameters\": ["
                + "{\"label\": \"Wave\", \"byteOffset\": 0, \"bitMask\": \"0x03\", \"values\": [\"Saw\", \"Square\", \"Tri\"]},"
                + "{\"label\": \"Detune\", \"byteOffset\": 1, \"bitMask\": \"0x1C\", \"bitShift\": 2, \"valueEncoding\": \"twosComplement\"},"
                + "{\"label\": \"Split\", \"byteOffset\": 2, \"bitMask\": 127, \"valueEncoding\": \"midiNote\"}]}")) {
            JComboBox<Object> wave = combo(h, "Saw");
            // Detune's three bits read as two's complement span -4 to 3, so its first item is -4;
            // Split's first note name C-1 is value 0.
            JComboBox<Object> detune = combo(h, "-4");
            JComboBox<Object> split = combo(h, "C-1");
            int n = h.txLines().size();
            press(h, button(h, "READ DVP-1"));
            assertEquals(List.of("F5 03 F0 41 10 11 F7 FF"), h.awaitTx(n, "F5 03 F0 41 10 11 F7 FF"));
            // Only the third dump fits both port 3 and three payload bytes: the first comes in on
            // port 4 and the second carries four payload bytes.
            h.rx("F5 04 F0 41 10 12 02 00 00 F7");
            h.rx("F5 03 F0 41 10 12 02 00 00 00 F7");
            h.rx("F5 03 F0 41 10 12 41 1C 3C F7");
            waitFor(() -> wave.getSelectedIndex() == 1 && wave.isEnabled(), "dump in the boxes");
            // From 41 1C 3C: 0x41 & 0x03 = 1 is Square, (0x1C & 0x1C) >> 2 = 7 is -1 in three-bit
            // two's complement, and 0x3C = 60 is C4.
            assertEquals("-1", String.valueOf(detune.getSelectedItem()));
            assertEquals("C4", String.valueOf(split.getSelectedItem()));
            n = h.txLines().size();
            select(h, wave, 2);
            select(h, detune, 1);
            // Each change sends the prefix, the byte offset and the whole new byte: Tri (2) into
            // 0x41 gives 0x42, and Detune item 1 is -3, three-bit 101 = 5, shifted left 2 to 0x14,
            // which replaces the masked bits of 0x1C.
            assertEquals(List.of("F5 03 F0 41 10 13 00 42 F7 FF", "F5 03 F0 41 10 13 01 14 F7 FF"), h.awaitTx(n, "F5 03 F0 41 10 13 01 14 F7 FF"));
        }
    }

    /** The K2000's master table dump as it arrives on port 3: header, nibble pairs, nibble sum, F7. */
    private static String masterTable(int type, byte[] master) {
        // The type byte follows F0 07 00 78 and the rest of the header is fixed.
        StringBuilder s = new StringBuilder(String.format("F5 03 F0 07 00 78 %02X 00 64 00 10 00 00 00 00 04 0C 00", type));
        int sum = 0;
        for (byte b : master) {
            // 0x5C becomes 05 0C and adds 5 + 12 = 17 to sum; shifting then masking keeps each
            // nibble in 0..15 even for negative bytes.
            s.append(String.format(" %02X %02X", (b >> 4) & 0x0F, b & 0x0F));
            sum += ((b >> 4) & 0x0F) + (b & 0x0F);
        }
        // Only the low seven bits of the sum are sent, so a sum of 200 goes out as 48.
        return s.append(String.format(" %02X F7", sum & 0x7F)).toString();
    }

    @Test
    void k2000FxReadsTheMasterTableWritesModeAndShowsTheAnswer() throws Exception {
        try (AppHarness h = start("{\"controlType\": \"k2000fxcontrol\", \"label\": \"FX\"}")) {
            // The master table dump request exactly as it must appear in tx.log.
            String request = "F5 03 F0 07 00 78 00 00 64 00 10 00 00 00 00 04 0C 00 F7 FF";
            int n = h.txLines().size();
            press(h, button(h, "READ FX STATE"));
            h.awaitTx(n, request);
            // No answer: the request goes out once more after 5 s.
            waitFor(() -> h.log().contains("K2000 FX · DUMP timeout · retry 1/1"), "retry");
            // 524 is the length named by 04 0C in the request, 4 × 128 + 12.
            byte[] master = new byte[524];
            // Byte 25 is read as the mode, 28 as wet/dry and 29 as the channel, as the labels
            // checked below show.
            master[25] = 0x5C;
            master[28] = 64;
            master[29] = 5;
            String dump = masterTable(1, master);
            JLabel state = control(h, JLabel.class, l -> l.getText().startsWith("Reading"));
            // Three answers: the first has its checksum replaced by 00, the second lacks the last
            // nibble so it is 1065 bytes long instead of 16 header bytes + 2 × 524 nibbles +
            // checksum + F7 = 1066, and only the third is whole.
            h.rx(dump.substring(0, dump.length() - 5) + "00 F7");
            h.rx(dump.substring(0, dump.length() - 9) + dump.substring(dump.length() - 6));
            h.rx(dump);
            waitFor(() -> "MASTER / CH 5".equals(state.getText()), "mode read");
            assertTrue(h.log().contains("K2000 FX · DUMP checksum mismatch"));
            assertTrue(h.log().contains("K2000 FX · unexpected DUMP length 1065 expected 1066"));
            control(h, JLabel.class, l -> "K2000 Wet/Dry: 64".equals(l.getText()));
            // Just the request and its one retry went out; the whole dump ended the retries.
            assertEquals(List.of(request, request), h.txLines().subList(n, h.txLines().size()));

            JComboBox<Object> mode = combo(h, "AUTO");
            waitFor(mode::isEnabled, "mode enabled");
            select(h, mode, 2);
            master[25] = 0x5D;
            // Mode item 2 sends the whole table back with byte 25 changed from 0x5C to 0x5D, still
            // as type 1 and followed by FF.
            String load = masterTable(1, master) + " FF";
            h.awaitTx(n, load);
            // A type 02 answer is taken as confirmation and the label then shows the new mode.
            h.rx("F5 03 F0 07 00 78 02 00 64 00 10 00 00 00 00 00 00 F7");
            waitFor(() -> "PROGRAM / CH 5".equals(state.getText()), "DACK");
            JComboBox<Object> channel = combo(h, "CURRENT");
            select(h, channel, 9);
            master[29] = 9;
            h.awaitTx(n, masterTable(1, master) + " FF");
            // A type 03 answer with code 05 is a refusal shown with its code, after which READ FX
            // STATE is enabled again.
            h.rx("F5 03 F0 07 00 78 03 00 64 00 10 00 00 00 00 00 00 05 F7");
            waitFor(() -> "K2000 rejected FX mode · code 5".equals(state.getText()), "DNAK");
            AbstractButton read = button(h, "READ FX STATE");
            waitFor(read::isEnabled, "READ enabled after DNAK");
            n = h.txLines().size();
            press(h, read);
            h.awaitTx(n, request);
            h.rx(dump);
            waitFor(() -> "MASTER / CH 5".equals(state.getText()), "mode read again");
            // A LOAD that stays unanswered after its retry gives the controls back.
            select(h, mode, 3);
            waitFor(() -> h.log().contains("LOAD/DACK timeout · retry 1/1"), "LOAD retry");
            waitFor(() -> "K2000 did not confirm FX settings".equals(state.getText()), "LOAD given up");
            waitFor(read::isEnabled, "READ enabled after an unanswered LOAD");
            n = h.txLines().size();
            press(h, read);
            h.awaitTx(n, request);
        }
    }

    @Test
    void sysExRouterForwardsWholeSysExAndKeepsPresetsInThePlugin() throws Exception {
        // A plugin with only a sysexrouter control needs no midiOutputPort; the window then hides
        // the port box and relabels its output row.
        plugin("router.json", "{\"schemaVersion\": 2, \"pluginName\": \"Router\", \"controls\": [{\"controlType\": \"sysexrouter\", \"label\": \"SysEx\"}]}");
        try (AppHarness h = AppHarness.start(dir)) {
            assertEquals("Routing Preset:", ((JLabel) h.field("deviceOutputLabel")).getText());
            assertFalse(((Component) h.field("devicePort")).isVisible());
            int n = h.txLines().size();
            press(h, button(h, "Route A"));
            // With Route A on, a SysEx arriving on port 1 is sent on to port 26 (1A) unchanged.
            h.rx("F5 01 F0 7E 01 F7");
            assertEquals(List.of("F5 1A F0 7E 01 F7 FF"), h.awaitTx(n, "F5 1A F0 7E 01 F7 FF"));
            // Route A is switched off again and Route X on; X forwards both ways between ports 1
            // and 26.
            press(h, button(h, "Route A"));
            press(h, button(h, "Route X"));
            h.rx("F5 1A F0 43 F7");
            h.rx("F5 01 F0 44 F7");
            // n + 1 skips the line forwarded under Route A.
            assertEquals(List.of("F5 01 F0 43 F7 FF", "F5 1A F0 44 F7 FF"), h.awaitTx(n + 1, "F5 1A F0 44 F7 FF"));
            // The log names the route, the source and target ports and the length, 3 bytes for F0
            // 44 F7.
            waitFor(() -> h.log().contains("SysEx Router X · 1 · A1 IN → 26 · D2 OUT · 3 bytes"), "router log");

            later(((AbstractButton) h.field("saveSysExPreset"))::doClick);
            // The save button opens a dialog titled Input, so it is clicked through later and the
            // name typed in by answer.
            answer("Input", "Live");
            waitFor(() -> pluginFile("router.json").has("routingPresets"), "saved preset");
            JsonObject live = pluginFile("router.json").getAsJsonObject("routingPresets").getAsJsonObject("Live");
            // The preset stores which routes were on when it was saved: X on, A off.
            assertTrue(live.get("xEnabled").getAsBoolean());
            assertFalse(live.get("aEnabled").getAsBoolean());
            press(h, button(h, "Route X"));
            JComboBox<?> presets = (JComboBox<?>) h.field("sysExPreset");
            // Live is expected at item 1; item 0 is selected first, and loading Live must turn
            // Route X back on.
            select(h, presets, 0);
            select(h, presets, 1);
            waitFor(() -> button(h, "Route X").isSelected(), "preset loaded");
            n = h.txLines().size();
            h.rx("F5 1A F0 45 F7");
            // With X restored, port 26 again forwards to port 1.
            h.awaitTx(n, "F5 01 F0 45 F7 FF");
        }
    }
}

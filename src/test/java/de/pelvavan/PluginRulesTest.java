/*
 * Checks the validation and encoding rules behind plugins by calling PelvaVanApp's private helpers
 * directly, without running main. One window is built on the event thread before all tests and
 * disposed after them, with the launcher path pointed into a temporary folder. Instance helpers
 * are called on that window and static ones with a null target. Refusals are asserted by the exact
 * message of the IllegalArgumentException, which AppHarness.call rethrows unwrapped, and byte
 * results are compared as hex strings.
 */
package de.pelvavan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.GridBagConstraints;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.pelvavan.AppHarness.call;
import static de.pelvavan.AppHarness.hex;
import static de.pelvavan.AppHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The rules under the plugin jobs, through PelvaVanApp's own helpers. */
class PluginRulesTest {
    @TempDir static Path dir;
    static PelvaVanApp app;

    @BeforeAll
    static void window() {
        // Set before the window is built, so the program's folders resolve into the temporary
        // folder.
        System.setProperty("jpackage.app-path", dir.resolve("launcher").toString());
        // The window is constructed on the event thread through onEdt.
        app = onEdt(PelvaVanApp::new);
    }

    @AfterAll
    static void dispose() { onEdt(() -> { app.dispose(); return null; }); }

    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    private static String midi(String action) throws Exception {
        return hex((byte[]) call(app, "pluginMidiBytes", new Class<?>[]{JsonObject.class}, json(action)));
    }

    private static void refused(String message, String method, Object target, Class<?> type, Object arg) {
        // call unwraps the helper's exception, so the type and message checked are the helper's
        // own.
        Exception e = assertThrows(IllegalArgumentException.class, () -> call(target, method, new Class<?>[]{type}, arg));
        assertEquals(message, e.getMessage());
    }

    @Test
    void pluginSchemaV2IsRequired() throws Exception {
        Class<?>[] types = {JsonObject.class};
        // A label control needs midiOutputPort; a SysExRouter control, matched whatever its case,
        // and a plugin with no controls pass without one.
        call(null, "requirePluginV2", types, json("{\"schemaVersion\": 2, \"pluginName\": \"P\", \"midiOutputPort\": 1, \"controls\": [{\"controlType\": \"label\"}]}"));
        call(null, "requirePluginV2", types, json("{\"schemaVersion\": 2, \"pluginName\": \"R\", \"controls\": [{\"controlType\": \"SysExRouter\"}]}"));
        call(null, "requirePluginV2", types, json("{\"schemaVersion\": 2, \"pluginName\": \"Empty\"}"));
        String[][] cases = {
                {"{\"pluginName\": \"P\"}", "Only plugin schemaVersion 2 is supported"},
                {"{\"schemaVersion\": 1, \"pluginName\": \"P\"}", "Only plugin schemaVersion 2 is supported"},
                {"{\"schemaVersion\": 2}", "v2 requires pluginName"},
                {"{\"schemaVersion\": 2, \"pluginName\": \"P\", \"controls\": [{\"controlType\": \"label\"}]}", "v2 requires midiOutputPort for device plugins"},
                {"{\"schemaVersion\": 2, \"pluginName\": \"P\", \"name\": \"old\"}", "Legacy plugin root keys are not supported"},
                {"{\"schemaVersion\": 2, \"pluginName\": \"P\", \"output\": 3}", "Legacy plugin root keys are not supported"},
                {"{\"schemaVersion\": 2, \"pluginName\": \"P\", \"midiOutputPort\": 1, \"controls\": [3]}", "Invalid v2 control"},
                {"{\"schemaVersion\": 2, \"pluginName\": \"P\", \"midiOutputPort\": 1, \"controls\": [{\"label\": \"x\"}]}", "Control requires controlType and no legacy action/type fields"},
                {"{\"schemaVersion\": 2, \"pluginName\": \"P\", \"midiOutputPort\": 1, \"controls\": [{\"controlType\": \"button\", \"type\": \"cc\"}]}", "Control requires controlType and no legacy action/type fields"},
                {"{\"schemaVersion\": 2, \"pluginName\": \"P\", \"midiOutputPort\": 1, \"controls\": [{\"controlType\": \"parameterform\", \"fields\": [{\"id\": \"a\"}]}]}", "Field requires fieldType"}};
        // Each case breaks one rule: schemaVersion missing or not 2, no pluginName, a label
        // control without port, root keys name or output, a control that is no object, a control
        // lacking controlType or carrying type, and a field lacking fieldType.
        for (String[] c : cases) refused(c[1], "requirePluginV2", null, JsonObject.class, json(c[0]));
    }

    @Test
    void midiActionsEncodeAndRefuseOutOfRangeValues() throws Exception {
        assertEquals("B1 5B 7F", midi("{\"actionType\": \"cc\", \"midiChannel\": 2, \"ccNumber\": 91, \"ccValue\": 127}"));
        // Channel 2 gives status B1, and channels are clamped into 1..16: 17 gives CF and 0 gives
        // C0; action types match in several spellings such as PC, program_change and pitch_bend.
        assertEquals("CF 7F", midi("{\"actionType\": \"PC\", \"midiChannel\": 17, \"programNumber\": 127}"));
        assertEquals("C0 00", midi("{\"actionType\": \"program_change\", \"midiChannel\": 0, \"programNumber\": 0}"));
        assertEquals("90 3C 64", midi("{\"actionType\": \"note\", \"noteNumber\": 60}"));
        // A note with velocity 0 goes out as note off 80 3C 00, and noteEvent matches OFF in any
        // case.
        assertEquals("80 3C 00", midi("{\"actionType\": \"note\", \"noteNumber\": 60, \"velocity\": 0}"));
        assertEquals("80 3C 40", midi("{\"actionType\": \"note\", \"noteNumber\": 60, \"velocity\": 64, \"noteEvent\": \"OFF\"}"));
        // Pitch bend is sent low seven bits first: 16383 gives 7F, then 16383 >> 7 = 7F.
        assertEquals("E0 7F 7F", midi("{\"actionType\": \"pitch_bend\", \"pitchBendValue\": 16383}"));
        // Leading, trailing and doubled spaces in sysExMessage are dropped.
        assertEquals("F0 7E F7", midi("{\"actionType\": \"sysEx\", \"sysExMessage\": \" F0 7E  F7 \"}"));
        String[][] cases = {
                {"{\"actionType\": \"cc\", \"ccNumber\": 128, \"ccValue\": 1}", "CC outside 0..127"},
                {"{\"actionType\": \"cc\", \"ccNumber\": 1}", "CC value outside 0..127"},
                {"{\"actionType\": \"programChange\"}", "Program outside 0..127"},
                {"{\"actionType\": \"note\", \"noteNumber\": 60, \"velocity\": 128}", "Velocity outside 0..127"},
                {"{\"actionType\": \"pitchBend\", \"pitchBendValue\": 16384}", "PitchBend outside 0..16383"},
                {"{\"actionType\": \"sysEx\", \"sysExMessage\": \"F0 7E\"}", "SysEx must start with F0 and end with F7"},
                {"{\"actionType\": \"sysEx\", \"sysExMessage\": \"\"}", "empty MIDI data"},
                {"{\"actionType\": \"aftertouch\"}", "unknown MIDI type 'aftertouch'"}};
        // A missing value counts as out of range, as the CC value and program cases show.
        for (String[] c : cases) refused(c[1], "pluginMidiBytes", app, JsonObject.class, json(c[0]));
    }

    @Test
    void chainsFlattenInOrderWithDelaysAndIndexIsReplaced() throws Exception {
        Class<?>[] one = {JsonObject.class};
        // The third element has only an actions key; it is still read as a chain and flattened in
        // place.
        List<?> steps = (List<?>) call(app, "pluginSteps", one, json("{\"actionType\": \"chain\", \"actions\": [{\"actionType\": \"cc\", \"ccNumber\": 1, \"ccValue\": 2},"
                + " {\"actionType\": \"delay\", \"milliseconds\": 0}, {\"actions\": [{\"actionType\": \"pc\", \"programNumber\": 3}, {\"actionType\": \"delay\", \"milliseconds\": 60000}]}]}"));
        List<String> flat = new ArrayList<>();
        for (Object step : steps) {
            // Steps are read through their message and delayMs accessors; a null message marks a
            // delay.
            java.lang.reflect.Method message = step.getClass().getDeclaredMethod("message");
            java.lang.reflect.Method delay = step.getClass().getDeclaredMethod("delayMs");
            message.setAccessible(true);
            delay.setAccessible(true);
            flat.add(message.invoke(step) == null ? "delay " + delay.invoke(step) : hex((byte[]) message.invoke(step)));
        }
        // Delays of 0 and 60000 are both accepted; 60001 and a missing milliseconds are refused
        // below.
        assertEquals(List.of("B0 01 02", "delay 0", "C0 03", "delay 60000"), flat);
        refused("delay ms outside 0..60000", "pluginSteps", app, JsonObject.class, json("{\"actionType\": \"delay\", \"milliseconds\": 60001}"));
        refused("delay ms outside 0..60000", "pluginSteps", app, JsonObject.class, json("{\"actionType\": \"delay\"}"));
        // An actions key must hold an array, and its elements must be objects.
        refused("chain requires an actions array", "pluginSteps", app, JsonObject.class, json("{\"actions\": {}}"));
        refused("chain actions must be objects", "pluginSteps", app, JsonObject.class, json("{\"actions\": [1]}"));
        JsonObject action = json("{\"actions\": [{\"actionType\": \"pc\", \"programNumber\": \"$index\", \"label\": \"x$index\"}]}");
        Object resolved = call(app, "resolvePluginAction", new Class<?>[]{JsonObject.class, int.class}, action, 5);
        // Only a value that is exactly $index is replaced, by the number 5; x$index in the label
        // stays text.
        assertEquals(json("{\"actions\": [{\"actionType\": \"pc\", \"programNumber\": 5, \"label\": \"x$index\"}]}"), resolved);
        // resolvePluginAction returns a new object and leaves the action passed in unchanged.
        assertEquals("$index", action.getAsJsonArray("actions").get(0).getAsJsonObject().get("programNumber").getAsString());
    }

    @Test
    void parameterPlaceholdersTakeNumbersHexNibblesAndSignedMagnitude() throws Exception {
        Class<?>[] types = {JsonElement.class, Map.class, Map.class};
        // A LinkedHashMap rather than Map.of, so the put below can change addr.
        Map<String, Integer> values = new LinkedHashMap<>(Map.of("cut", 200, "addr", 0xA3, "pan", -5));
        Map<String, JsonObject> fields = Map.of("addr", json("{\"valueEncoding\": \"nibblePair\"}"), "pan", json("{\"valueEncoding\": \"signed_magnitude\"}"));
        Object out = call(app, "resolveParameterFormElement", types,
                json("{\"v\": \"${cut}\", \"m\": [\"F0 ${cut} ${addr.nibbles} ${pan.abs} ${pan.direction} F7\"], \"n\": 7}"), values, fields);
        // A string that is one whole placeholder becomes the number 200; inside a longer string
        // values appear as hex, 200 as 48 (its low seven bits), A3 as nibbles 03 0A low first, pan
        // -5 as abs 05 and direction 01; the number 7 passes through.
        assertEquals(json("{\"v\": 200, \"m\": [\"F0 48 03 0A 05 01 F7\"], \"n\": 7}"), out);
        Exception left = assertThrows(IllegalArgumentException.class, () -> call(app, "resolveParameterFormElement", types,
                json("{\"m\": \"F0 ${other} F7\"}"), values, fields));
        // An unknown placeholder name is refused with the whole string in the message.
        assertEquals("Unresolved parameter placeholder in: F0 ${other} F7", left.getMessage());
        values.put("addr", 256);
        Exception nibble = assertThrows(IllegalArgumentException.class, () -> call(app, "resolveParameterFormElement", types,
                json("{\"m\": \"${addr.nibbles}\"}"), values, fields));
        // A nibble pair holds one byte, so 256 is refused.
        assertEquals("Nibble pair value outside 0..255: addr", nibble.getMessage());
    }

    @Test
    void dumpEditorBitFieldsMustFitOneDataByte() throws Exception {
        Class<?>[] types = {Class.forName("de.pelvavan.PelvaVanApp$PluginDef"), JsonObject.class, GridBagConstraints.class, int.class};
        String base = "{\"sysExRequest\": \"F0 41 F7\", \"sysExResponsePrefix\": \"F0 41\", \"sysExResponsePayloadLength\": 4, \"sysExParameterChangePrefix\": \"F0 42\", \"parameters\": [";
        // The builder is called through onEdt, with a null plugin; for these two valid parameters
        // from a start of 0 it returns 4.
        assertEquals(4, onEdt(() -> call(app, "buildDumpEditorControl", types, null, json(base
                + "{\"byteOffset\": 3, \"bitMask\": \"0x70\", \"bitShift\": 4, \"valueEncoding\": \"twos_complement\", \"minValue\": -2, \"maxValue\": 2},"
                + "{\"byteOffset\": 0, \"bitMask\": 15, \"valueEncoding\": \"midi_note\", \"minValue\": 3}]}"), new GridBagConstraints(), 0)));
        // Offset 4 lies past a four-byte payload and 0x80 past seven data bits; 0x15 has a gap,
        // and 0x1C is refused without a shift though the dump editor job accepts it with bitShift
        // 2; three bits hold only -4..3 and a four-bit note only 0..15.
        String[][] cases = {
                {"{\"byteOffset\": 4, \"bitMask\": 1}", "invalid dumpeditor parameter bit field"},
                {"{\"byteOffset\": 0, \"bitMask\": \"0x80\"}", "invalid dumpeditor parameter bit field"},
                {"{\"byteOffset\": 0, \"bitMask\": \"zz\"}", "invalid dumpeditor parameter bit field"},
                {"{\"byteOffset\": 0, \"bitMask\": 1, \"bitShift\": 7}", "invalid dumpeditor parameter bit field"},
                {"{\"byteOffset\": 0, \"bitMask\": \"0x15\", \"valueEncoding\": \"twosComplement\"}", "twosComplement requires a contiguous bit mask"},
                {"{\"byteOffset\": 0, \"bitMask\": \"0x1C\", \"valueEncoding\": \"twosComplement\"}", "twosComplement requires a contiguous bit mask"},
                {"{\"byteOffset\": 0, \"bitMask\": \"0x07\", \"valueEncoding\": \"twosComplement\", \"maxValue\": 4}", "invalid twosComplement range"},
                {"{\"byteOffset\": 0, \"bitMask\": \"0x0F\", \"valueEncoding\": \"midiNote\", \"maxValue\": 16}", "invalid midiNote range"}};
        for (String[] c : cases) {
            // onEdt wraps the builder's exception in an IllegalStateException, so the message is
            // read from the cause.
            Exception e = assertThrows(IllegalStateException.class, () -> onEdt(() -> call(app, "buildDumpEditorControl", types,
                    null, json(base + c[0] + "]}"), new GridBagConstraints(), 0)));
            assertEquals(c[1], e.getCause().getMessage(), c[0]);
        }
    }

    @Test
    void k2000MessagesUseSevenBitGroupsAndANibbleChecksum() throws Exception {
        // The last two arguments go out as three seven-bit groups each: 128 as 00 01 00 and 524 as
        // 00 04 0C (4 × 128 + 12).
        assertEquals("F0 07 10 78 00 00 64 00 10 00 01 00 00 04 0C 00 F7",
                hex((byte[]) call(null, "k2000DumpRequest", new Class<?>[]{int.class, int.class, int.class}, 0x90, 128, 524)));
        // Data bytes go out high nibble first, AB FF as 0A 0B 0F 0F, followed by their nibble sum
        // 10 + 11 + 15 + 15 = 51 = 0x33.
        assertEquals("F0 07 01 78 01 00 64 00 10 00 00 00 00 00 02 00 0A 0B 0F 0F 33 F7",
                hex((byte[]) call(null, "k2000LoadObject", new Class<?>[]{int.class, int.class, byte[].class}, 1, 0, new byte[]{(byte) 0xAB, (byte) 0xFF})));
        // Reading three groups from offset 0 uses the low seven bits of each: 0x80 counts as 0, so
        // 0 × 16384 + 4 × 128 + 12 = 524.
        assertEquals(524, call(null, "k2000Field", new Class<?>[]{byte[].class, int.class, int.class}, new byte[]{(byte) 0x80, 0x04, 0x0C}, 0, 3));
    }

    @Test
    void sequencerPresetMustFitTheSequencer() throws Exception {
        Class<?>[] types = {JsonObject.class, int.class};
        // Each value sits at an accepted limit; the cases below step just past tempo 20 and port
        // 40.
        String fields = "\"midiOutputPort\": 40, \"tempoBpm\": 20, \"midiChannel\": 16, \"transposeSemitones\": -24, \"program\": -1, \"velocity\": 1, \"gate\": 99, \"clock\": false, \"transport\": true";
        String steps = "\"sequence\": [{\"note\": 0, \"pause\": false}, {\"note\": 127, \"pause\": true}]";
        // The int argument is the sequencer's step count, 2 here, which the sequence length must
        // match.
        call(null, "validateSequencerPreset", types, json("{" + fields + ", " + steps + "}"), 2);
        String[][] cases = {
                {fields.replace("\"tempoBpm\": 20", "\"tempoBpm\": 19"), steps, "Invalid tempoBpm"},
                {fields.replace("\"midiOutputPort\": 40", "\"midiOutputPort\": 41"), steps, "Invalid midiOutputPort"},
                {fields.replace("\"program\": -1, ", ""), steps, "Missing program"},
                {fields.replace("\"clock\": false", "\"clock\": \"false\""), steps, "Invalid clock"},
                {fields, "\"sequence\": [{\"note\": 0, \"pause\": false}]", "Preset step count does not match"},
                {fields, "\"sequence\": [{\"note\": 0, \"pause\": false}, {\"pause\": true}]", "Invalid step"},
                {fields, "\"sequence\": [{\"note\": 0, \"pause\": false}, {\"note\": 1}]", "Invalid step"}};
        // clock must be a JSON boolean, not the string "false", and each step needs both note and
        // pause.
        for (String[] c : cases) {
            Exception e = assertThrows(IllegalArgumentException.class, () -> call(null, "validateSequencerPreset", types, json("{" + c[0] + ", " + c[1] + "}"), 2));
            assertEquals(c[2], e.getMessage());
        }
    }

    @Test
    void sysExRoutesGoBothWaysForXAndTheFirstRouteNamingAPortWins() throws Exception {
        Class<?> routing = Class.forName("de.pelvavan.PelvaVanApp$SysExRouting");
        Constructor<?> make = routing.getDeclaredConstructors()[0];
        make.setAccessible(true);
        Class<?>[] types = {routing, int.class};
        // As the results show, the arguments turn on route A from 1 to 26, route B from 26 to 1
        // and route X between 1 and 26.
        Object all = make.newInstance(true, 1, 26, true, 26, 1, true, 1, 26);
        // From port 1 both A and X lead to 26; A, checked first, keeps the target.
        assertEquals(Map.of(26, "A"), call(null, "sysExTargets", types, all, 1));
        assertEquals(Map.of(1, "B"), call(null, "sysExTargets", types, all, 26));
        Object several = make.newInstance(true, 2, 5, true, 2, 6, true, 7, 2);
        // Targets come in A, B, X order: from 2, A gives 5, B gives 6 and X, between 7 and 2,
        // gives 7.
        assertEquals(List.of(5, 6, 7), new ArrayList<>(((Map<?, ?>) call(null, "sysExTargets", types, several, 2)).keySet()));
        // X also works backwards: from 7 it gives 2.
        assertEquals(Map.of(2, "X"), call(null, "sysExTargets", types, several, 7));
        Object off = make.newInstance(false, 1, 26, false, 26, 1, false, 1, 26);
        // With every route off no port has a target.
        assertEquals(Map.of(), call(null, "sysExTargets", types, off, 1));
    }
}

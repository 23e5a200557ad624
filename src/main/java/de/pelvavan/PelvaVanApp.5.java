package de.pelvavan;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.pelvavan.usb.UnitorUsbSession;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Path;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

public final class PelvaVanApp extends JFrame {

    private final JComboBox<PluginDef> devicePlugin = new JComboBox<>();
    private volatile SysExRouting sysExRouting = new SysExRouting(
            false, 1, 26,
            false, 26, 1,
            false, 1, 26);

    /**
     * Immutable snapshot of the three SysEx routes; changing a route means replacing the whole
     * record.
     */
    private final record SysExRouting(boolean aEnabled, int aIn, int aOut,
                                    boolean bEnabled, int bIn, int bOut,
                                    boolean xEnabled, int xA, int xB) {}
    private final JPanel deviceCommands = new JPanel(new GridBagLayout());
    private volatile boolean pluginBusy;
    private volatile DumpEditorBinding activeDumpEditor;
    private volatile K2000FxBinding activeK2000Fx;

    private volatile UnitorUsbSession session;

    private record ParameterChoice(String label, int value) {
        /**
         * The combo boxes show the label; the value is what gets sent to the device.
         */
        @Override public String toString() { return label; }
    }

    /**
     * Everything is fixed at load time except the output, which can be changed later.
     */
    private final static class PluginDef {
        private final String name;
        private final JsonArray controls;
        private final Path file;
        private final JsonObject root;
        private int output;
        PluginDef(String name, JsonArray controls, Path file, JsonObject root, int output) {
            this.name = name; this.controls = controls; this.file = file; this.root = root;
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

    private void rebuildPluginControls() {
        // The old K2000 and dump editor bindings are dropped first, so timers and replies that
        // belong to controls about to be removed are ignored.
        activeDumpEditor = null;
        activeK2000Fx = null;
        deviceCommands.removeAll();
        // This one constraints object is shared by every control, so each branch sets gridwidth,
        // weightx and gridy again before adding.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(7, 8, 7, 8);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        PluginDef selected = (PluginDef) devicePlugin.getSelectedItem();
        updateSysExSelector(selected);
        int row = 0;
        if (selected == null) {
            gc.gridx = 0; gc.gridy = 0; gc.weightx = 1;
            deviceCommands.add(new JLabel("No plugins loaded."), gc);
        } else {
            for (JsonElement element : selected.controls()) {
                if (!element.isJsonObject()) continue;
                JsonObject control = element.getAsJsonObject();
                String type = jsonString(control, "controlType", "momentary");
                String label = jsonString(control, "label", "MIDI");
                if ("label".equalsIgnoreCase(type)) {
                    JLabel heading = new JLabel(label);
                    heading.setFont(heading.getFont().deriveFont(Font.BOLD));
                    gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 4; gc.weightx = 1;
                    deviceCommands.add(heading, gc);
                    continue;
                }
                if ("sysexrouter".equalsIgnoreCase(type)) {
                    JLabel heading = new JLabel(label);
                    heading.setFont(heading.getFont().deriveFont(Font.BOLD));
                    gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 4; gc.weightx = 1;
                    deviceCommands.add(heading, gc);
                    // The widgets start from the routing that is current now, so rebuilding the
                    // panel keeps the user's choices.
                    SysExRouting saved = sysExRouting;
                    JComboBox<PortChoice> aIn = sysExPortBox(saved.aIn());
                    JComboBox<PortChoice> aOut = sysExPortBox(saved.aOut());
                    JComboBox<PortChoice> bIn = sysExPortBox(saved.bIn());
                    JComboBox<PortChoice> bOut = sysExPortBox(saved.bOut());
                    JComboBox<PortChoice> xA = sysExPortBox(saved.xA());
                    JComboBox<PortChoice> xB = sysExPortBox(saved.xB());
                    JCheckBox aEnabled = new JCheckBox("Route A", saved.aEnabled());
                    JCheckBox bEnabled = new JCheckBox("Route B", saved.bEnabled());
                    JCheckBox xEnabled = new JCheckBox("Route X", saved.xEnabled());
                    // Every change replaces the whole record rather than one field, so a reader of
                    // the volatile field always sees one consistent set of nine values.
                    Runnable updateRouting = () -> sysExRouting = new SysExRouting(
                            aEnabled.isSelected(), selectedSysExPort(aIn), selectedSysExPort(aOut),
                            bEnabled.isSelected(), selectedSysExPort(bIn), selectedSysExPort(bOut),
                            xEnabled.isSelected(), selectedSysExPort(xA), selectedSysExPort(xB));
                    for (JComboBox<PortChoice> box : List.of(aIn, aOut, bIn, bOut, xA, xB)) {
                        box.addActionListener(ignored -> updateRouting.run());
                    }
                    for (JCheckBox routeBox : List.of(aEnabled, bEnabled, xEnabled)) {
                        routeBox.addActionListener(ignored -> updateRouting.run());
                    }
                    gc.gridwidth = 1;
                    JCheckBox[] rowEnabled = {aEnabled, bEnabled, xEnabled};
                    // Route X puts xA in the input column and xB in the output column; the ⇄ label
                    // marks it as running both ways.
                    List<JComboBox<PortChoice>> inputs = List.of(aIn, bIn, xA);
                    List<JComboBox<PortChoice>> outputs = List.of(aOut, bOut, xB);
                    for (int routeRow = 0; routeRow < 3; routeRow++) {
                        gc.gridx = 0; gc.gridy = row; gc.weightx = 0;
                        deviceCommands.add(rowEnabled[routeRow], gc);
                        gc.gridx = 1; gc.weightx = 0.5;
                        deviceCommands.add(inputs.get(routeRow), gc);
                        gc.gridx = 2; gc.weightx = 0;
                        deviceCommands.add(new JLabel(routeRow == 2 ? "⇄" : "→"), gc);
                        gc.gridx = 3; gc.weightx = 0.5;
                        deviceCommands.add(outputs.get(routeRow), gc);
                        row++;
                    }
                    xA.setBorder(BorderFactory.createTitledBorder("I/O A"));
                    xB.setBorder(BorderFactory.createTitledBorder("I/O B"));
                    xA.setToolTipText("IN A → OUT B");
                    xB.setToolTipText("IN B → OUT A");
                    JLabel note = new JLabel("SysEx only: complete F0…F7 messages. Normal routing is unchanged.");
                    note.setFont(note.getFont().deriveFont(Font.ITALIC, 11f));
                    gc.gridx = 1; gc.gridy = row++; gc.gridwidth = 3; gc.weightx = 1;
                    deviceCommands.add(note, gc);
                    continue;
                }
                if ("radio".equalsIgnoreCase(type)) {
                    JLabel heading = new JLabel(label);
                    heading.setFont(heading.getFont().deriveFont(Font.BOLD));
                    gc.gridy = row; gc.gridx = 0; gc.gridwidth = 1; gc.weightx = 1;
                    deviceCommands.add(heading, gc);
                    ButtonGroup group = new ButtonGroup();
                    JsonArray options = control.has("options") && control.get("options").isJsonArray()
                            ? control.getAsJsonArray("options") : new JsonArray();
                    // Options take columns 1 onward beside the heading, so more than three options
                    // extend past the four columns used by the other rows.
                    int column = 1;
                    for (JsonElement optionElement : options) {
                        if (!optionElement.isJsonObject()) continue;
                        JsonObject option = optionElement.getAsJsonObject();
                        JRadioButton button = new JRadioButton(jsonString(option, "label", "Option"));
                        button.putClientProperty("deviceControl", true);
                        group.add(button);
                        gc.gridx = column++; gc.weightx = 0;
                        deviceCommands.add(button, gc);
                        // Options without an action still join the group but send nothing when
                        // chosen.
                        if (option.has("actionType") || option.has("actions")) {
                            button.addActionListener(ignored -> sendPluginAction(option, group));
                        }
                    }
                    row++;
                    continue;
                }
                if ("toggle".equalsIgnoreCase(type)) {
                    JToggleButton button = new JToggleButton(label);
                    button.setPreferredSize(new Dimension(220, 36));
                    button.putClientProperty("deviceControl", true);
                    JsonObject on = control.has("on") && control.get("on").isJsonObject() ? control.getAsJsonObject("on") : null;
                    JsonObject off = control.has("off") && control.get("off").isJsonObject() ? control.getAsJsonObject("off") : null;
                    button.addActionListener(ignored -> {
                        JsonObject action = button.isSelected() ? on : off;
                        // With no action for the new state the selection is flipped back, so the
                        // button never shows a state that was not sent.
                        if (action == null) {
                            button.setSelected(!button.isSelected());
                            return;
                        }
                        sendPluginAction(action, null);
                    });
                    gc.gridy = row++; gc.gridx = 0; gc.gridwidth = 4; gc.weightx = 0;
                    deviceCommands.add(button, gc);
                    continue;
                }
                if ("momentary".equalsIgnoreCase(type) || "button".equalsIgnoreCase(type)) {
                    JButton button = new JButton(label);
                    button.setPreferredSize(new Dimension(220, 36));
                    button.putClientProperty("deviceControl", true);
                    button.addActionListener(ignored -> sendPluginAction(control, null));
                    gc.gridy = row++; gc.gridx = 0; gc.gridwidth = 4; gc.weightx = 0;
                    deviceCommands.add(button, gc);
                    continue;
                }
                if ("dumpeditor".equalsIgnoreCase(type) || "dump_editor".equalsIgnoreCase(type)) {
                    // These builders return how many grid rows they used; the preset list and
                    // program controls take one row and the step sequencer four.
                    row += buildDumpEditorControl(selected, control, gc, row);
                    continue;
                }
                if ("parameterform".equalsIgnoreCase(type) || "parameter_form".equalsIgnoreCase(type)) {
                    row += buildParameterFormControl(control, gc, row);
                    continue;
                }
                if ("k2000fxcontrol".equalsIgnoreCase(type) || "k2000_fx_control".equalsIgnoreCase(type)) {
                    row += buildK2000FxControl(selected, control, gc, row);
                    continue;
                }
                if ("presetlist".equalsIgnoreCase(type) || "preset_list".equalsIgnoreCase(type)) {
                    buildPresetListControl(selected, control, gc, row);
                    row++;
                    continue;
                }
                if ("kurzweilprogram".equalsIgnoreCase(type) || "kurzweil_program".equalsIgnoreCase(type)) {
                    buildKurzweilProgramControl(selected, control, gc, row);
                    row++;
                    continue;
                }
                if ("stepsequencer".equalsIgnoreCase(type) || "step_sequencer".equalsIgnoreCase(type)) {
                    buildStepSequencerControl(selected, control, gc, row);
                    row += 4;
                    continue;
                }
                JLabel unsupported = new JLabel(label + " · " + type + " is not supported by this version");
                unsupported.setFont(unsupported.getFont().deriveFont(Font.ITALIC));
                gc.gridy = row++; gc.gridx = 0; gc.gridwidth = 4; gc.weightx = 1;
                deviceCommands.add(unsupported, gc);
            }
        }
        // The glue row sits below every control row and takes all spare height, which keeps the
        // controls at the top; this only holds while fewer than 999 rows are built.
        gc.gridy = 999; gc.gridx = 0; gc.gridwidth = 4; gc.weightx = 1; gc.weighty = 1; gc.fill = GridBagConstraints.BOTH;
        deviceCommands.add(Box.createGlue(), gc);
        deviceCommands.revalidate();
        deviceCommands.repaint();
        // New components start enabled, so the enabled state is set again after every rebuild.
        setDeviceControlsEnabled(session != null && !pluginBusy);
    }

    private int buildK2000FxControl(PluginDef plugin, JsonObject control, GridBagConstraints gc, int row) {
        JLabel heading = new JLabel(jsonString(control, "label", "FX MODE"));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        gc.gridx = 0; gc.gridy = row; gc.gridwidth = 4; gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        deviceCommands.add(heading, gc);

        JComboBox<ParameterChoice> mode = new JComboBox<>();
        // AUTO is listed first and selected by default even though its value is 3; the values are
        // what gets sent, not the list positions.
        mode.addItem(new ParameterChoice("AUTO", 3));
        mode.addItem(new ParameterChoice("MASTER", 0));
        mode.addItem(new ParameterChoice("PROGRAM", 1));
        mode.addItem(new ParameterChoice("SETUP", 2));
        mode.setSelectedIndex(0);

        JComboBox<ParameterChoice> channel = new JComboBox<>();
        // Value 0 stands for the current channel; 1 to 16 are MIDI channels.
        channel.addItem(new ParameterChoice("CURRENT", 0));
        for (int midiChannel = 1; midiChannel <= 16; midiChannel++) {
            channel.addItem(new ParameterChoice("CH " + midiChannel, midiChannel));
        }
        selectParameterChoiceValue(channel, jsonInt(control, "defaultFxMidiChannel", 1));
        // The id spinner is limited to 0..0x7F, the range of a SysEx data byte.
        JSpinner sysExId = new JSpinner(new SpinnerNumberModel(jsonInt(control, "sysExDeviceId", 0), 0, 0x7f, 1));

        mode.putClientProperty("deviceControl", true);
        channel.putClientProperty("deviceControl", true);
        sysExId.putClientProperty("deviceControl", true);
        gc.gridy = row + 1; gc.gridx = 0; gc.gridwidth = 1; gc.weightx = 0;
        deviceCommands.add(new JLabel("FX Mode"), gc);
        gc.gridx = 1; gc.weightx = 1;
        deviceCommands.add(mode, gc);
        gc.gridx = 2; gc.weightx = 0;
        deviceCommands.add(new JLabel("FX Channel"), gc);
        gc.gridx = 3; gc.weightx = 1;
        deviceCommands.add(channel, gc);

        JButton read = new JButton("READ FX STATE");
        read.putClientProperty("deviceControl", true);
        JLabel state = new JLabel("Mode not read");
        JLabel signalFlow = new JLabel("K2000 Wet/Dry: --");
        K2000FxBinding binding = new K2000FxBinding(plugin, mode, channel, sysExId, read, state, signalFlow);
        activeK2000Fx = binding;
        read.addActionListener(ignored -> startK2000FxRead(binding, false));
        mode.addActionListener(ignored -> {
            // Mode changes set from code are skipped through suppressModeEvent, and nothing is
            // written while the plugin is busy. The channel list is rebuilt before the write so
            // the write uses a channel that fits the new mode.
            if (!binding.suppressModeEvent && !pluginBusy) {
                populateK2000FxChannels(binding,
                        selectedParameterChoiceValue(mode, 3),
                        selectedParameterChoiceValue(channel, 0));
                writeK2000FxSelection(binding);
            }
        });
        channel.addActionListener(ignored -> {
            if (!binding.suppressChannelEvent && !pluginBusy) {
                writeK2000FxSelection(binding);
            }
        });

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        panel.add(read);
        panel.add(new JLabel("SysEx ID"));
        panel.add(sysExId);
        panel.add(state);
        panel.add(signalFlow);
        gc.gridy = row + 2; gc.gridx = 0; gc.gridwidth = 4; gc.weightx = 1;
        deviceCommands.add(panel, gc);
        // Heading, selector row and button row.
        return 3;
    }

    private static byte[] k2000DirRequest(int sysExId) {
        // Masking the device id to 7 bits keeps it below 0x80, so it can never be read as a status
        // byte inside the message.
        return bytes(0xf0, 0x07, sysExId & 0x7f, 0x78, 0x04,
                0, 0x64, 0x00, 0x10, 0xf7);
    }

    private static byte[] k2000DumpRequest(int sysExId, int offset, int length) {
        // Offset and length are each sent as three 7-bit groups, most significant first, so values
        // up to 2^21 - 1 fit; 524 becomes 0x00, 0x04, 0x0C.
        return bytes(0xf0, 0x07, sysExId & 0x7f, 0x78, 0x00, 0, 0x64, 0x00, 0x10,
                (offset >>> 14) & 0x7f, (offset >>> 7) & 0x7f, offset & 0x7f,
                (length >>> 14) & 0x7f, (length >>> 7) & 0x7f, length & 0x7f,
                0, 0xf7);
    }

    private static byte[] k2000LoadObject(int sysExId, int offset, byte[] data) {
        int length = data.length;
        int checksum = 0;
        // The buffer holds a 16-byte header, two nibble bytes per data byte, one checksum byte and
        // the closing F7; for a 524-byte table that is 16 + 1048 + 2 = 1066 bytes.
        byte[] message = new byte[16 + length * 2 + 2];
        int n = 0;
        message[n++] = (byte) 0xf0;
        message[n++] = 0x07;
        message[n++] = (byte) (sysExId & 0x7f);
        message[n++] = 0x78;
        message[n++] = 0x01;
        message[n++] = 0;
        message[n++] = 0x64;
        message[n++] = 0;
        message[n++] = 0x10;
        message[n++] = (byte) ((offset >>> 14) & 0x7f);
        message[n++] = (byte) ((offset >>> 7) & 0x7f);
        message[n++] = (byte) (offset & 0x7f);
        message[n++] = (byte) ((length >>> 14) & 0x7f);
        message[n++] = (byte) ((length >>> 7) & 0x7f);
        message[n++] = (byte) (length & 0x7f);
        message[n++] = 0;
        // each data byte is sent as two 4-bit nibbles, high nibble first
        for (byte datum : data) {
            int value = datum & 0xff;
            int high = (value >>> 4) & 0x0f;
            int low = value & 0x0f;
            message[n++] = (byte) high;
            message[n++] = (byte) low;
            checksum += high + low;
        }
        // The checksum is the sum of all nibbles kept to 7 bits so it stays a data byte; for data
        // {0xAB} the nibbles are 0x0A and 0x0B and the checksum is 21 (0x15).
        message[n++] = (byte) (checksum & 0x7f);
        message[n] = (byte) 0xf7;
        return message;
    }

    /**
     * Reads a big-endian run of 7-bit groups, the reverse of the offset and length encoding; 0x04,
     * 0x0C gives 4 * 128 + 12 = 524. Up to four groups fit in an int without losing bits, and the
     * caller must keep offset + length within data.
     */
    private static int k2000Field(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 7) | (data[offset + i] & 0x7f);
        }
        return value;
    }

    private void cancelK2000FxTimeout(K2000FxBinding binding) {
        if (binding.stageTimeout != null) {
            binding.stageTimeout.stop();
            binding.stageTimeout = null;
        }
    }

    /**
     * Only one stage timeout exists per binding, since arming a new one stops the old. The action
     * runs only while this binding is still the active one, so a timer that fires after the
     * controls were rebuilt does nothing.
     */
    private void armK2000FxTimeout(K2000FxBinding binding, int millis, Runnable action) {
        cancelK2000FxTimeout(binding);
        Timer timer = new Timer(millis, ignored -> {
            if (binding == activeK2000Fx) action.run();
        });
        timer.setRepeats(false);
        binding.stageTimeout = timer;
        timer.start();
    }

    private void requestK2000MasterDump(K2000FxBinding binding, int sysExId) {
        appendLog("K2000 FX · requesting full Master Table DUMP (" + binding.masterSize + " bytes)");
        sendPluginAction(k2000SysexAction(k2000DumpRequest(sysExId, 0, binding.masterSize)), null);
        armK2000FxTimeout(binding, 5000, () -> {
            // The flags are cleared once the dump arrives, so a timeout that fires after the reply
            // returns without retrying.
            if (!binding.pendingEnable || !binding.awaitingDump) return;
            // One retry is allowed; after the second timeout the pending read is given up and the
            // controls are enabled again according to the session and busy state.
            if (binding.dumpRetries < 1) {
                binding.dumpRetries++;
                binding.state.setText("Reading FX settings · retrying…");
                appendLog("K2000 FX · DUMP timeout · retry 1/1");
                requestK2000MasterDump(binding, sysExId);
            } else {
                binding.state.setText("K2000 did not return FX settings");
                binding.pendingEnable = false;
                binding.awaitingDump = false;
                applyK2000FxControlState(session != null && !pluginBusy);
                appendLog("K2000 FX · DUMP timed out after retry");
            }
        });
    }

    private void sendK2000MasterLoad(K2000FxBinding binding, int sysExId, byte[] data, boolean restore) {
        // The data is cloned so the retry resends exactly the bytes of this attempt even if the
        // caller's array changes.
        binding.pendingLoad = data.clone();
        binding.restoring = restore;
        binding.awaitingAck = true;
        appendLog("K2000 FX · sending Master Table LOAD · " + data.length + " bytes" + (restore ? " · restore" : ""));
        sendPluginAction(k2000SysexAction(k2000LoadObject(sysExId, 0, data)), null);
        armK2000FxTimeout(binding, 5000, () -> {
            if (!binding.awaitingAck) return;
            // One retry, sent after a 750 ms pause instead of at once.
            if (binding.loadRetries < 1) {
                binding.loadRetries++;
                binding.state.setText("Writing FX settings · retrying…");
                appendLog("K2000 FX · LOAD/DACK timeout · retry 1/1 after 750 ms");
                Timer retry = new Timer(750, ignored ->
                        sendK2000MasterLoad(binding, sysExId, binding.pendingLoad, binding.restoring));
                retry.setRepeats(false);
                retry.start();
            } else {
                binding.state.setText("K2000 did not confirm FX settings");
                appendLog("K2000 FX · LOAD sent, but no DACK/DNAK received after retry");
            }
        });
    }

    private void startK2000FxRead(K2000FxBinding binding, boolean initial) {
        // Only one dump or load may be in flight per binding; a read requested while the plugin is
        // busy or a transfer is pending is ignored.
        if (binding != activeK2000Fx || pluginBusy || binding.awaitingDump || binding.awaitingAck) return;
        long now = System.currentTimeMillis();
        // keep at least 100 ms between the last acknowledged write and a new read
        long delay = binding.lastWriteAckMillis > 0L
                ? 100L - (now - binding.lastWriteAckMillis) : 0L;
        // If the last acknowledged write was 30 ms ago the read is put off by 70 ms; the delayed
        // call goes through the same guards again, so it is dropped if the binding was replaced or
        // another transfer started.
        if (delay > 0L) {
            binding.state.setText("Waiting for K2000 FX update…");
            Timer wait = new Timer((int) delay, ignored -> startK2000FxRead(binding, false));
            wait.setRepeats(false);
            wait.start();
            return;
        }
        // All transfer state is reset before the request so flags and retry counts left over from
        // an earlier read or write cannot affect this one.
        cancelK2000FxTimeout(binding);
        binding.pendingEnable = true;
        binding.applySelectedMode = false;
        binding.awaitingInfo = false;
        binding.awaitingDump = true;
        binding.awaitingAck = false;
        binding.restoring = false;
        binding.pendingLoad = null;
        // The master table is always requested from offset 0 with this size.
        binding.masterSize = 524;
        binding.dumpRetries = 0;
        binding.loadRetries = 0;
        binding.state.setText("Reading FX state…");
        requestK2000MasterDump(binding, ((Number) binding.sysexId.getValue()).intValue());
    }

    /**
     * Builds the same action shape a plugin control uses, with the message as a hex string, so
     * generated K2000 messages go through the normal send path.
     */
    private static JsonObject k2000SysexAction(byte[] message) {
        JsonObject action = new JsonObject();
        action.addProperty("actionType", "SysEx");
        action.addProperty("sysExMessage", hex(message));
        return action;
    }

}

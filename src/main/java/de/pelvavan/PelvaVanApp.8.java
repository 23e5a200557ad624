package de.pelvavan;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.pelvavan.usb.UnitorUsbSession;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

public final class PelvaVanApp extends JFrame {
    private final JComboBox<PortChoice> devicePort = new JComboBox<>();
    private final JPanel deviceCommands = new JPanel(new GridBagLayout());
    private final Object pluginLock = new Object();
    /**
     * Written under pluginLock but read unsynchronized by the preset buttons, hence volatile.
     */
    private volatile boolean pluginBusy = false;
    private volatile PluginDef activePlugin = null;
    /**
     * Set on the event thread and read by the running sequencer, hence volatile.
     */
    private volatile boolean pluginStopRequested = false;
    private final JLabel status = new JLabel("Disconnected · 32-byte RX baseline · " + BUILD_LABEL + " · Computer Mode · 40×40 Routing");
    private volatile UnitorUsbSession session;
    private static final class PluginDef {
        private final String name; private final JsonArray controls; private final Path file;
        private final JsonObject root; private int output;
        PluginDef(String name, JsonArray controls, Path file, JsonObject root, int output) {
            this.name = name; this.controls = controls; this.file = file; this.root = root; this.output = output;
        }
        String name() { return name; } JsonArray controls() { return controls; } Path file() { return file; }
        /**
         * Output is the only mutable field.
         */
        JsonObject root() { return root; } int output() { return output; } void setOutput(int output) { this.output = output; }
        @Override public String toString() { return name; }
    }

    private void sendKurzweilProgram(PluginDef def, int channel, int program, String mode) {
        // The volatile session is read once, so a disconnect during the send cannot swap it out
        // mid-call.
        UnitorUsbSession usb = session; if (usb == null || def == null) return;
        // Only ports 1..40 exist in the 40×40 routing.
        int port = selectedDevicePort(); if (port < 1 || port > 40) { status.setText("Plugin: no valid MIDI Out selected"); return; }
        byte[][] messages; try {
            // Channel 1..16 maps to 0..15; the mask keeps the status byte valid, so 17 wraps to 0
            // and 0 wraps to 15.
            int midiChannel = (channel - 1) & 0x0f;
            if ("0-127".equals(mode)) {
                if (program > 127) throw new IllegalArgumentException("0-127 mode accepts Program 0..127 only");
                messages = new byte[][]{bytes(0xc0 | midiChannel, program)};
            } else {
                // Programs above 127 are split into a bank (hundreds) and a number within the bank
                int bank = program / 100, number = program % 100;
                if (bank < 0 || bank > 9) throw new IllegalArgumentException("Program must be 0..999");
                if ("Kurzweil".equals(mode)) messages = new byte[][]{bytes(0xc0 | midiChannel, 100 + bank), bytes(0xc0 | midiChannel, number)};
                else messages = new byte[][]{bytes(0xb0 | midiChannel, 32, bank), bytes(0xc0 | midiChannel, number)};
            }
        } catch (Exception e) { appendLog("K2000 Program ERROR: " + e.getMessage()); status.setText("K2000 Program ERROR · " + e.getMessage()); return; }
        // Test-and-set under the lock, so only one plugin action runs at a time; a second caller
        // beeps and returns without sending.
        synchronized (pluginLock) {
            if (pluginBusy) { Toolkit.getDefaultToolkit().beep(); status.setText("Plugin BUSY · " + (activePlugin == null ? "action running" : activePlugin.name())); return; }
            pluginBusy = true; activePlugin = def;
        }
        setDeviceControlsEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                // Messages go out in array order, so the bank message always precedes the Program
                // Change it applies to.
                for (byte[] message : messages) usb.sendMidiToGlobalPort(port, message);
                return null;
            }
            @Override protected void done() {
                try { get(); status.setText("K2000 Program sent · Plugin IDLE"); }
                catch (Exception e) { appendLog("K2000 Program TX ERROR: " + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage())); }
                finally { synchronized (pluginLock) { pluginBusy = false; activePlugin = null; } setDeviceControlsEnabled(session != null); }
            }
        }.execute();
    }

    private void buildStepSequencerControl(PluginDef def, JsonObject control, GridBagConstraints gbc, int baseRow) {
        int steps = Math.max(1, Math.min(16, jsonInt(control, "stepCount", 16)));
        int channel = Math.max(1, Math.min(16, jsonInt(control, "midiChannel", 1)));
        int tempo = Math.max(20, Math.min(300, jsonInt(control, "tempoBpm", 120)));
        int velocity = Math.max(1, Math.min(127, jsonInt(control, "velocity", 100)));
        int gate = Math.max(1, Math.min(99, jsonInt(control, "gate", 70)));
        int transpose = Math.max(-24, Math.min(24, jsonInt(control, "transposeSemitones", 0)));
        int initialProgram = -1;
        if (control.has("programNumber") && !control.get("programNumber").isJsonNull()) {
            JsonElement value = control.get("programNumber");
            // A number is clamped to 0..127; the string "off" in any case keeps -1, and any other
            // string is parsed, throwing NumberFormatException if it is not numeric.
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) initialProgram = Math.max(0, Math.min(127, value.getAsInt()));
            else if (value.isJsonPrimitive() && !value.getAsString().equalsIgnoreCase("off")) initialProgram = Math.max(0, Math.min(127, Integer.parseInt(value.getAsString())));
        }
        boolean clock = control.has("clock") && control.get("clock").getAsBoolean();
        boolean transportEnabled = control.has("transport") && control.get("transport").getAsBoolean();
        JPanel transport = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        JLabel title = new JLabel(jsonString(control, "label", "Step Sequencer")); title.setFont(title.getFont().deriveFont(Font.BOLD));
        JSpinner tempoSpin = new JSpinner(new SpinnerNumberModel(tempo, 20, 300, 1));
        JSpinner channelSpin = new JSpinner(new SpinnerNumberModel(channel, 1, 16, 1));
        JSpinner transposeSpin = new JSpinner(new SpinnerNumberModel(transpose, -24, 24, 1));
        JComboBox<String> program = new JComboBox<>(); program.addItem("Off");
        for (int i=0; i<128; i++) program.addItem(String.valueOf(i));
        // Index 0 is "Off", so program n sits at index n + 1 and -1 selects Off.
        program.setSelectedIndex(initialProgram < 0 ? 0 : initialProgram + 1);
        JButton startSequencer = new JButton("Start"); JButton stopSequencer = new JButton("Stop");
        startSequencer.putClientProperty("deviceControl", Boolean.TRUE);
        stopSequencer.putClientProperty("deviceControlAlways", Boolean.TRUE);
        program.putClientProperty("deviceControl", Boolean.TRUE);
        stopSequencer.setEnabled(false);
        transport.add(title); transport.add(new JLabel("BPM")); transport.add(tempoSpin);
        transport.add(new JLabel("Ch")); transport.add(channelSpin);
        transport.add(new JLabel("Transpose")); transport.add(transposeSpin);
        transport.add(startSequencer); transport.add(stopSequencer);
        JSeparator programSeparator = new JSeparator(SwingConstants.VERTICAL);
        programSeparator.setPreferredSize(new Dimension(8, 28));
        transport.add(programSeparator); transport.add(new JLabel("Program")); transport.add(program);
        // Set while a preset is being loaded so the program box does not send a Program Change
        final boolean[] preventProgramSend = new boolean[] { false };

        JSpinner velocitySpin = new JSpinner(new SpinnerNumberModel(velocity, 1, 127, 1));
        JSpinner gateSpin = new JSpinner(new SpinnerNumberModel(gate, 1, 99, 1));
        JCheckBox clockBox = new JCheckBox("Clock", clock);
        JCheckBox transportBox = new JCheckBox("Transport", transportEnabled);
        transport.add(new JLabel("Velocity")); transport.add(velocitySpin);
        transport.add(new JLabel("Gate %")); transport.add(gateSpin);
        transport.add(clockBox); transport.add(transportBox);
        for (JComponent component : new JComponent[]{tempoSpin, channelSpin, velocitySpin, gateSpin, clockBox, transportBox}) component.putClientProperty("deviceControl", Boolean.TRUE);
        // GridLayout fills row by row, so all step checkboxes are added first and all note
        // spinners after, which puts each note under its step.
        JPanel grid = new JPanel(new GridLayout(2, steps, 4, 4));
        JSpinner[] notes = new JSpinner[steps]; JCheckBox[] enabled = new JCheckBox[steps];
        // Entries may be "pause", a note number, or an object with note and pause; steps past the
        // array default to note 60, enabled.
        JsonArray loadedSequence = control.has("sequence") && control.get("sequence").isJsonArray() ? control.getAsJsonArray("sequence") : new JsonArray();
        for (int i = 0; i < steps; i++) {
            int note = 60; boolean on = true;
            if (i < loadedSequence.size()) {
                JsonElement item = loadedSequence.get(i);
                if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString() && "pause".equalsIgnoreCase(item.getAsString())) on = false;
                else if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber()) note = item.getAsInt();
                else if (item.isJsonObject()) {
                    JsonObject stepDef = item.getAsJsonObject();
                    if (stepDef.has("pause") && stepDef.get("pause").getAsBoolean()) on = false;
                    if (stepDef.has("note")) note = stepDef.get("note").getAsInt();
                }
            }
            note = Math.max(0, Math.min(127, note)); enabled[i] = new JCheckBox(String.valueOf(i + 1), on); enabled[i].putClientProperty("deviceControl", Boolean.TRUE); notes[i] = new JSpinner(new SpinnerNumberModel(note, 0, 127, 1)); notes[i].putClientProperty("deviceControl", Boolean.TRUE); grid.add(enabled[i]);
        }
        for (JSpinner s : notes) grid.add(s);
        JLabel hint = new JLabel("Unchecked step = pause · Transpose -24…+24 is live · Program Change sends on selection while IDLE" + (clock ? " · MIDI Clock" : "") + (transportEnabled ? " · Start/Stop" : ""));
        hint.setFont(hint.getFont().deriveFont(Font.ITALIC));
        gbc.gridx = 0; gbc.gridy = baseRow; gbc.gridwidth = 4; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        deviceCommands.add(transport, gbc); gbc.gridy = baseRow + 1; deviceCommands.add(grid, gbc); gbc.gridy = baseRow + 2; deviceCommands.add(hint, gbc);
        // All values except transpose are copied as ints at Start; the transpose spinner itself is
        // passed so transpose stays live during playback.
        startSequencer.addActionListener(event -> {
            int[] note = new int[steps]; boolean[] on = new boolean[steps];
            for (int i = 0; i < steps; i++) { note[i] = (Integer) notes[i].getValue(); on[i] = enabled[i].isSelected(); }
            startStepSequencer(def, note, on, (Integer) tempoSpin.getValue(), (Integer) channelSpin.getValue(), (Integer) velocitySpin.getValue(), (Integer) gateSpin.getValue(), clockBox.isSelected(), transportBox.isSelected(), transposeSpin, startSequencer, stopSequencer);
        });
        // Stop only raises the flag; the busy state is not cleared here.
        stopSequencer.addActionListener(event -> { pluginStopRequested = true; status.setText("Step Sequencer stopping…"); });
        JPanel presetRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        JComboBox<String> presets = new JComboBox<>();
        presets.setPreferredSize(new Dimension(210, 28));
        // A deep copy, so Add and Remove edit only this list until Save writes it back into the
        // control.
        JsonArray presetList = control.has("presets") && control.get("presets").isJsonArray() ? control.getAsJsonArray("presets").deepCopy() : new JsonArray();
        for (JsonElement item : presetList) if (item.isJsonObject()) presets.addItem(jsonString(item.getAsJsonObject(), "name", "Preset"));
        // Clears the automatic selection of the first added item; the load listener is attached
        // later, so building never loads a preset.
        presets.setSelectedIndex(-1);
        JButton add = new JButton("Add"), remove = new JButton("Remove"), save = new JButton("Save");
        presetRow.add(new JLabel("Presets")); presetRow.add(presets); for (JButton b : new JButton[]{add, remove, save}) { b.putClientProperty("presetIdle", Boolean.TRUE); presetRow.add(b); }
        presets.putClientProperty("presetIdle", Boolean.TRUE);
        gbc.gridy = baseRow + 3; deviceCommands.add(presetRow, gbc);
        // Program is stored as index - 1, so Off is saved as -1; the output port comes from the
        // shared device port selector.
        Supplier<JsonObject> current = () -> { JsonObject object = new JsonObject(); object.addProperty("midiOutputPort", Integer.valueOf(selectedDevicePort())); object.addProperty("tempoBpm", (Integer) tempoSpin.getValue()); object.addProperty("midiChannel", (Integer) channelSpin.getValue()); object.addProperty("transposeSemitones", (Integer) transposeSpin.getValue()); object.addProperty("program", Integer.valueOf(program.getSelectedIndex() - 1)); object.addProperty("velocity", (Integer) velocitySpin.getValue()); object.addProperty("gate", (Integer) gateSpin.getValue()); object.addProperty("clock", Boolean.valueOf(clockBox.isSelected())); object.addProperty("transport", Boolean.valueOf(transportBox.isSelected())); JsonArray value = new JsonArray(); for (int i=0;i<steps;i++){JsonObject step=new JsonObject();step.addProperty("note",(Integer)notes[i].getValue());step.addProperty("pause",Boolean.valueOf(!enabled[i].isSelected()));value.add(step);} object.add("sequence",value); return object; };
        // Overwrites the selected preset with the current UI state, keeping its name.
        Runnable selectPreset = () -> { int index = presets.getSelectedIndex(); if (index < 0) return; JsonObject object = current.get(); object.addProperty("name", presets.getItemAt(index)); presetList.set(index, object); };
        add.addActionListener(event -> {
            if (pluginBusy) return;
            String name = JOptionPane.showInputDialog(PelvaVanApp.this, "Preset name (e.g. Bass or Drums)", "Add Sequencer Preset", JOptionPane.PLAIN_MESSAGE);
            if (name == null || name.trim().isEmpty()) return;
            name = name.trim();
            // Preset names must be unique, ignoring case.
            for (int i = 0; i < presets.getItemCount(); i++) if (name.equalsIgnoreCase(presets.getItemAt(i))) { JOptionPane.showMessageDialog(PelvaVanApp.this, "A preset with this name already exists."); return; }
            // Selecting the new entry fires the load listener, which re-applies the values just
            // captured.
            JsonObject object = current.get(); object.addProperty("name", name); presetList.add(object); presets.addItem(name); presets.setSelectedIndex(presetList.size() - 1); status.setText("Preset added · Save to keep it");
        });
        remove.addActionListener(event -> {
            if (pluginBusy) return;
            int index = presets.getSelectedIndex(); if (index < 0) return;
            // presetList and the combo share indices, so both removals use the same index.
            presetList.remove(index); presets.removeItemAt(index); status.setText("Preset removed · Save to keep the list");
        });
        save.addActionListener(event -> {
            if (pluginBusy) return;
            // Saving first captures the current UI into the selected preset, and keeps the old
            // array to restore if writing fails.
            if (presets.getSelectedIndex() >= 0) selectPreset.run(); JsonElement previous = control.get("presets");
            try { control.add("presets", presetList.deepCopy()); saveSequencerPresets(def); status.setText("Sequencer presets saved · current Output included"); }
            catch (Exception e) {
                // Restores the previous presets so the in-memory definition keeps matching the
                // file on disk.
                if (previous == null) control.remove("presets"); else control.add("presets", previous);
                appendLog("Save Sequencer Presets ERROR: " + e.getMessage());
                JOptionPane.showMessageDialog(PelvaVanApp.this, "Could not save presets: " + e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
            }
        });
        presets.addActionListener(event -> {
            if (pluginBusy) { status.setText("Stop the sequencer before loading a preset"); return; }
            int index=presets.getSelectedIndex(); if(index<0) return;
            try {
                JsonObject preset = presetList.get(index).getAsJsonObject();
                // Validation runs before any widget changes, so a rejected preset leaves the UI as
                // it was.
                validateSequencerPreset(preset, steps);
                // Set only after validation; the finally block clears it even when loading throws.
                preventProgramSend[0] = true;
                tempoSpin.setValue(jsonInt(preset, "tempoBpm", 120)); channelSpin.setValue(jsonInt(preset, "midiChannel", 1));
                transposeSpin.setValue(jsonInt(preset, "transposeSemitones", 0));
                program.setSelectedIndex(jsonInt(preset, "program", -1) + 1); velocitySpin.setValue(jsonInt(preset, "velocity", 100));
                gateSpin.setValue(jsonInt(preset, "gate", 70)); clockBox.setSelected(preset.get("clock").getAsBoolean()); transportBox.setSelected(preset.get("transport").getAsBoolean());
                JsonArray sequence = preset.getAsJsonArray("sequence");
                for (int i=0;i<steps;i++) { JsonObject item=sequence.get(i).getAsJsonObject(); notes[i].setValue(jsonInt(item,"note",60)); enabled[i].setSelected(!item.get("pause").getAsBoolean()); }
                // Output port N maps to combo index N - 1.
                devicePort.setSelectedIndex(jsonInt(preset, "midiOutputPort", 1)-1);
                status.setText("Preset loaded · " + jsonString(preset,"name","Preset") + " · Output " + jsonInt(preset, "midiOutputPort", 1) + " · stopped");
            } catch (Exception e) { appendLog("Load Sequencer Preset ERROR: " + e.getMessage()); JOptionPane.showMessageDialog(PelvaVanApp.this, "Could not load preset: " + e.getMessage()); }
            finally { preventProgramSend[0] = false; }
        });
        program.addActionListener(event -> {
            // Off only updates the status; nothing is sent while a plugin action is running.
            if (preventProgramSend[0]) return; int value = program.getSelectedIndex() - 1; if (value < 0) { status.setText("Program Change is Off"); return; } if (pluginBusy) return;
            JsonObject action = new JsonObject(); action.addProperty("actionType", "ProgramChange"); action.addProperty("midiChannel", (Integer) channelSpin.getValue()); action.addProperty("programNumber", Integer.valueOf(value)); sendPluginAction(action, null);
        });
    }

    private static void validateSequencerPreset(JsonObject preset, int steps) {
        String[] ints = {"midiOutputPort", "tempoBpm", "midiChannel", "transposeSemitones", "program", "velocity", "gate"};
        // Ranges match the spinners; program -1 means Off and ports run 1..40.
        int[] min = {1, 20, 1, -24, -1, 1, 1}, max = {40, 300, 16, 24, 127, 127, 99};
        for (int i=0;i<ints.length;i++) { if (!preset.has(ints[i])) throw new IllegalArgumentException("Missing " + ints[i]); int v=preset.get(ints[i]).getAsInt(); if(v<min[i]||v>max[i]) throw new IllegalArgumentException("Invalid " + ints[i]); }
        for (String key : new String[]{"clock", "transport"}) if (!preset.has(key) || !preset.get(key).isJsonPrimitive() || !preset.getAsJsonPrimitive(key).isBoolean()) throw new IllegalArgumentException("Invalid " + key);
        JsonArray sequence = preset.getAsJsonArray("sequence");
        if (sequence == null || sequence.size() != steps) throw new IllegalArgumentException("Preset step count does not match");
        // The default -1 makes a missing note fail the range check.
        for (JsonElement element : sequence) { JsonObject step=element.getAsJsonObject(); int note=jsonInt(step,"note",-1); if(note<0||note>127||!step.has("pause")||!step.getAsJsonPrimitive("pause").isBoolean()) throw new IllegalArgumentException("Invalid step"); }
    }

    private static void saveSequencerPresets(PluginDef def) throws IOException {
        // The temp file sits in the target's directory so the move stays on one filesystem and can
        // be atomic.
        Path target = def.file().toAbsolutePath(); Path temp = Files.createTempFile(target.getParent(), "sequencer-presets-", ".tmp");
        try {
            // The whole plugin root is written, not just this control; HTML escaping is off so
            // characters such as < and & stay literal.
            String json = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(def.root()) + System.lineSeparator();
            Files.writeString(temp, json, StandardCharsets.UTF_8);
            // An atomic replace means a reader sees either the old file or the new one, never a
            // partial write; otherwise it falls back to a plain replace.
            try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }

    // Sleeps in short slices until System.nanoTime() reaches the given deadline
    private static void waitUntil(long target) throws InterruptedException {
        while (true) {
            // Comparing a difference rather than raw values keeps this correct if nanoTime wraps.
            long remaining = target - System.nanoTime(); if (remaining <= 0) return;
            // With more than 2 ms left, whole-millisecond sleeps are used; the last stretch uses
            // sub-millisecond sleeps.
            if (remaining > 2_000_000) { Thread.sleep(1); continue; }
            // Thread.sleep accepts at most 999_999 extra nanoseconds; the 100 µs floor avoids
            // spinning, so 50 µs remaining still sleeps about 100 µs.
            Thread.sleep(0, (int) Math.min(999_999, Math.max(100_000, remaining)));
        }
    }
}

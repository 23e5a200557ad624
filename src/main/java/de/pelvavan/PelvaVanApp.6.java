package de.pelvavan;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.pelvavan.usb.UnitorUsbSession;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class PelvaVanApp extends JFrame {
    private final JComboBox<PluginDef> devicePlugin = new JComboBox<>();
    private final JPanel deviceCommands = new JPanel(new GridBagLayout());
    private volatile boolean pluginBusy = false;
    private volatile K2000FxBinding activeK2000Fx = null;
    private volatile UnitorUsbSession session;

    private static final class PluginDef {
        private final String name; private final JsonArray controls; private final Path file; private final JsonObject root; private int output;
        PluginDef(String name, JsonArray controls, Path file, JsonObject root, int output){this.name=name;this.controls=controls;this.file=file;this.root=root;this.output=output;}
        String name(){return name;}
        JsonArray controls(){return controls;}
        Path file(){return file;}
        JsonObject root(){return root;}
        int output(){return output;}
        void setOutput(int output){this.output=output;}
        @Override public String toString(){return name;}
    }

    /**
     * Handles one incoming SysEx message for the active K2000 FX binding. It is dropped unless the
     * binding's plugin is still selected and the message came from the selected port. The frame
     * must start with F0, end with F7 and carry the binding's device ID in byte 2.
     */
    private void handleK2000FxSysEx(int port, byte[] data) {
        K2000FxBinding binding = activeK2000Fx;
        if (binding == null || data == null || data.length < 6) return;
        if ((PluginDef) devicePlugin.getSelectedItem() != binding.plugin || port != selectedDevicePort()) return;
        // SysEx data bytes are 7-bit, so the ID is masked to match byte 2.
        int id = ((Number) binding.sysexId.getValue()).intValue() & 0x7F;
        if ((data[0] & 0xFF) != 0xF0 || (data[data.length - 1] & 0xFF) != 0xF7
                || (data[1] & 0xFF) != 0x07 || (data[2] & 0x7F) != id || (data[3] & 0xFF) != 0x78) return;
        int type = data[4] & 0x7F;
        appendLog("K2000 FX RX · msg=" + String.format("%02X", type) + " · " + data.length + " bytes");
        // The size reply counts only while an enable is pending and the info stage is still open.
        // Any other time it is ignored.
        if (type == 0x05 && binding.pendingEnable && binding.awaitingInfo) {
            if (data.length < 14) return;
            if (k2000Field(data, 5, 2) != 100 || k2000Field(data, 7, 2) != 16) return;
            int size = k2000Field(data, 9, 3);
            // A size outside 1..0xFFFF stops the exchange here. The stage timeout is left running.
            if (size <= 0 || size > 0xFFFF) { binding.state.setText("K2000 FX settings not available"); appendLog("K2000 FX · invalid Master Table size: " + size); return; }
            cancelK2000FxTimeout(binding);
            binding.masterSize = size; binding.awaitingInfo = false; binding.awaitingDump = true; binding.dumpRetries = 0; binding.state.setText("Reading FX settings…");
            appendLog("K2000 FX · Master Table size " + size + " bytes · requesting full DUMP");
            // The dump request is deferred to the Swing event thread rather than sent from inside
            // this handler.
            SwingUtilities.invokeLater(() -> requestK2000MasterDump(binding, id));
        } else if (type == 0x01 && binding.pendingEnable && binding.awaitingDump) {
            if (data.length < 18) return;
            if (k2000Field(data, 5, 2) != 100 || k2000Field(data, 7, 2) != 16) return;
            int bank = k2000Field(data, 9, 3); int dumpSize = k2000Field(data, 12, 3); int table = data[15] & 0x7F;
            // Only a full dump of bank 0, table 0 with exactly the size reported earlier is
            // accepted.
            if (bank != 0 || dumpSize <= 0 || dumpSize != binding.masterSize || table != 0) return;
            // There are 16 header bytes, two nibble bytes per data byte, then the checksum and F7.
            // For example, a size of 30 gives 76 encoded bytes and a total length of 78.
            int encoded = 16 + dumpSize * 2; int expected = encoded + 2;
            if (data.length != expected) { appendLog("K2000 FX · unexpected DUMP length " + data.length + " expected " + expected); return; }
            // Each byte arrives as two nibbles; the checksum is the sum of all nibbles.
            byte[] master = new byte[dumpSize]; int position = 16; int sum = 0;
            for (int i = 0; i < master.length; i++) { int hi = data[position++] & 0x0F; int lo = data[position++] & 0x0F; sum += hi + lo; master[i] = (byte) ((hi << 4) | lo); }
            // Only the low 7 bits of the nibble sum are compared with the checksum byte.
            if ((sum & 0x7F) != (data[position] & 0x7F)) { binding.state.setText("FX settings checksum error"); appendLog("K2000 FX · DUMP checksum mismatch"); return; }
            // Bytes 25, 28 and 29 are read below, so at least 30 bytes are needed.
            if (master.length <= 29) { binding.state.setText("FX settings data invalid"); appendLog("K2000 FX · FX settings data invalid for FX fields"); return; }
            // suppressModeEvent keeps the mode box listener from treating this programmatic
            // selection as a user change. The finally block clears it even if the selection
            // throws.
            cancelK2000FxTimeout(binding); int mode = master[25] & 0x03; int channel = master[29] & 0xFF; binding.awaitingDump = false; binding.loadRetries = 0; binding.cachedMaster = master.clone(); int wetDryCc = master[28] & 0xFF; updateK2000WetDryDisplay(binding, wetDryCc); binding.suppressModeEvent = true; try { selectParameterChoiceValue(binding.mode, mode); } finally { binding.suppressModeEvent = false; }
            // FX counts as enabled only in mode 0 with a channel of 1..16.
            populateK2000FxChannels(binding, mode, channel); binding.fxEnabled = mode == 0 && channel >= 1 && channel <= 16; binding.pendingEnable = false;
            binding.state.setText(modeName(mode) + " / " + fxChannelName(mode, channel)); applyK2000FxControlState(session != null && !pluginBusy);
            appendLog("K2000 FX · read mode=" + modeName(mode) + " channel=" + channel + " wet/dry=" + wetDryCc);
        } else if ((type == 0x02 || type == 0x03) && binding.awaitingAck) {
            if (data.length < 16) return;
            if (k2000Field(data, 5, 2) != 100 || k2000Field(data, 7, 2) != 16) return;
            cancelK2000FxTimeout(binding); binding.awaitingAck = false; binding.pendingLoad = null; binding.pendingEnable = false;
            if (type == 0x02) {
                // After an ack, the cache holds exactly what was written, so the next write starts
                // from it.
                if (binding.lastWriteMaster != null) binding.cachedMaster = binding.lastWriteMaster.clone();
                binding.lastWriteAckMillis = System.currentTimeMillis();
                binding.fxEnabled = binding.targetMode == 0 && binding.targetChannel >= 1 && binding.targetChannel <= 16;
                binding.state.setText(modeName(binding.targetMode) + " / " + fxChannelName(binding.targetMode, binding.targetChannel));
                applyK2000FxControlState(session != null && !pluginBusy);
                appendLog("K2000 FX · mode set to " + modeName(binding.targetMode) + " channel=" + binding.targetChannel);
            } else {
                // The reject code is the byte before F7 and is read only when the message has at
                // least 17 bytes. Otherwise -1 is shown.
                int code = data.length >= 17 ? data[data.length - 2] & 0x7F : -1; binding.state.setText("K2000 rejected FX mode · code " + code); appendLog("K2000 FX · DNAK code " + code);
            }
        }
    }

    /**
     * Nothing is written while another exchange is in flight or a plugin action is busy. A write
     * also needs a Master Table cached by a prior read.
     */
    private void writeK2000FxSelection(K2000FxBinding binding) {
        if (binding != activeK2000Fx || pluginBusy || binding.awaitingDump || binding.awaitingAck) return;
        if (binding.cachedMaster == null || binding.cachedMaster.length <= 29) {
            binding.state.setText("READ FX STATE first");
            appendLog("K2000 FX · write ignored · no cached Master Table; use READ FX STATE first");
            return;
        }
        int mode = selectedParameterChoiceValue(binding.mode, 3); int channel = selectedParameterChoiceValue(binding.channel, 0); int id = ((Number) binding.sysexId.getValue()).intValue();
        // Only bits 0-1 of byte 25 and all of byte 29 change. For example, 0x5E with mode 1
        // becomes 0x5D.
        byte[] master = binding.cachedMaster.clone(); master[25] = (byte)((master[25] & 0xFC) | (mode & 0x03)); master[29] = (byte)channel;
        binding.targetMode = mode; binding.targetChannel = channel; binding.loadRetries = 0; binding.restoring = false;
        binding.lastWriteMaster = master.clone(); binding.state.setText("Setting " + modeName(mode) + " / " + fxChannelName(mode, channel) + "…");
        markK2000WetDryAsLastRead(binding); sendK2000MasterLoad(binding, id, master, false);
    }

    /**
     * Only the low two bits count, so mode 3 and any other unmatched value show as AUTO.
     */
    private static String modeName(int mode) { return switch (mode & 0x03) { case 0 -> "MASTER"; case 1 -> "PROGRAM"; case 2 -> "SETUP"; default -> "AUTO"; }; }
    private static int selectedParameterChoiceValue(JComboBox<ParameterChoice> box, int fallback) { return box.getSelectedItem() instanceof ParameterChoice choice ? choice.value() : fallback; }
    /**
     * Channel 0 reads NONE in modes 0 and 2 and CURRENT in the other modes.
     */
    private static String fxChannelName(int mode, int channel) { if (channel == 0) return mode == 0 || mode == 2 ? "NONE" : "CURRENT"; return "CH " + channel; }
    /**
     * Rebuilds the channel list for a mode. Mode 2 offers only NONE. Other modes add CH 1..16, and
     * the requested channel is clamped to 0..16.
     */
    private void populateK2000FxChannels(K2000FxBinding binding, int mode, int channel) {
        // Stops the channel listener from reacting to the removals, additions and selection below.
        binding.suppressChannelEvent = true;
        try {
            binding.channel.removeAllItems();
            if (mode == 0 || mode == 2) binding.channel.addItem(new ParameterChoice("NONE", 0)); else binding.channel.addItem(new ParameterChoice("CURRENT", 0));
            if (mode != 2) for (int i = 1; i <= 16; i++) binding.channel.addItem(new ParameterChoice("CH " + i, i));
            selectParameterChoiceValue(binding.channel, mode == 2 ? 0 : Math.max(0, Math.min(16, channel)));
        } finally { binding.suppressChannelEvent = false; }
    }
    /**
     * If no item has the value, the current selection is left unchanged.
     */
    private static void selectParameterChoiceValue(JComboBox<ParameterChoice> box, int value) { for (int i = 0; i < box.getItemCount(); i++) if (box.getItemAt(i).value() == value) { box.setSelectedIndex(i); return; } }
    /**
     * Negative values are shown as 0. lastReadWetDry starts at -1 until a dump has been read.
     */
    private void updateK2000WetDryDisplay(K2000FxBinding binding, int value) { binding.lastReadWetDry = Math.max(0, value); binding.wetDry.setText("K2000 Wet/Dry: " + binding.lastReadWetDry); }
    /**
     * The "(last READ)" note appears only once a value has been read.
     */
    private void markK2000WetDryAsLastRead(K2000FxBinding binding) { if (binding.lastReadWetDry >= 0) binding.wetDry.setText("K2000 Wet/Dry: " + binding.lastReadWetDry + " (last READ)"); }

    /**
     * Per-plugin K2000 FX state. awaitingInfo, then awaitingDump, run in sequence during a read,
     * and awaitingAck covers a write. Stage fields are volatile because the SysEx handler and the
     * UI both touch them.
     */
    private static final class K2000FxBinding { final PluginDef plugin; final JComboBox<ParameterChoice> mode; final JComboBox<ParameterChoice> channel; final JSpinner sysexId; final JButton read; final JLabel state; final JLabel wetDry;
        volatile JSpinner wetDryCcSpinner; volatile boolean pendingEnable; volatile boolean applySelectedMode; volatile boolean awaitingInfo; volatile boolean awaitingDump; volatile boolean awaitingAck; volatile boolean restoring; volatile boolean fxEnabled; volatile boolean suppressModeEvent; volatile boolean suppressChannelEvent; volatile int masterSize; volatile int dumpRetries; volatile int loadRetries; volatile int targetMode=3; volatile int targetChannel=1; volatile int lastReadWetDry=-1; volatile long lastWriteAckMillis; volatile byte[] pendingLoad; volatile byte[] cachedMaster; volatile byte[] lastWriteMaster; volatile Timer stageTimeout;
        K2000FxBinding(PluginDef plugin, JComboBox<ParameterChoice> mode, JComboBox<ParameterChoice> channel, JSpinner sysexId, JButton read, JLabel state, JLabel wetDry){this.plugin=plugin;this.mode=mode;this.channel=channel;this.sysexId=sysexId;this.read=read;this.state=state;this.wetDry=wetDry;}
    }

    /**
     * Adds a titled form built from meta's "fields" to deviceCommands. Returns the number of grid
     * rows it used.
     */
    private int buildParameterFormControl(JsonObject meta, GridBagConstraints constraints, int row) {
        int start = row;
        String title = jsonString(meta, "label", "Parameters");
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        constraints.gridx=0; constraints.gridy=row; constraints.gridwidth=4; constraints.weightx=1; constraints.fill=GridBagConstraints.HORIZONTAL; deviceCommands.add(titleLabel,constraints); row++;
        Map<String,JComponent> editors = new LinkedHashMap<>(); Map<String,JsonObject> fieldsById=new LinkedHashMap<>();
        JsonArray fields = meta.has("fields") && meta.get("fields").isJsonArray() ? meta.getAsJsonArray("fields") : new JsonArray();
        for (JsonElement element : fields) {
            if (!element.isJsonObject()) continue;
            JsonObject field=element.getAsJsonObject();
            // Fields without an id get no editor.
            String id=jsonString(field,"id","").trim(); if(id.isEmpty()) continue;
            // Any fieldType other than choice or select becomes a spinner. It defaults to 0..127,
            // with step at least 1 and the default clamped into range.
            String label=jsonString(field,"label",id); String type=jsonString(field,"fieldType","integer").trim().toLowerCase(); JComponent editor;
            // Non-object options are skipped without advancing index, so index stays in step with
            // the combo. If several options match the default, the last one is selected.
            if("choice".equals(type)||"select".equals(type)){ JComboBox<ParameterChoice> choice=new JComboBox<>(); JsonArray options=field.has("options")&&field.get("options").isJsonArray()?field.getAsJsonArray("options"):new JsonArray(); int defaultValue=jsonInt(field,"defaultValue",0); int selected=-1; int index=0; for(JsonElement o:options){ if(!o.isJsonObject()) continue; JsonObject option=o.getAsJsonObject(); int value=jsonInt(option,"value",0); choice.addItem(new ParameterChoice(jsonString(option,"label",Integer.toString(value)),value)); if(value==defaultValue)selected=index; index++; } if(selected>=0)choice.setSelectedIndex(selected); editor=choice; }
            else { int min=jsonInt(field,"min",0); int max=jsonInt(field,"max",127); int step=Math.max(1,jsonInt(field,"step",1)); int value=Math.max(min,Math.min(max,jsonInt(field,"defaultValue",min))); editor=new JSpinner(new SpinnerNumberModel(value,min,max,step)); }
            editor.putClientProperty("deviceControl",Boolean.TRUE); editors.put(id,editor); fieldsById.put(id,field);
            // The "effect" spinner is bound to the active K2000 binding and starts disabled.
            if ("effect".equals(id) && editor instanceof JSpinner fxControl && activeK2000Fx != null) { activeK2000Fx.wetDryCcSpinner = fxControl; fxControl.setEnabled(false); }
            constraints.gridy=row; constraints.gridx=0; constraints.gridwidth=1; constraints.weightx=0; deviceCommands.add(new JLabel(label),constraints); constraints.gridx=1; constraints.gridwidth=3; constraints.weightx=1; deviceCommands.add(editor,constraints); row++;
        }
        JButton send=new JButton(jsonString(meta,"sendButtonLabel","SEND")); send.putClientProperty("deviceControl",Boolean.TRUE);
        send.addActionListener(event -> {
            // Values are collected in field order. An empty choice throws, and the catch below
            // logs it and beeps.
            try { Map<String,Integer> values=new LinkedHashMap<>(); for(Map.Entry<String,JComponent> entry:editors.entrySet()){ JComponent editor=entry.getValue(); int value; if(editor instanceof JComboBox<?> box){ Object selected=box.getSelectedItem(); if(!(selected instanceof ParameterChoice choice)) throw new IllegalArgumentException("No value selected for "+entry.getKey()); value=choice.value(); } else if(editor instanceof JSpinner spinner) value=((Number)spinner.getValue()).intValue(); else throw new IllegalArgumentException("Unsupported parameter editor"); values.put(entry.getKey(),value); }
                // The 0..127 clamp applies only to the logged CC91 value.
                if(meta.has("actionType")||meta.has("actions")){ JsonObject resolved=resolveParameterFormElement(meta,values,fieldsById).getAsJsonObject(); sendPluginAction(resolved,null); if(activeK2000Fx!=null&&activeK2000Fx.fxEnabled&&values.containsKey("effect")){ PluginDef selectedPlugin=(PluginDef)devicePlugin.getSelectedItem(); if(selectedPlugin==activeK2000Fx.plugin){ appendLog("K2000 FX · CC91 sent="+Math.max(0,Math.min(127,values.get("effect")))); } } } else throw new IllegalArgumentException("parameterform requires actionType or actions"); }
            catch(Exception e){ appendLog("Parameter Form ERROR: "+e.getMessage()); Toolkit.getDefaultToolkit().beep(); }
        });
        constraints.gridy=row; constraints.gridx=0; constraints.gridwidth=4; constraints.weightx=0; deviceCommands.add(send,constraints); return row+1-start;
    }

    private record ParameterChoice(String label,int value){ @Override public String toString(){ return label; } }

    /**
     * Returns a resolved copy of the element tree. A string that is exactly ${id} becomes a
     * number. Inside longer strings, ${id} becomes two hex digits of the low 7 bits, so 200
     * becomes "48". nibblePair ${id.nibbles} puts the low nibble first, so 0xA3 gives "03 0A".
     * signedMagnitude -5 gives ${id.abs} "05" and ${id.direction} "01". Any leftover ${ throws.
     */
    private JsonElement resolveParameterFormElement(JsonElement source, Map<String,Integer> values, Map<String,JsonObject> fieldsById) {
        if(source.isJsonObject()){ JsonObject out=new JsonObject(); for(Map.Entry<String,JsonElement> entry:source.getAsJsonObject().entrySet()) out.add(entry.getKey(),resolveParameterFormElement(entry.getValue(),values,fieldsById)); return out; }
        if(source.isJsonArray()){ JsonArray out=new JsonArray(); for(JsonElement element:source.getAsJsonArray()) out.add(resolveParameterFormElement(element,values,fieldsById)); return out; }
        if(source.isJsonPrimitive()&&source.getAsJsonPrimitive().isString()){
            String value=source.getAsString();
            for(Map.Entry<String,Integer> entry:values.entrySet()) if(value.equals("${"+entry.getKey()+"}")) return new JsonPrimitive(entry.getValue());
            for(Map.Entry<String,Integer> entry:values.entrySet()){ String id=entry.getKey(); int number=entry.getValue(); value=value.replace("${"+id+"}",String.format("%02X",number&0x7F)); JsonObject field=fieldsById.get(id); String encoding=field==null?"":jsonString(field,"valueEncoding",""); if("nibblePair".equalsIgnoreCase(encoding)){ if(number<0||number>255) throw new IllegalArgumentException("Nibble pair value outside 0..255: "+id); value=value.replace("${"+id+".nibbles}",String.format("%02X %02X",number&0x0F,(number>>>4)&0x0F)); } if("signedMagnitude".equalsIgnoreCase(encoding)||"signed_magnitude".equalsIgnoreCase(encoding)){ value=value.replace("${"+id+".abs}",String.format("%02X",Math.abs(number)&0x7F)).replace("${"+id+".direction}",String.format("%02X",number<0?1:0)); } }
            if(value.contains("${")) throw new IllegalArgumentException("Unresolved parameter placeholder in: "+value); return new JsonPrimitive(value);
        }
        // Numbers, booleans and nulls are copied unchanged.
        return source.deepCopy();
    }

    /**
     * Accepts a JSON number, a decimal string or a 0x-prefixed hex string. Unparsable text returns
     * the fallback.
     */
    private int jsonFlexibleInt(JsonObject object, String key, int fallback) {
        if(object==null||!object.has(key)) return fallback; JsonElement element=object.get(key); if(element.isJsonPrimitive()&&element.getAsJsonPrimitive().isNumber()) return element.getAsInt();
        String value=element.getAsString().trim(); try { return value.toLowerCase().startsWith("0x") ? Integer.parseInt(value.substring(2),16) : Integer.parseInt(value); } catch(Exception ignored) { return fallback; }
    }
}

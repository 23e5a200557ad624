package de.pelvavan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Font;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class PelvaVanApp extends JFrame {
    private final JComboBox<PluginDef> devicePlugin = new JComboBox<>();
    private final JComboBox<PortChoice> devicePort = new JComboBox<>();
    private final JLabel deviceOutputLabel = new JLabel("MIDI OUT:");
    private final JComboBox<String> sysExPreset = new JComboBox<>();
    private final JButton saveSysExPreset = new JButton("Save Routing…");

    private record SysExRouting(boolean aEnabled,int aIn,int aOut,boolean bEnabled,int bIn,int bOut,boolean xEnabled,int xA,int xB) {}
    private boolean restoringSysExPreset = false;
    /**
     * Default routing: A 1→26, B 26→1, cross 1↔26, all switched off.
     */
    private volatile SysExRouting sysExRouting = new SysExRouting(false,1,26,false,26,1,false,1,26);
    private final List<PluginDef> plugins = new ArrayList<>();
    private volatile boolean suppressPluginSelection = false;
    private volatile PluginDef pendingPluginAfterFxDisable = null;
    private volatile boolean pendingCloseAfterFxDisable = false;

    private record PortChoice(int port, String label) { @Override public String toString() { return label; } }
    private static final class PluginDef {
        private final String name; private final JsonArray controls; private final Path file; private final JsonObject root; private int output;
        PluginDef(String name, JsonArray controls,Path file,JsonObject root,int output) { this.name=name; this.controls=controls; this.file=file; this.root=root; this.output=output; }
        String name() { return name; } JsonArray controls() { return controls; } Path file() { return file; } JsonObject root() { return root; } int output() { return output; } void setOutput(int value) { output=value; } @Override public String toString() { return name; }
    }

    /**
     * Closing takes precedence over a pending plugin switch. Both fields are cleared before
     * scheduling, so a second call does nothing.
     */
    private void continueAfterAutomaticFxDisable() {
        if (pendingCloseAfterFxDisable) {
            pendingCloseAfterFxDisable = false;
            pendingPluginAfterFxDisable = null;
            SwingUtilities.invokeLater(() -> disconnectUsb(true));
            return;
        }
        PluginDef plugin = pendingPluginAfterFxDisable;
        pendingPluginAfterFxDisable = null;
        if (plugin != null) SwingUtilities.invokeLater(() -> {
            // The flag marks this selection as programmatic and is reset in finally even if
            // selection throws. Controls and output are then rebuilt here directly.
            suppressPluginSelection = true;
            try { devicePlugin.setSelectedItem(plugin); } finally { suppressPluginSelection = false; }
            rebuildPluginControls(); restorePluginOutput();
        });
    }

    private static void requirePluginV2(JsonObject root) {
        if (!root.has("schemaVersion") || root.get("schemaVersion").getAsInt() != 2) throw new IllegalArgumentException("Only plugin schemaVersion 2 is supported");
        if (!root.has("pluginName")) throw new IllegalArgumentException("v2 requires pluginName");
        // Plugins without controls, or with only a SysEx router, need no MIDI output port
        boolean systemPlugin = !(root.has("controls") && root.getAsJsonArray("controls").size() != 0);
        if (root.has("controls") && root.get("controls").isJsonArray()) {
            JsonArray controls=root.getAsJsonArray("controls");
            // A plugin whose only control is a SysEx router counts as a system plugin, so
            // midiOutputPort stays optional.
            if (controls.size()==1 && controls.get(0).isJsonObject() && "sysexrouter".equalsIgnoreCase(jsonString(controls.get(0).getAsJsonObject(),"controlType",""))) systemPlugin=true;
        }
        if (!systemPlugin && !root.has("midiOutputPort")) throw new IllegalArgumentException("v2 requires midiOutputPort for device plugins");
        // Legacy root keys are rejected even when all v2 keys are present.
        if (root.has("name") || root.has("output")) throw new IllegalArgumentException("Legacy plugin root keys are not supported");
        if (root.has("controls") && root.get("controls").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("controls")) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid v2 control");
                JsonObject control = element.getAsJsonObject();
                if (!control.has("controlType") || control.has("type") || control.has("action")) throw new IllegalArgumentException("Control requires controlType and no legacy action/type fields");
                // A "fields" value that is not an array throws here too; loadPlugins logs it and
                // skips the file.
                if (control.has("fields")) for (JsonElement fieldElement : control.getAsJsonArray("fields")) {
                    if (!fieldElement.isJsonObject() || !fieldElement.getAsJsonObject().has("fieldType")) throw new IllegalArgumentException("Field requires fieldType");
                }
            }
        }
    }

    private void loadPlugins() {
        plugins.clear(); devicePlugin.removeAllItems();
        Path root = pluginDirectory();
        // Only files ending in ".json" in any case are read, sorted by path so the combo order is
        // stable. A failure in one file is logged without stopping the others.
        try { Files.createDirectories(root); try (Stream<Path> stream = Files.list(root)) { stream.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".json")).sorted().forEach(path -> {
            try { JsonObject json = JsonParser.parseString(Files.readString(path,StandardCharsets.UTF_8)).getAsJsonObject();
                requirePluginV2(json); String name=jsonString(json,"pluginName",path.getFileName().toString());
                JsonArray controls = json.has("controls") && json.get("controls").isJsonArray() ? json.getAsJsonArray("controls") : new JsonArray();
                // Ports outside 0..40 fall back to 0, which is also the value for system plugins
                // without midiOutputPort.
                int output = json.has("midiOutputPort") ? json.get("midiOutputPort").getAsInt() : 0; if (output<0||output>40) output=0;
                PluginDef def=new PluginDef(name,controls,path,json,output); plugins.add(def); devicePlugin.addItem(def); }
            catch (Exception plugError) { appendLog("Plugin ERROR · " + path.getFileName() + " · " + plugError.getMessage()); }
        }); }} catch (IOException ex) { appendLog("Plugin folder ERROR: " + ex.getMessage()); }
        if (plugins.isEmpty()) { JLabel empty = new JLabel("No JSON plugins found in the plugins folder."); empty.setFont(empty.getFont().deriveFont(Font.ITALIC)); }
    }


    /**
     * Any control of type "sysexrouter", in any case, makes the plugin a router. Null is never a
     * router.
     */
    private static boolean isSysExRouter(PluginDef plugin) { if (plugin==null) return false; for(JsonElement e:plugin.controls()) if(e.isJsonObject()&&"sysexrouter".equalsIgnoreCase(jsonString(e.getAsJsonObject(),"controlType",""))) return true; return false; }
    /**
     * The boxes hold ports 1..40 at index port-1, for example port 26 at index 25. A value outside
     * 1..40 makes setSelectedIndex throw.
     */
    private JComboBox<PortChoice> sysExPortBox(int selected){ JComboBox<PortChoice> b=new JComboBox<>(); for(int i=1;i<=40;i++) b.addItem(new PortChoice(i,choiceLabel(i))); b.setSelectedIndex(selected-1); return b; }
    private static int selectedSysExPort(JComboBox<PortChoice> box){ return ((PortChoice)box.getSelectedItem()).port(); }
    /**
     * The restoring flag is held while the list is rebuilt so adding and removing items does not
     * load a preset. The previous choice is kept only if that name still exists; otherwise the
     * placeholder stays selected.
     */
    private void updateSysExSelector(PluginDef plugin){ boolean router=isSysExRouter(plugin); deviceOutputLabel.setText(router?"Routing Preset:":"MIDI OUT:"); devicePort.setVisible(!router); sysExPreset.setVisible(router); saveSysExPreset.setVisible(router); if(!router)return; String selected=(String)sysExPreset.getSelectedItem(); restoringSysExPreset=true; try{ sysExPreset.removeAllItems(); sysExPreset.addItem("— Current routing —"); JsonObject presets=plugin.root().has("routingPresets")?plugin.root().getAsJsonObject("routingPresets"):new JsonObject(); for(String name:presets.keySet()) sysExPreset.addItem(name); if(selected!=null&&presets.has(selected)) sysExPreset.setSelectedItem(selected);} finally{restoringSysExPreset=false;}}
    /**
     * Every port is checked before any value is read. A missing port reads as 0 and fails the
     * 1..40 check. Switches must be real JSON booleans, so the string "true" is rejected.
     */
    private static SysExRouting parseSysExRouting(JsonObject o){ for(String f:new String[]{"aIn","aOut","bIn","bOut","xA","xB"}){int p=jsonInt(o,f,0); if(p<1||p>40)throw new IllegalArgumentException("Invalid port: "+f);} for(String f:new String[]{"aEnabled","bEnabled","xEnabled"}) if(!o.has(f)||!o.get(f).isJsonPrimitive()||!o.getAsJsonPrimitive(f).isBoolean()) throw new IllegalArgumentException("Invalid switch: "+f); return new SysExRouting(o.get("aEnabled").getAsBoolean(),o.get("aIn").getAsInt(),o.get("aOut").getAsInt(),o.get("bEnabled").getAsBoolean(),o.get("bIn").getAsInt(),o.get("bOut").getAsInt(),o.get("xEnabled").getAsBoolean(),o.get("xA").getAsInt(),o.get("xB").getAsInt());}
    /**
     * Index 0 is the "Current routing" placeholder and -1 means an empty list, so neither loads
     * anything. sysExRouting is replaced only after parsing succeeds, so a bad preset leaves the
     * active routing unchanged.
     */
    private void loadSelectedSysExPreset(){ if(restoringSysExPreset||sysExPreset.getSelectedIndex()<1)return; PluginDef plugin=(PluginDef)devicePlugin.getSelectedItem(); if(!isSysExRouter(plugin))return; try{String name=(String)sysExPreset.getSelectedItem();JsonObject preset=plugin.root().getAsJsonObject("routingPresets").getAsJsonObject(name);sysExRouting=parseSysExRouting(preset);rebuildPluginControls();appendLog("SysEx Routing loaded · "+name);}catch(Exception ex){JOptionPane.showMessageDialog(this,ex.getMessage(),"Load Routing",JOptionPane.ERROR_MESSAGE);}}
    /**
     * The presets are edited on a deep copy and swapped into the root before saving, so a failed
     * save can put the old object back. If the root had no presets before, the rollback leaves an
     * empty "routingPresets" object. The placeholder name is refused because it is the index-0
     * entry.
     */
    private void saveCurrentSysExPreset(){ PluginDef plugin=(PluginDef)devicePlugin.getSelectedItem(); if(!isSysExRouter(plugin))return; String name=JOptionPane.showInputDialog(this,"Routing name:",sysExPreset.getSelectedIndex()>0?sysExPreset.getSelectedItem():""); if(name==null||name.trim().isEmpty())return; name=name.trim(); if(name.equals("— Current routing —"))return; JsonObject presets=plugin.root().has("routingPresets")?plugin.root().getAsJsonObject("routingPresets"):new JsonObject(); if(presets.has(name)&&JOptionPane.showConfirmDialog(this,"Replace routing '"+name+"'?","Save Routing",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)return; JsonObject updated=presets.deepCopy(); SysExRouting r=sysExRouting; JsonObject preset=new JsonObject(); preset.addProperty("aEnabled",r.aEnabled()); preset.addProperty("aIn",r.aIn()); preset.addProperty("aOut",r.aOut()); preset.addProperty("bEnabled",r.bEnabled()); preset.addProperty("bIn",r.bIn()); preset.addProperty("bOut",r.bOut()); preset.addProperty("xEnabled",r.xEnabled()); preset.addProperty("xA",r.xA()); preset.addProperty("xB",r.xB()); updated.add(name,preset); plugin.root().add("routingPresets",updated); try{saveSequencerPresets(plugin);updateSysExSelector(plugin);restoringSysExPreset=true;try{sysExPreset.setSelectedItem(name);}finally{restoringSysExPreset=false;}appendLog("SysEx Routing saved · "+name);}catch(Exception ex){plugin.root().add("routingPresets",presets);JOptionPane.showMessageDialog(this,ex.getMessage(),"Save Routing",JOptionPane.ERROR_MESSAGE);}}
}

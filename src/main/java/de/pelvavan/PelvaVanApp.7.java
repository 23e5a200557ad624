package de.pelvavan;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.pelvavan.usb.UnitorUsbSession;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public final class PelvaVanApp extends JFrame
{
    /**
     * output is the only field that can change after construction.
     */
    private static final class PluginDef
    {
        private final String name;
        private final JsonArray controls;
        private final Path file;
        private final JsonObject root;
        private int output;

        PluginDef(String name, JsonArray controls, Path file, JsonObject root, int output)
        {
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

        @Override
        public String toString() { return name; }
    }

    private final JComboBox<PluginDef> devicePlugin = new JComboBox<>();

    private final JPanel deviceCommands = new JPanel(new GridBagLayout());
    private volatile boolean pluginBusy;
    private volatile DumpEditorBinding activeDumpEditor;
    private volatile UnitorUsbSession session;

    /** Dump editor state bound to one plugin. */
    private static final class DumpEditorBinding
    {
        final PluginDef plugin;
        final byte[] responsePrefix;
        final int dataLength;
        final byte[] changePrefix;
        final List<DumpEditorParameterBinding> parameters;
        final JLabel state;
        volatile byte[] dump;
        volatile boolean suppress;

        DumpEditorBinding(PluginDef plugin, byte[] responsePrefix, int dataLength,
                          byte[] changePrefix, List<DumpEditorParameterBinding> parameters,
                          JLabel state)
        {
            this.plugin = plugin;
            this.responsePrefix = responsePrefix;
            this.dataLength = dataLength;
            this.changePrefix = changePrefix;
            this.parameters = parameters;
            this.state = state;
        }
    }

    /**
     * Builds the dump editor rows and returns how many grid rows it used from row. That is a
     * heading, a request row and one row per object parameter, or 2 when the definition is
     * incomplete.
     */
    private int buildDumpEditorControl(PluginDef def, JsonObject control,
                                       GridBagConstraints gc, int row)
    {
        String label = jsonString(control, "label", "Dump Editor");
        JLabel heading = new JLabel(label + " · experimental");
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        gc.gridx = 0;
        gc.gridy = row;
        gc.gridwidth = 4;
        gc.weightx = 1;
        deviceCommands.add(heading, gc);

        String requestHex = jsonString(control, "sysExRequest", "");
        String responseHex = jsonString(control, "sysExResponsePrefix", "");
        int responseLength = jsonInt(control, "sysExResponsePayloadLength", -1);
        String changeHex = jsonString(control, "sysExParameterChangePrefix", "");
        JsonArray parameters = control.has("parameters")
                && control.get("parameters").isJsonArray()
                ? control.getAsJsonArray("parameters") : new JsonArray();
        if (requestHex.isBlank() || responseHex.isBlank() || changeHex.isBlank()
                || responseLength < 1 || parameters.isEmpty())
        {
            JLabel invalid = new JLabel("dumpeditor requires request, prefixes, dataLength and parameters");
            gc.gridy = row + 1;
            deviceCommands.add(invalid, gc);
            return 2;
        }

        JButton request = new JButton("READ DVP-1");
        request.putClientProperty("deviceControl", Boolean.TRUE);
        JLabel state = new JLabel("No dump read");
        List<DumpEditorParameterBinding> bindings = new ArrayList<>();
        DumpEditorBinding binding = new DumpEditorBinding(
                def, parseHex(responseHex), responseLength,
                parseHex(changeHex), bindings, state);
        // Each dump editor built here replaces the previous one, and only the most recent editor
        // receives dump responses.
        activeDumpEditor = binding;
        request.addActionListener(ignored -> {
            JsonObject action = new JsonObject();
            action.addProperty("actionType", "SysEx");
            action.addProperty("sysExMessage", requestHex);
            sendPluginAction(action, null);
        });
        JPanel requestPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        requestPanel.add(request);
        requestPanel.add(state);
        gc.gridy = row + 1;
        gc.gridx = 0;
        gc.gridwidth = 4;
        gc.weightx = 1;
        deviceCommands.add(requestPanel, gc);

        int nextRow = 2;
        for (JsonElement element : parameters)
        {
            if (!element.isJsonObject())
                continue;
            JsonObject parameter = element.getAsJsonObject();
            int offset = jsonInt(parameter, "byteOffset", -1);
            int mask = jsonFlexibleInt(parameter, "bitMask", -1);
            int shift = jsonInt(parameter, "bitShift", 0);
            // The field must lie in one 7-bit data byte inside the dump: mask 1..0x7F, shift 0..6.
            // A bad field aborts building this control instead of being skipped.
            if (offset < 0 || offset >= responseLength || mask < 1 || mask > 0x7F
                    || shift < 0 || shift > 6)
                throw new IllegalArgumentException("invalid dumpeditor parameter bit field");
            JComboBox<String> valueBox = new JComboBox<>();
            JsonArray values = parameter.has("values")
                    && parameter.get("values").isJsonArray()
                    ? parameter.getAsJsonArray("values") : new JsonArray();
            for (JsonElement value : values)
                valueBox.addItem(value.isJsonObject()
                        ? jsonString(value.getAsJsonObject(), "label", value.toString())
                        : value.getAsString());
            // The box stays disabled until a dump has been received.
            valueBox.setEnabled(false);
            String encoding = jsonString(parameter, "valueEncoding", "index").trim();
            int minValue = jsonInt(parameter, "minValue", Integer.MIN_VALUE);
            int maxValue = jsonInt(parameter, "maxValue", Integer.MAX_VALUE);
            if ("twosComplement".equalsIgnoreCase(encoding)
                    || "twos_complement".equalsIgnoreCase(encoding))
            {
                int width = Integer.bitCount(mask);
                // The mask must be one run of set bits starting at the shift, so the field can be
                // read as a signed number. Mask 0x1C with shift 2 has width 3 and passes; 0x15
                // also has width 3 but differs from 0x1C and is rejected.
                if (mask != (((1 << width) - 1) << shift))
                    throw new IllegalArgumentException(
                            "twosComplement requires a contiguous bit mask");
                int min = -(1 << (width - 1));
                int max = (1 << (width - 1)) - 1;
                if (minValue == Integer.MIN_VALUE)
                    minValue = min;
                if (maxValue == Integer.MAX_VALUE)
                    maxValue = max;
                if (minValue < min || maxValue > max || minValue > maxValue)
                    throw new IllegalArgumentException("invalid twosComplement range");
                // For signed fields, the configured values list is replaced by the numeric range.
                // Entry i stands for minValue + i.
                valueBox.removeAllItems();
                for (int value = minValue; value <= maxValue; value++)
                    valueBox.addItem(Integer.toString(value));
            }
            if ("midiNote".equalsIgnoreCase(encoding)
                    || "midi_note".equalsIgnoreCase(encoding))
            {
                // maxField is the largest raw value the field holds, for example 0x7F >> 0 = 127
                // or 0x1C >> 2 = 7.
                int maxField = mask >> shift;
                if (minValue == Integer.MIN_VALUE)
                    minValue = 0;
                if (maxValue == Integer.MAX_VALUE)
                    maxValue = maxField;
                if (minValue < 0 || maxValue > 127 || minValue > maxValue
                        || maxValue > maxField)
                    throw new IllegalArgumentException("invalid midiNote range");
                valueBox.removeAllItems();
                for (int note = minValue; note <= maxValue; note++)
                    valueBox.addItem(midiNoteName(note));
            }
            DumpEditorParameterBinding parameterBinding =
                    new DumpEditorParameterBinding(
                            offset, mask, shift, valueBox, encoding,
                            minValue, maxValue);
            bindings.add(parameterBinding);
            valueBox.addActionListener(ignored -> {
                // suppress is set while a received dump is loaded into the boxes, so those
                // programmatic selections never send changes. With no dump there is no byte to
                // edit, so nothing is sent either.
                if (binding.suppress || binding.dump == null || pluginBusy)
                    return;
                int selected = valueBox.getSelectedIndex();
                if (selected < 0)
                    return;
                int raw;
                if (parameterBinding.isTwosComplement())
                {
                    // negative values are stored as their two's complement within the field width
                    int signed = parameterBinding.minValue + selected;
                    int width = Integer.bitCount(mask);
                    // Negative values go into the field as two's complement. With width 4, -3
                    // becomes 16 - 3 = 13 (binary 1101); non-negative values are stored unchanged.
                    raw = signed < 0 ? (1 << width) + signed : signed;
                }
                else if (parameterBinding.isMidiNote())
                {
                    raw = parameterBinding.minValue + selected;
                }
                else
                {
                    raw = selected;
                }
                // The raw value must fit in the field. An index encoding with more list entries
                // than the field can hold reaches this check, and the listener only beeps.
                if (raw < 0 || raw > (mask >> shift))
                {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                // Dump bytes are SysEx data bytes, so only the low 7 bits carry the value.
                int current = binding.dump[offset] & 0x7F;
                // Only the masked bits are replaced; the rest of the byte is kept. For example,
                // with current 0x35, mask 0x0C, shift 2 and raw 2, the result is (0x35 & ~0x0C) |
                // 0x08 = 0x39.
                int updated = (current & ~mask) | ((raw << shift) & mask);
                // If the byte is unchanged, nothing is sent, so reselecting the current value
                // costs no traffic.
                if (updated == current)
                    return;
                // The outbound message is the change prefix, then the offset byte, then the new
                // byte, then 0xF7 to end the SysEx. Offset and value are masked to 7 bits because
                // SysEx data bytes must keep bit 7 clear.
                byte[] outbound = new byte[binding.changePrefix.length + 3];
                System.arraycopy(binding.changePrefix, 0, outbound, 0,
                        binding.changePrefix.length);
                outbound[binding.changePrefix.length] = (byte) (offset & 0x7F);
                outbound[binding.changePrefix.length + 1] = (byte) (updated & 0x7F);
                outbound[binding.changePrefix.length + 2] = (byte) 0xF7;
                JsonObject action = new JsonObject();
                action.addProperty("actionType", "SysEx");
                action.addProperty("sysExMessage", hex(outbound));
                // The local dump is updated before sending, so the next edit to another field in
                // the same byte builds on this value.
                binding.dump[offset] = (byte) updated;
                binding.state.setText("Live value sent · offset "
                        + offset + " = " + String.format("%02X", updated));
                sendPluginAction(action, null);
            });
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
            panel.add(new JLabel(jsonString(parameter, "label", "Parameter")));
            panel.add(valueBox);
            gc.gridy = row + nextRow;
            gc.gridx = 0;
            gc.gridwidth = 4;
            gc.weightx = 1;
            deviceCommands.add(panel, gc);
            nextRow++;
        }
        return nextRow;
    }

    /**
     * A message is accepted only if it is the response prefix, then exactly dataLength bytes, then
     * 0xF7. It must also come from the selected plugin and port. The dump is stored at once; the
     * boxes are updated on the Swing event thread.
     */
    private void handleDumpEditorSysEx(int port, byte[] message)
    {
        DumpEditorBinding binding = activeDumpEditor;
        if (binding == null || message == null
                || message.length != binding.responsePrefix.length
                        + binding.dataLength + 1)
            return;
        if (devicePlugin.getSelectedItem() != binding.plugin
                || port != selectedDevicePort())
            return;
        for (int index = 0; index < binding.responsePrefix.length; index++)
            if (message[index] != binding.responsePrefix[index])
                return;
        if ((message[message.length - 1] & 0xFF) != 0xF7)
            return;
        byte[] dump = Arrays.copyOfRange(message,
                binding.responsePrefix.length,
                binding.responsePrefix.length + binding.dataLength);
        binding.dump = dump;
        SwingUtilities.invokeLater(() -> {
            // suppress must be raised before any setSelectedIndex call. Otherwise each selection
            // would fire the change listener and write the device's own values back to it.
            binding.suppress = true;
            try
            {
                for (DumpEditorParameterBinding parameter : binding.parameters)
                {
                    int raw = ((dump[parameter.offset] & 0x7F) & parameter.mask)
                            >> parameter.shift;
                    if (parameter.isTwosComplement())
                    {
                        int width = Integer.bitCount(parameter.mask);
                        // This reverses the encoding in the change listener. If the field's top
                        // bit is set, 1 << width is subtracted, so with width 4 a raw 13 reads
                        // back as -3.
                        int signed = (raw & (1 << (width - 1))) != 0
                                ? raw - (1 << width) : raw;
                        // A value outside the configured range clears the selection (index -1),
                        // and the change listener ignores that.
                        if (signed < parameter.minValue
                                || signed > parameter.maxValue)
                            parameter.valueBox.setSelectedIndex(-1);
                        else
                            parameter.valueBox.setSelectedIndex(
                                    signed - parameter.minValue);
                    }
                    else if (parameter.isMidiNote())
                    {
                        if (raw < parameter.minValue || raw > parameter.maxValue)
                            parameter.valueBox.setSelectedIndex(-1);
                        else
                            parameter.valueBox.setSelectedIndex(
                                    raw - parameter.minValue);
                    }
                    else if (raw >= 0
                            && raw < parameter.valueBox.getItemCount())
                        parameter.valueBox.setSelectedIndex(raw);
                    else
                        parameter.valueBox.setSelectedIndex(-1);
                    // Boxes become editable only if a session exists when the dump is applied.
                    parameter.valueBox.setEnabled(session != null);
                }
                binding.state.setText("Dump received · "
                        + binding.dataLength + " bytes");
            }
            finally
            {
                binding.suppress = false;
            }
        });
    }

    /**
     * One bit field inside the dump. minValue and maxValue keep Integer.MIN_VALUE and
     * Integer.MAX_VALUE unless the definition or the encoding sets them.
     */
    private static final class DumpEditorParameterBinding
    {
        final int offset;
        final int mask;
        final int shift;
        final int minValue;
        final int maxValue;
        final JComboBox<String> valueBox;
        final String encoding;

        DumpEditorParameterBinding(int offset, int mask, int shift,
                                   JComboBox<String> valueBox, String encoding,
                                   int minValue, int maxValue)
        {
            this.offset = offset;
            this.mask = mask;
            this.shift = shift;
            this.valueBox = valueBox;
            this.encoding = encoding;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        boolean isTwosComplement()
        {
            return "twosComplement".equalsIgnoreCase(encoding)
                    || "twos_complement".equalsIgnoreCase(encoding);
        }

        boolean isMidiNote()
        {
            return "midiNote".equalsIgnoreCase(encoding)
                    || "midi_note".equalsIgnoreCase(encoding);
        }
    }

    private static String midiNoteName(int note)
    {
        String[] names = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        // Octave numbering starts at -1, so note 0 is "C-1" and note 60 is "C4".
        return names[note % 12] + ((note / 12) - 1);
    }

    private void buildPresetListControl(PluginDef def, JsonObject control,
                                        GridBagConstraints gc, int row)
    {
        String label = jsonString(control, "label", "Presets");
        JComboBox<String> box = new JComboBox<>();
        if (control.has("presets") && control.get("presets").isJsonArray())
        {
            for (JsonElement element : control.getAsJsonArray("presets"))
            {
                if (!element.isJsonObject())
                    continue;
                JsonObject preset = element.getAsJsonObject();
                String slot = jsonString(preset, "slot", "");
                String name = jsonString(preset, "name", "");
                // An entry with both parts reads "slot · name". Blank entries are skipped, so a
                // box index counts kept entries only, and that index is what goes out as the
                // program number.
                String entry = slot.isBlank() ? name
                        : (name.isBlank() ? slot : slot + " · " + name);
                if (!entry.isBlank())
                    box.addItem(entry);
            }
        }
        box.putClientProperty("deviceControl", Boolean.TRUE);
        int midiChannel = Math.max(1, Math.min(16,
                jsonInt(control, "midiChannel", 1)));
        // With no explicit actionType, the default is "chain" when actions exist and "displayOnly"
        // otherwise.
        String actionType = jsonString(control, "actionType",
                control.has("actions") ? "chain" : "displayOnly");
        if ("programChange".equalsIgnoreCase(actionType))
        {
            box.addActionListener(ignored -> {
                int index = box.getSelectedIndex();
                if (index < 0 || pluginBusy)
                    return;
                JsonObject action = new JsonObject();
                action.addProperty("actionType", "ProgramChange");
                action.addProperty("midiChannel", midiChannel);
                action.addProperty("programNumber", index);
                sendPluginAction(action, null);
            });
        }
        else if (control.has("actions")
                || (control.has("actionType")
                        && !"displayOnly".equalsIgnoreCase(actionType)))
        {
            box.addActionListener(ignored -> {
                int index = box.getSelectedIndex();
                if (index < 0 || pluginBusy)
                    return;
                sendPluginAction(resolvePluginAction(control, index), null);
            });
        }
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        JLabel heading = new JLabel(label);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        panel.add(heading);
        panel.add(box);
        gc.gridx = 0;
        gc.gridy = row;
        gc.gridwidth = 4;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        deviceCommands.add(panel, gc);
    }

    private void buildKurzweilProgramControl(PluginDef def, JsonObject control,
                                             GridBagConstraints gc, int row)
    {
        String label = jsonString(control, "label", "Program Select");
        int channel = Math.max(1, Math.min(16, jsonInt(control, "midiChannel", 1)));
        int number = Math.max(0, Math.min(999, jsonInt(control, "programNumber", 0)));
        String mode = jsonString(control, "mode", "Extended");
        Map<Integer, String> names = new HashMap<>();

        if (control.has("programs") && control.get("programs").isJsonArray())
        {
            for (JsonElement element : control.getAsJsonArray("programs"))
            {
                if (!element.isJsonObject())
                    continue;
                JsonObject program = element.getAsJsonObject();
                int programNumber = jsonInt(program, "programNumber", -1);
                String programName = jsonString(program, "name", "");
                if (programNumber >= 0 && programNumber <= 999 && !programName.isBlank())
                    names.put(programNumber, programName);
            }
        }

        // The default banks are 0, 100, … 900, labelled like "000–099".
        int[] bankBases = new int[10];
        String[] bankLabels = new String[10];
        for (int index = 0; index < 10; index++)
        {
            bankBases[index] = index * 100;
            bankLabels[index] = String.format("%03d–%03d", bankBases[index], bankBases[index] + 99);
        }
        if (control.has("banks") && control.get("banks").isJsonArray())
        {
            int index = 0;
            for (JsonElement element : control.getAsJsonArray("banks"))
            {
                // Only the first ten object entries are used, and non-object entries do not take a
                // bank slot.
                if (index >= bankBases.length || !element.isJsonObject())
                    continue;
                JsonObject bank = element.getAsJsonObject();
                // The base is clamped to 0..900, so base + 99 never exceeds 999.
                bankBases[index] = Math.max(0, Math.min(900, jsonInt(bank, "base", bankBases[index])));
                bankLabels[index] = jsonString(bank, "label", bankLabels[index]);
                index++;
            }
        }

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        JLabel heading = new JLabel(label);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        JSpinner channelSpinner = new JSpinner(new SpinnerNumberModel(channel, 1, 16, 1));
        JComboBox<String> modeBox = new JComboBox<>(new String[]{ "Extended", "Kurzweil", "0-127" });
        modeBox.setSelectedItem("Kurzweil".equalsIgnoreCase(mode) ? "Kurzweil"
                : ("0-127".equalsIgnoreCase(mode) || "0–127".equalsIgnoreCase(mode) ? "0-127" : "Extended"));
        JComboBox<String> bankBox = new JComboBox<>(bankLabels);
        JComboBox<String> programBox = new JComboBox<>();

        channelSpinner.putClientProperty("deviceControl", Boolean.TRUE);
        modeBox.putClientProperty("deviceControl", Boolean.TRUE);
        bankBox.putClientProperty("deviceControl", Boolean.TRUE);
        programBox.putClientProperty("deviceControl", Boolean.TRUE);

        // These are one-element arrays so the lambdas can change the flag.
        final boolean[] updatingProgramBox = { false };
        Runnable refreshProgramBox = () -> {
            updatingProgramBox[0] = true;
            int base = bankBases[Math.max(0, bankBox.getSelectedIndex())];
            int previous = programBox.getSelectedIndex();
            programBox.removeAllItems();
            // In 0-127 mode the list stops at 127; bank base 100 lists 100..127.
            int limit = "0-127".equals(modeBox.getSelectedItem())
                    ? Math.min(127, base + 99) : base + 99;
            // Banks starting above 100 have no programs in 0-127 mode, so a disabled placeholder
            // is shown.
            if ("0-127".equals(modeBox.getSelectedItem()) && base > 100)
            {
                programBox.addItem("— not available in 0-127 mode —");
                programBox.setEnabled(false);
                updatingProgramBox[0] = false;
                return;
            }
            programBox.setEnabled(true);
            for (int programNumber = base; programNumber <= limit; programNumber++)
            {
                String programName = names.get(programNumber);
                programBox.addItem(programName == null
                        ? String.format("%03d", programNumber)
                        : String.format("%03d · %s", programNumber, programName));
            }
            // The previous position is kept where possible, clamped to the new item count.
            programBox.setSelectedIndex(Math.max(0, Math.min(
                    programBox.getItemCount() - 1, previous)));
            updatingProgramBox[0] = false;
        };

        // The initial program picks the bank by hundreds and the item by the remainder, so 345
        // gives bank index 3 and item 45.
        bankBox.setSelectedIndex(Math.max(0, Math.min(9, number / 100)));
        refreshProgramBox.run();
        programBox.setSelectedIndex(Math.max(0, Math.min(
                programBox.getItemCount() - 1, number % 100)));
        bankBox.addActionListener(ignored -> refreshProgramBox.run());
        modeBox.addActionListener(ignored -> {
            // Switching to 0-127 from a bank index above 1 falls back to the first bank.
            if ("0-127".equals(modeBox.getSelectedItem()) && bankBox.getSelectedIndex() > 1)
                bankBox.setSelectedIndex(0);
            refreshProgramBox.run();
        });

        panel.add(heading);
        panel.add(new JLabel("Ch"));
        panel.add(channelSpinner);
        panel.add(new JLabel("Mode"));
        panel.add(modeBox);
        panel.add(new JLabel("Bank"));
        panel.add(bankBox);
        panel.add(new JLabel("Program"));
        panel.add(programBox);

        final boolean[] initializing = { true };
        programBox.addActionListener(ignored -> {
            // Events fired while the list is rebuilt, while the plugin is busy, or on the disabled
            // placeholder send nothing.
            if (initializing[0] || updatingProgramBox[0] || pluginBusy
                    || !programBox.isEnabled() || programBox.getSelectedIndex() < 0)
                return;
            // The program number is the bank base plus the item index, for example base 300 and
            // item 12 give 312.
            int programNumber = bankBases[Math.max(0, bankBox.getSelectedIndex())]
                    + programBox.getSelectedIndex();
            sendKurzweilProgram(def, (Integer) channelSpinner.getValue(), programNumber,
                    (String) modeBox.getSelectedItem());
        });
        initializing[0] = false;

        gc.gridx = 0;
        gc.gridy = row;
        gc.gridwidth = 4;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        deviceCommands.add(panel, gc);
    }

}

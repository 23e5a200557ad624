package de.pelvavan;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.pelvavan.config.PortConfig;
import de.pelvavan.midi.UnitorMidiDecoder;
import de.pelvavan.router.MidiRouter;
import de.pelvavan.router.RouteRule;
import de.pelvavan.usb.UnitorUsbSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public final class PelvaVanApp extends JFrame {
    /**
     * Read once when the class loads; the window title and the status line both embed this label.
     */
    private static final String BUILD_LABEL = readBuildLabel();

    private static String readBuildLabel() {
        Properties props = new Properties();
        try (var stream = PelvaVanApp.class.getResourceAsStream("/build-info.properties")) {
            if (stream == null) {
                return "Build-Info fehlt";
            }

            props.load(stream);
            String version = props.getProperty("version", "").trim();
            String built = props.getProperty("built", "").trim();

            // A value still holding an unreplaced "${...}" placeholder counts as missing, the same
            // as an empty one, so the title never shows a raw template.
            if (version.isEmpty() || built.isEmpty() || version.contains("${") || built.contains("${")) {
                return "Build-Info fehlt";
            }

            return "v" + version + " · Build " + built;
        } catch (IOException e) {
            return "Build-Info fehlt";
        }
    }

    /**
     * The combo boxes display the label through toString.
     */
    private record PortChoice(int port, String label) {
        @Override public String toString() { return label; }
    }

    /**
     * Each mask is a single bit from 0x01 to 0x40, so several filters can be OR-ed into one byte.
     * The label repeats the bit value for display.
     */
    private enum FilterType {
        FILTER_1("MTC · 0x01", 0x01),
        FILTER_2("SysEx · 0x02", 0x02),
        FILTER_3("Active Sensing · 0x04", 0x04),
        FILTER_4("Tune Request · 0x08", 0x08),
        FILTER_5("Realtime / SPP · 0x10", 0x10),
        FILTER_6("System Reset · 0x20", 0x20),
        FILTER_7("Song Select · 0x40", 0x40);

        final String label;
        final int mask;
        FilterType(String label, int mask) { this.label = label; this.mask = mask; }
    }

    /**
     * Ports are numbered 1 to 40. Port 0 appears only as the "ANY IN" source.
     */
    private static final int PHYSICAL_PORTS = 40;

    private final JComboBox<PluginDef> devicePlugin = new JComboBox<>();

    private final JComboBox<PortChoice> devicePort = new JComboBox<>();

    private final JLabel deviceOutputLabel = new JLabel("MIDI OUT:");

    private final JComboBox<String> sysExPreset = new JComboBox<>();
    private final JButton saveSysExPreset = new JButton("Save Routing…");
    private boolean restoringSysExPreset = false;

    private record SysExRouting(
            boolean aEnabled, int aIn, int aOut,
            boolean bEnabled, int bIn, int bOut,
            boolean xEnabled, int xA, int xB
    ) {}

    /**
     * All three routes start disabled. A and X pair ports 1 and 26, and B is the reverse
     * direction.
     */
    private volatile SysExRouting sysExRouting = new SysExRouting(false, 1, 26, false, 26, 1, false, 1, 26);

    private final JPanel deviceCommands = new JPanel(new GridBagLayout());

    private final List<PluginDef> plugins = new ArrayList<>();
    private final Object pluginLock = new Object();
    private volatile boolean pluginBusy = false;
    private volatile PluginDef activePlugin = null;
    private volatile boolean pluginStopRequested = false;
    private volatile boolean suppressPluginSelection = false;
    private volatile PluginDef pendingPluginAfterFxDisable = null;
    private volatile boolean pendingCloseAfterFxDisable = false;
    private volatile DumpEditorBinding activeDumpEditor = null;

    private volatile K2000FxBinding activeK2000Fx = null;

    private final PortConfig portConfig = PortConfig.load();
    private final JButton connect = new JButton("Connect");
    private final JButton disconnect = new JButton("Disconnect");
    private final JCheckBox rawMonitor = new JCheckBox("Show USB Raw Data", false);

    private final JComboBox<PortChoice> routeSource = new JComboBox<>();
    private final JComboBox<PortChoice> routeTarget = new JComboBox<>();
    private final JButton addRoute = new JButton("Add Route");
    private final JButton removeRoute = new JButton("Remove Selected Route");
    private final JButton loadRouting = new JButton("Load Routing…");
    private final JButton saveRouting = new JButton("Save Routing…");
    private final List<RouteRule> routeRules = new ArrayList<>();
    /**
     * Only the "Active" checkbox column is editable. Row N of this model is taken to be
     * routeRules.get(N), so both lists must keep the same order and length. A row with no matching
     * rule is only stored and does not change the router. The setValueAt body reads router, which
     * is declared further down; that works because it runs only after construction.
     */
    private final DefaultTableModel routes = new DefaultTableModel(new Object[]{"Active", "Input", "Output"}, 0) { @Override public boolean isCellEditable(int row, int column) { return column == 0; } @Override public Class<?> getColumnClass(int columnIndex) { return columnIndex == 0 ? Boolean.class : String.class; } @Override public void setValueAt(Object aValue, int row, int column) { super.setValueAt(aValue, row, column); if (column == 0 && row >= 0 && row < routeRules.size()) { RouteRule rule = routeRules.get(row); if (Boolean.TRUE.equals(aValue)) router.enable(rule); else router.disable(rule); refreshMatrix(); } } };
    private final JTable routeTable = new JTable(routes);
    private final JTextArea log = new JTextArea(8, 90);
    private final JLabel status = new JLabel("Disconnected · 32-byte RX baseline · " + BUILD_LABEL + " · Computer Mode · 40×40 Routing");
    private final JLabel rtActiveSense = makeRtIndicator("●", "Active Sensing FE");
    private final JLabel rtClock       = makeRtIndicator("●", "MIDI Clock F8");
    private final JLabel rtStart       = makeRtIndicator("▶", "Start FA");
    private final JLabel rtContinue    = makeRtIndicator("Ⅱ", "Continue FB");
    private final JLabel rtStop        = makeRtIndicator("■", "Stop FC");
    private final DefaultTableModel events = new DefaultTableModel(new Object[]{"Time", "Port", "Patchbay", "Device", "Event", "Channel", "Data"}, 0) { @Override public boolean isCellEditable(int r, int c) { return false; } };
    private final JTable table = new JTable(events);
    private final JCheckBox occupiedOnly = new JCheckBox("Show Occupied Ports Only", true);

    private JTable matrixTable;
    private JList<String> matrixRowHeader;
    private MatrixModel matrixModel;
    private JPanel routePanel;
    private JPanel routingListPanel;
    private final Map<Integer, EnumSet<FilterType>> inputFilters = new HashMap<>();
    private final Map<Integer, EnumSet<FilterType>> outputFilters = new HashMap<>();
    private final ComputerSetupReplyCollector setupCollector = new ComputerSetupReplyCollector(this::onComputerSetupReply);
    private final Map<Integer, byte[]> computerSetupCache = new ConcurrentHashMap<>();

    private volatile UnitorUsbSession session;
    /**
     * Only router messages containing ERROR or WARN, in any case, reach the log. A null message
     * becomes "" and is dropped. Appending is posted to the event thread because the log is a
     * Swing component.
     */
    private final MidiRouter router = new MidiRouter(message -> {
        String s = message == null ? "" : message.toUpperCase();
        if (s.contains("ERROR") || s.contains("WARN")) {
            SwingUtilities.invokeLater(() -> appendLog(message));
        }
    });
    private final UnitorMidiDecoder decoder = new UnitorMidiDecoder(router::routeRaw, this::onMidiEvent, () -> true, this::onRealtime, this::onSystemMessage);

    /**
     * Only a complete SysEx frame is handled: at least two bytes, starting with F0 and ending with
     * F7. The dump editor and the K2000 handler see every such frame before routing, even when no
     * USB session is open.
     */
    private void onSystemMessage(int virtualPort, byte[] data) {

        if (data == null || data.length < 2) return;
        if ((data[0] & 0xFF) != 0xF0 || (data[data.length - 1] & 0xFF) != 0xF7) return;

        handleDumpEditorSysEx(virtualPort, data);
        handleK2000FxSysEx(virtualPort, data);

        // The volatile routing and session are each read once, so a concurrent change or
        // disconnect cannot swap them partway through the loop.
        SysExRouting routing = sysExRouting;
        Map<Integer, String> targets = sysExTargets(routing, virtualPort);
        UnitorUsbSession usb = session;

        if (usb == null) return;

        // Every target gets the same array. A failing send is logged and the remaining targets are
        // still tried.
        for (var targetEntry : targets.entrySet()) {
            try {
                int outputPort = targetEntry.getKey();
                String label = targetEntry.getValue();
                SwingUtilities.invokeLater(() -> appendLog("SysEx Router TX started · " + choiceLabel(virtualPort) + " IN → " + choiceLabel(outputPort) + " OUT · " + data.length + " bytes"));
                usb.sendMidiToGlobalPort(outputPort, data);
                SwingUtilities.invokeLater(() -> appendLog("SysEx Router " + label + " · " + choiceLabel(virtualPort) + " IN → " + choiceLabel(outputPort) + " OUT · " + data.length + " bytes"));
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> appendLog("SysEx Router ERROR · " + ex.getMessage()));
            }
        }
    }

    // Output ports for a SysEx arriving on inputPort; the first route naming a port keeps its label.
    private static Map<Integer, String> sysExTargets(SysExRouting r, int inputPort) {
        // Insertion order makes sends go A, then B, then X. For example, with A (1 → 26) and X (1
        // ↔ 26) both enabled, input 1 yields only {26: "A"}.
        Map<Integer, String> result = new LinkedHashMap<>();

        if (r.aEnabled() && inputPort == r.aIn()) {
            result.put(r.aOut(), "A");
        }
        if (r.bEnabled() && inputPort == r.bIn()) {
            result.putIfAbsent(r.bOut(), "B");
        }
        if (r.xEnabled()) {
            if (inputPort == r.xA()) {
                result.putIfAbsent(r.xB(), "X");
            }
            if (inputPort == r.xB()) {
                result.putIfAbsent(r.xA(), "X");
            }
        }

        return result;
    }

    public PelvaVanApp() {
        super("Unitor MIDI Control · " + BUILD_LABEL);
        // Closing the window does not dispose it. The listener added below routes the close
        // through requestApplicationClose instead.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setLayout(new BorderLayout(8, 8));
        ((JComponent) getContentPane()).setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel top = new JPanel(new BorderLayout(12, 0));
        JLabel title = new JLabel("Unitor8 + AMT8 · 40×40 Runtime MIDI", SwingConstants.LEFT);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
        top.add(title, BorderLayout.WEST);
        top.add(buildRealtimePanel(), BorderLayout.CENTER);
        JButton panic = new JButton("Panic");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        Dimension buttonSize = new Dimension(105, 28);
        connect.setPreferredSize(buttonSize);
        disconnect.setPreferredSize(buttonSize);
        panic.setPreferredSize(buttonSize);
        buttons.add(connect);
        buttons.add(disconnect);
        buttons.add(panic);
        // Starts disabled because there is no session yet.
        disconnect.setEnabled(false);
        top.add(buttons, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);

        // Sorting is on, so view row indexes of the event table can differ from model indexes.
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        // Column 6 is "Data".
        table.getColumnModel().getColumn(6).setPreferredWidth(300);
        JScrollPane tableScroll = new JScrollPane(table);
        JButton clearMonitor = new JButton("Clear Monitor");
        JPanel monitorTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
        monitorTop.add(clearMonitor);
        JPanel monitorPanel = new JPanel(new BorderLayout(6, 6));
        monitorPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        monitorPanel.add(monitorTop, BorderLayout.NORTH);
        monitorPanel.add(tableScroll, BorderLayout.CENTER);

        log.setEditable(false);
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        JScrollPane logScroll = new JScrollPane(log);
        JButton clearLog = new JButton("Clear Log");
        JPanel usbTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
        usbTop.add(rawMonitor);
        usbTop.add(clearLog);
        JPanel usbStatusPanel = new JPanel(new BorderLayout(6, 6));
        usbStatusPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        usbStatusPanel.add(usbTop, BorderLayout.NORTH);
        usbStatusPanel.add(logScroll, BorderLayout.CENTER);

        buildRoutingPanel();
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(tabs.getFont().deriveFont(Font.PLAIN, 15f));
        tabs.addTab("  Matrix  ", routePanel);
        tabs.addTab("  Routing List  ", routingListPanel);
        tabs.addTab("  MIDI Monitor  ", monitorPanel);
        tabs.addTab("  Plugins  ", buildDevicesPanel());
        tabs.addTab("  USB / Status  ", usbStatusPanel);
        add(tabs, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);

        connect.addActionListener(e -> connectUsb());
        disconnect.addActionListener(e -> disconnectUsb(false));
        clearMonitor.addActionListener(e -> events.setRowCount(0));
        clearLog.addActionListener(e -> log.setText(""));
        panic.addActionListener(e -> sendPanic());
        addRoute.addActionListener(e -> addRouteFromControls());
        removeRoute.addActionListener(e -> removeSelectedRoute());
        occupiedOnly.addActionListener(e -> rebuildMatrix());
        loadRouting.addActionListener(e -> loadRoutingDialog());
        saveRouting.addActionListener(e -> saveRoutingDialog());
        addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { requestApplicationClose(); } });

        // The device controls start disabled.
        setDeviceControlsEnabled(false);
        setSize(1250, 900);
        setMinimumSize(new Dimension(980, 720));
        setLocationRelativeTo(null);
    }

    private JPanel buildRealtimePanel() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 7, 0));
        JLabel title = new JLabel("Realtime · Status Only · Not Routable");
        title.setFont(title.getFont().deriveFont(Font.PLAIN, 11f));
        p.add(title);
        p.add(wrapRt("AS", rtActiveSense));
        p.add(wrapRt("CLK", rtClock));
        p.add(wrapRt("START", rtStart));
        p.add(wrapRt("CONT", rtContinue));
        p.add(wrapRt("STOP", rtStop));
        return p;
    }

    private static JPanel wrapRt(String name, JLabel indicator) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        JLabel lbl = new JLabel(name, SwingConstants.LEFT);
        lbl.setFont(lbl.getFont().deriveFont(Font.PLAIN, 10f));
        p.add(lbl);
        p.add(indicator);
        return p;
    }

    private static JLabel makeRtIndicator(String text, String tip) {
        JLabel l = new JLabel(text, SwingConstants.CENTER);
        l.setToolTipText(tip);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 18f));
        l.setForeground(Color.DARK_GRAY);
        l.setPreferredSize(new Dimension(24, 24));
        l.setBorder(null);
        return l;
    }

    /**
     * Only the low byte is compared. Realtime bytes other than FE, F8, FA, FB and FC are ignored.
     */
    private void onRealtime(int cmd) {

        SwingUtilities.invokeLater(() -> {
            // Active Sensing and Clock flash briefly. Start, Continue and Stop stay lit until the
            // next transport message.
            switch (cmd & 0xFF) {
                case 0xFE -> flashRt(rtActiveSense, new Color(255, 140, 0), 130);
                case 0xF8 -> flashRt(rtClock, Color.RED, 80);
                case 0xFA -> latchTransport(rtStart, new Color(0, 170, 0));
                case 0xFB -> latchTransport(rtContinue, new Color(210, 170, 0));
                case 0xFC -> latchTransport(rtStop, Color.RED);
                default -> {
                }
            }
        });
    }

    /**
     * Any pending flash timer is stopped first, so a late timer cannot grey out the newly latched
     * indicator.
     */
    private void latchTransport(JLabel active, Color color) {
        clearRtTimer(rtStart);
        clearRtTimer(rtContinue);
        clearRtTimer(rtStop);
        rtStart.setForeground(Color.DARK_GRAY);
        rtContinue.setForeground(Color.DARK_GRAY);
        rtStop.setForeground(Color.DARK_GRAY);
        active.setForeground(color);
    }

    private void resetTransportLatch() {
        clearRtTimer(rtStart);
        clearRtTimer(rtContinue);
        clearRtTimer(rtStop);
        rtStart.setForeground(Color.DARK_GRAY);
        rtContinue.setForeground(Color.DARK_GRAY);
        rtStop.setForeground(Color.DARK_GRAY);
    }

    /**
     * The pending timer is kept on the label as client property "rtTimer".
     */
    private static void clearRtTimer(JLabel indicator) {
        if (indicator.getClientProperty("rtTimer") instanceof Timer old) old.stop();
        indicator.putClientProperty("rtTimer", null);
    }

    /**
     * The previous timer is stopped before recoloring, so its callback cannot darken a flash that
     * has just restarted. Each new timer is one-shot and greys the indicator after ms
     * milliseconds.
     */
    private void flashRt(JLabel indicator, Color color, int ms) {
        if (indicator.getClientProperty("rtTimer") instanceof Timer old) old.stop();
        indicator.setForeground(color);
        Timer t = new Timer(ms, e -> { ((Timer) e.getSource()).stop(); indicator.setForeground(Color.DARK_GRAY); });
        t.setRepeats(false);
        indicator.putClientProperty("rtTimer", t);
        t.start();
    }

    private void buildRoutingPanel() {
        populateRouteCombos();
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(new JLabel("Input:")); controls.add(routeSource); controls.add(new JLabel("Output:")); controls.add(routeTarget); controls.add(addRoute); controls.add(removeRoute); controls.add(Box.createHorizontalStrut(12)); controls.add(loadRouting); controls.add(saveRouting);
        routeTable.setFillsViewportHeight(true);
        // Narrow column for the "Active" checkbox.
        routeTable.getColumnModel().getColumn(0).setMaxWidth(55);
        JScrollPane routeScroll = new JScrollPane(routeTable);

        JPanel routingListTab = new JPanel(new BorderLayout(6, 6));
        routingListTab.add(controls, BorderLayout.NORTH);
        routingListTab.add(routeScroll, BorderLayout.CENTER);

        JPanel matrixContent = new JPanel(new BorderLayout(6, 6));
        JPanel matrixTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
        matrixTop.add(occupiedOnly);
        matrixTop.add(new JLabel("Matrix click = add/remove route · diagonal self-routing disabled"));
        matrixContent.add(matrixTop, BorderLayout.NORTH);
        matrixContent.add(createMatrixScroll(), BorderLayout.CENTER);

        routePanel = new JPanel(new BorderLayout());
        routePanel.setBorder(BorderFactory.createTitledBorder("Runtime Routing · 32-byte RX Baseline"));
        routePanel.add(matrixContent, BorderLayout.CENTER);

        routingListPanel = new JPanel(new BorderLayout());
        routingListPanel.setBorder(BorderFactory.createTitledBorder("Runtime Routing · 32-byte RX Baseline"));
        routingListPanel.add(routingListTab, BorderLayout.CENTER);
    }

    /**
     * The source list starts with "ANY IN" as port 0, so source index N is port N. The target list
     * has no such entry, so target index N is port N+1.
     */
    private void populateRouteCombos() {
        routeSource.removeAllItems(); routeTarget.removeAllItems();
        routeSource.addItem(new PortChoice(0, "ANY IN"));
        for (int i = 1; i <= PHYSICAL_PORTS; i++) routeSource.addItem(new PortChoice(i, choiceLabel(i)));
        for (int i = 1; i <= PHYSICAL_PORTS; i++) routeTarget.addItem(new PortChoice(i, choiceLabel(i)));
        // Index 7 selects port 7 as input. Index 25 selects port 26 as output, which matches the
        // default SysEx route 1 → 26.
        routeSource.setSelectedIndex(7);
        routeTarget.setSelectedIndex(25);
    }

    /**
     * Holds the state for one dump editor. dump and suppress are volatile so a value written on
     * one thread is seen on another.
     */
    private static final class DumpEditorBinding {
        final PluginDef plugin;

        final byte[] responsePrefix;
        final int dataLength;
        final byte[] changePrefix;
        final List<DumpEditorParameterBinding> parameters;
        final JLabel state;
        volatile byte[] dump;
        volatile boolean suppress;

        DumpEditorBinding(PluginDef plugin, byte[] responsePrefix, int dataLength, byte[] changePrefix, List<DumpEditorParameterBinding> parameters, JLabel state) {
            this.plugin = plugin;
            this.responsePrefix = responsePrefix;
            this.dataLength = dataLength;
            this.changePrefix = changePrefix;
            this.parameters = parameters;
            this.state = state;
        }
    }

    /**
     * The combo box shows the name through toString. output is the only mutable field and is not
     * volatile.
     */
    private static final class PluginDef {
        private final String name;
        private final JsonArray controls;
        private final Path file;
        private final JsonObject root;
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
}

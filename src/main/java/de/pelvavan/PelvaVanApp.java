/*
 * Builds a Swing window that drives a 40-port USB MIDI interface through a UnitorUsbSession. Each
 * received USB packet goes to a setup-reply collector, which rebuilds filter replies, and to a
 * UnitorMidiDecoder, which feeds the MidiRouter, the event monitor, the realtime lights and a
 * SysEx handler. The matrix and the route list edit one routeRules list and its table model, and
 * every change is passed to the router. JSON plugins from a plugins folder become controls whose
 * actions are sent to one chosen output port; a busy flag taken under pluginLock lets only one
 * such transmission run at a time. Background work runs on SwingWorkers, a single-thread executor
 * or the decoder's callbacks, and UI updates are handed back with invokeLater.
 */
package de.pelvavan;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.pelvavan.config.PortConfig;
import de.pelvavan.device.DeviceCommand;
import de.pelvavan.midi.MidiEvent;
import de.pelvavan.midi.UnitorMidiDecoder;
import de.pelvavan.router.MidiRouter;
import de.pelvavan.router.RouteRule;
import de.pelvavan.ui.PortNames;
import de.pelvavan.usb.UnitorUsbSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class PelvaVanApp extends JFrame {
    /**
     * Computed once when the class loads; the same text appears in the window title and in the
     * initial status line.
     */
    private static final String BUILD_LABEL = readBuildLabel();

    /**
     * Reads version and built from the build-info.properties resource and returns "v<version> ·
     * Build <built>". For example, version 2.1 and built abc give "v2.1 · Build abc". A missing
     * resource, an empty key, a value still holding an unexpanded "${" placeholder, or an
     * IOException while loading all return the same fallback label instead of throwing.
     */
    private static String readBuildLabel() {
        Properties props = new Properties();
        try (var stream = PelvaVanApp.class.getResourceAsStream("/build-info.properties")) {
            if (stream == null) {
                return "Build-Info fehlt";
            }

            props.load(stream);
            String version = props.getProperty("version", "").trim();
            String built = props.getProperty("built", "").trim();

            // A "${" left in either value means resource filtering did not replace the
            // placeholder, so the raw text is not shown as a version.
            if (version.isEmpty() || built.isEmpty() || version.contains("${") || built.contains("${")) {
                return "Build-Info fehlt";
            }

            return "v" + version + " · Build " + built;
        } catch (IOException e) {
            return "Build-Info fehlt";
        }
    }

    /**
     * A combo box item pairing a port number with its display text. JComboBox renders items with
     * toString, so only the label is visible. Port 0 is used only by the route source combo, for
     * "ANY IN".
     */
    private record PortChoice(int port, String label) {
        @Override public String toString() { return label; }
    }

    /**
     * Each constant stands for one bit in a per-port filter byte. The seven masks 0x01 to 0x40
     * together cover bits 0 to 6, which is why clearing all known filters masks the byte with
     * ~0x7F. Iterating FilterType.values() or an EnumSet follows this declaration order, and the
     * overview table's columns depend on that order.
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
     * Ports are numbered 1 to 40 and grouped in five blocks of eight. Filter code derives a block
     * address from a port as ((port - 1) / 8) * 8, which gives 0x00, 0x08, 0x10, 0x18 or 0x20.
     */
    private static final int PHYSICAL_PORTS = 40;

    // ────────────────────────────────────────────────────────────────────────────
    //  STATE
    // ────────────────────────────────────────────────────────────────────────────

    private final JComboBox<PluginDef> devicePlugin = new JComboBox<>();

    /**
     * Output port for plugin actions. Items are ports 1 to 40 in order, so a port's index is port
     * - 1; restorePluginOutput and the sequencer preset loader rely on that mapping.
     */
    private final JComboBox<PortChoice> devicePort = new JComboBox<>();

    /**
     * updateSysExSelector changes this label between "MIDI OUT:" and "Routing Preset:", depending
     * on whether the selected plugin is a SysEx router.
     */
    private final JLabel deviceOutputLabel = new JLabel("MIDI OUT:");

    /**
     * Lists the SysEx router presets of the selected plugin. Index 0 is always the "— Current
     * routing —" placeholder, which loadSelectedSysExPreset ignores.
     */
    private final JComboBox<String> sysExPreset = new JComboBox<>();
    private final JButton saveSysExPreset = new JButton("Save Routing…");
    /**
     * Set while updateSysExSelector or saveCurrentSysExPreset refills or reselects sysExPreset, so
     * that its action listener does not load the preset that is selected programmatically.
     */
    private boolean restoringSysExPreset = false;

    /**
     * Three SysEx routes. A and B each forward one input to one output. X forwards both ways
     * between xA and xB. The record is immutable; every edit replaces the whole value.
     */
    private record SysExRouting(boolean aEnabled, int aIn, int aOut,
                                    boolean bEnabled, int bIn, int bOut,
                                    boolean xEnabled, int xA, int xB) {}

    /**
     * Written on the event thread and read by onSystemMessage on the decoder's thread, hence
     * volatile. Swapping a whole record means a reader never sees half of an edit. The default has
     * all three routes off, with ports 1 and 26 preselected.
     */
    private volatile SysExRouting sysExRouting = new SysExRouting(false, 1, 26, false, 26, 1, false, 1, 26);

    /**
     * Holds the controls of the selected plugin; rebuildPluginControls clears and refills it on
     * every plugin change.
     */
    private final JPanel deviceCommands = new JPanel(new GridBagLayout());

    /**
     * Filled by loadPlugins in the same order as the devicePlugin combo.
     */
    private final List<PluginDef> plugins = new ArrayList<>();

    /** Nicht-fensterlokaler Guard für die gesamte physische Gerätestrecke. */
    private final Object pluginLock = new Object();
    /**
     * Taken under pluginLock by sendPluginAction, sendKurzweilProgram and startStepSequencer, and
     * cleared in their done() methods. Listeners read it without the lock to ignore user input
     * while a transmission runs.
     */
    private volatile boolean pluginBusy = false;
    /**
     * The plugin whose action currently holds pluginBusy; its name is shown in the "Plugin BUSY"
     * status text.
     */
    private volatile PluginDef activePlugin = null;
    /**
     * Set by the sequencer's Stop button and polled by the sequencer loop on its worker thread;
     * done() clears it again.
     */
    private volatile boolean pluginStopRequested = false;
    /**
     * Lets a programmatic change of the plugin selection skip the rebuild that
     * handlePluginSelectionChanged would otherwise do.
     */
    private volatile boolean suppressPluginSelection = false;
    private volatile PluginDef pendingPluginAfterFxDisable = null;
    private volatile boolean pendingCloseAfterFxDisable = false;
    /**
     * The dump editor built by the most recent rebuild, or null. handleDumpEditorSysEx reads it on
     * the decoder thread, and rebuildPluginControls clears it first so replies stop matching
     * controls that are about to be removed.
     */
    private volatile DumpEditorBinding activeDumpEditor = null;

    /**
     * The FX control built by the most recent rebuild, or null. Timers and handleK2000FxSysEx
     * compare a binding against this field so that callbacks for a replaced control do nothing.
     */
    private volatile K2000FxBinding activeK2000Fx = null;

    /**
     * Loaded once at construction; it supplies the port names and the occupied flags used by
     * labels, tooltips and the occupied-only matrix filter.
     */
    private final PortConfig portConfig = PortConfig.load();
    private final JButton connect = new JButton("Connect");
    private final JButton disconnect = new JButton("Disconnect");
    /**
     * Read on the USB receive thread inside the packet callback; only when it is checked is each
     * raw packet logged as hex.
     */
    private final JCheckBox rawMonitor = new JCheckBox("Show USB Raw Data", false);

    private final JComboBox<PortChoice> routeSource = new JComboBox<>();
    private final JComboBox<PortChoice> routeTarget = new JComboBox<>();
    private final JButton addRoute = new JButton("Add Route");
    private final JButton removeRoute = new JButton("Remove Selected Route");
    private final JButton loadRouting = new JButton("Load Routing…");
    private final JButton saveRouting = new JButton("Save Routing…");
    /**
     * Row i of the routes table model always describes routeRules.get(i). addRoute,
     * setMatrixRoute, removeSelectedRoute and loadRouting change both together to keep that
     * pairing.
     */
    private final List<RouteRule> routeRules = new ArrayList<>();
    /**
     * Only the Active column is editable. Its setValueAt override pushes the new state to the
     * router and repaints the matrix. DefaultTableModel.addRow does not go through setValueAt,
     * which is why addRoute enables the new rule on the router itself.
     */
    private final DefaultTableModel routes = new DefaultTableModel(new Object[]{"Active", "Input", "Output"}, 0) { @Override public boolean isCellEditable(int row, int column) { return column == 0; } @Override public Class<?> getColumnClass(int columnIndex) { return columnIndex == 0 ? Boolean.class : String.class; } @Override public void setValueAt(Object aValue, int row, int column) { super.setValueAt(aValue, row, column); if (column == 0 && row >= 0 && row < routeRules.size()) { RouteRule rule = routeRules.get(row); if (Boolean.TRUE.equals(aValue)) router.enable(rule); else router.disable(rule); refreshMatrix(); } } };
    private final JTable routeTable = new JTable(routes);
    /**
     * Append-only USB and status log; appendLog adds a time stamp to every line and keeps the
     * caret at the end.
     */
    private final JTextArea log = new JTextArea(8, 90);
    private final JLabel status = new JLabel("Disconnected · 32-byte RX baseline · " + BUILD_LABEL + " · Computer Mode · 40×40 Routing");
    /**
     * Indicator glyphs for the realtime messages; onRealtime colours them, and a per-label Swing
     * Timer returns them to dark grey.
     */
    private final JLabel rtActiveSense = makeRtIndicator("●", "Active Sensing FE");
    private final JLabel rtClock       = makeRtIndicator("●", "MIDI Clock F8");
    private final JLabel rtStart       = makeRtIndicator("▶", "Start FA");
    private final JLabel rtContinue    = makeRtIndicator("Ⅱ", "Continue FB");
    private final JLabel rtStop        = makeRtIndicator("■", "Stop FC");
    /**
     * Read-only monitor rows; onMidiEvent keeps at most 2000 of them by dropping the oldest.
     */
    private final DefaultTableModel events = new DefaultTableModel(new Object[]{
            "Time", "Port", "Patchbay", "Device", "Event", "Channel", "Data"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable table = new JTable(events);
    /**
     * Checked by default, so the matrix starts with only occupied ports; toggling it rebuilds the
     * matrix with a new model.
     */
    private final JCheckBox occupiedOnly = new JCheckBox("Show Occupied Ports Only", true);

    /**
     * These four fields and routingListPanel are assigned by buildRoutingPanel and
     * createMatrixScroll. rebuildMatrix replaces the matrix table, its row header and its model.
     */
    private JTable matrixTable;
    private JList<String> matrixRowHeader;
    private MatrixModel matrixModel;
    private JPanel routePanel;
    private JPanel routingListPanel;
    /**
     * UI mirror of the hardware filter bits per port, split by input and output. The sets are
     * changed only on the event thread, in SwingWorker.done() or in an invokeLater block, after a
     * hardware read or a verified write. filtersFor creates them lazily.
     */
    private final Map<Integer, EnumSet<FilterType>> inputFilters = new HashMap<>();
    private final Map<Integer, EnumSet<FilterType>> outputFilters = new HashMap<>();
    /**
     * Receives every raw USB packet, reassembles SysEx frames and hands parsed setup replies to
     * onComputerSetupReply.
     */
    private final ComputerSetupReplyCollector setupCollector = new ComputerSetupReplyCollector(this::onComputerSetupReply);

    /** Merkt die zuletzt gelesenen Gerätebytes je Box-Adresse. */
    private final Map<Integer, byte[]> computerSetupCache = new ConcurrentHashMap<>();
    /**
     * Filter read-modify-writes run one after another on this daemon thread, so two of them never
     * write over each other's bit or take each other's reply from the cache.
     */
    private final ExecutorService computerSetupWorker = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM alive, so a read-modify-write left waiting on a
        // reply cannot stop the application from exiting after the window is disposed.
        Thread t = new Thread(r, "Unitor-Setup-Worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Null means disconnected. Background code copies it into a local variable once and uses that
     * copy, so a disconnect in the middle of an operation cannot make a later line see null.
     */
    private volatile UnitorUsbSession session;
    /**
     * The router's log sink forwards only messages containing ERROR or WARN, matched after
     * upper-casing, and posts them to the event thread. A null message becomes an empty string and
     * is dropped.
     */
    private final MidiRouter router = new MidiRouter(message -> {
        String s = message == null ? "" : message.toUpperCase();
        if (s.contains("ERROR") || s.contains("WARN")) {
            SwingUtilities.invokeLater(() -> appendLog(message));
        }
    });
    /**
     * The decoder reports to five callbacks: raw data to router.routeRaw, channel events to
     * onMidiEvent, realtime bytes to onRealtime, and complete system messages to onSystemMessage.
     */
    private final UnitorMidiDecoder decoder = new UnitorMidiDecoder(router::routeRaw, this::onMidiEvent, () -> true, this::onRealtime, this::onSystemMessage);

    /**
     * Runs on the decoder's thread for each system message. It first offers the message to the
     * dump editor and the FX handler, then forwards it to every output that the current SysEx
     * routing names for this input port. The send itself happens on this thread; only log lines go
     * to the event thread.
     */
    private void onSystemMessage(int virtualPort, byte[] data) {

        // Anything that is not a complete F0…F7 frame of at least two bytes is ignored, both by
        // the editors and by the router.
        if (data == null || data.length < 2) return;
        if ((data[0] & 0xFF) != 0xF0 || (data[data.length - 1] & 0xFF) != 0xF7) return;

        handleDumpEditorSysEx(virtualPort, data);
        handleK2000FxSysEx(virtualPort, data);

        // Reads the volatile field once, so a single message is routed by a single routing even if
        // the event thread replaces it meanwhile.
        SysExRouting routing = sysExRouting;
        Map<Integer, String> targets = sysExTargets(routing, virtualPort);
        UnitorUsbSession usb = session;

        // The editors above still see replies without a session, but forwarding needs one; with no
        // connection the targets are dropped.
        if (usb == null) return;

        // Each target has its own try block, so a failed send to one output is logged and the
        // remaining outputs are still served.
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
        // A LinkedHashMap keeps the order A, B, X, and putIfAbsent means one output is sent a
        // message only once. Example: A enabled 1→26 and X enabled between 1 and 26. Input 1 gives
        // {26:"A"}, because X's 26 is already present; input 26 gives {1:"X"}.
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

    /**
     * Builds the whole window. DO_NOTHING_ON_CLOSE hands closing to the window listener, which
     * calls disconnectUsb(true) so the interface is put back into patch mode before the frame is
     * disposed.
     */
    public PelvaVanApp() {
        super("Unitor MIDI Control · " + BUILD_LABEL);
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
        // Disconnect only becomes usable after connectUsb has stored a session.
        disconnect.setEnabled(false);
        top.add(buttons, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);

        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        // Column 6 is "Data", the widest field in the monitor.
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

        // Must run before the tabs are added, because it assigns routePanel and routingListPanel,
        // which are null until then.
        buildRoutingPanel();
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(tabs.getFont().deriveFont(Font.PLAIN, 15f));
        tabs.addTab("  Matrix  ", routePanel);
        tabs.addTab("  Routing List  ", routingListPanel);
        tabs.addTab("  MIDI Monitor  ", monitorPanel);
        // buildDevicesPanel also loads the plugin files and builds the controls of the first
        // plugin.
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
        // Closing the window goes through the same disconnect path as the Disconnect button, with
        // closeWindow set.
        addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { requestApplicationClose(); } });

        // Plugin controls stay disabled until a USB session exists.
        setDeviceControlsEnabled(false);
        setSize(1250, 900);
        setMinimumSize(new Dimension(980, 720));
        setLocationRelativeTo(null);
    }

    /**
     * Lays out the title and the five realtime indicators; the panel only shows status and routes
     * nothing.
     */
    private JPanel buildRealtimePanel() {
        JPanel p = new JPanel(new GridBagLayout());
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

    /**
     * Static because it runs in field initialisers, before the constructor body. Every indicator
     * starts dark grey at a fixed 24×24 size.
     */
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
     * Called on the decoder thread, so the colour change is posted to the event thread. Active
     * Sensing (FE) and Clock (F8) flash for 130 and 80 ms. Start (FA), Continue (FB) and Stop (FC)
     * latch, meaning one of the three stays lit until another arrives. Any other byte is ignored.
     */
    private void onRealtime(int cmd) {

        SwingUtilities.invokeLater(() -> {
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
     * Stops any timer stored on the three transport labels and darkens them before lighting the
     * active one, so at most one transport symbol is coloured.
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

    /**
     * Called on connect and after disconnect so no transport state from an earlier session stays
     * lit.
     */
    private void resetTransportLatch() {
        clearRtTimer(rtStart);
        clearRtTimer(rtContinue);
        clearRtTimer(rtStop);
        rtStart.setForeground(Color.DARK_GRAY);
        rtContinue.setForeground(Color.DARK_GRAY);
        rtStop.setForeground(Color.DARK_GRAY);
    }

    /**
     * Timers live in the label's "rtTimer" client property; clearing the property lets the next
     * flash start clean.
     */
    private static void clearRtTimer(JLabel indicator) {
        if (indicator.getClientProperty("rtTimer") instanceof Timer old) old.stop();
        indicator.putClientProperty("rtTimer", null);
    }

    /**
     * Stops the previous timer before restarting, so each new message extends the flash. Example:
     * clock bytes every 20 ms with an 80 ms flash keep the light red without pause, and it turns
     * grey 80 ms after the last clock.
     */
    private void flashRt(JLabel indicator, Color color, int ms) {
        if (indicator.getClientProperty("rtTimer") instanceof Timer old) old.stop();
        indicator.setForeground(color);
        Timer t = new Timer(ms, e -> { ((Timer) e.getSource()).stop(); indicator.setForeground(Color.DARK_GRAY); });
        t.setRepeats(false);
        indicator.putClientProperty("rtTimer", t);
        t.start();
    }

    /**
     * Builds two tabs over one route state: the matrix view and the list view with its combos and
     * buttons.
     */
    private void buildRoutingPanel() {
        populateRouteCombos();
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(new JLabel("Input:")); controls.add(routeSource); controls.add(new JLabel("Output:")); controls.add(routeTarget); controls.add(addRoute); controls.add(removeRoute); controls.add(Box.createHorizontalStrut(12)); controls.add(loadRouting); controls.add(saveRouting);
        routeTable.setFillsViewportHeight(true);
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
     * The source combo has an extra "ANY IN" item (port 0) at index 0, so source index i is port
     * i, while target index i is port i + 1. The defaults therefore select source port 7 and
     * target port 26.
     */
    private void populateRouteCombos() {
        routeSource.removeAllItems(); routeTarget.removeAllItems();
        routeSource.addItem(new PortChoice(0, "ANY IN"));
        for (int i = 1; i <= PHYSICAL_PORTS; i++) routeSource.addItem(new PortChoice(i, choiceLabel(i)));
        for (int i = 1; i <= PHYSICAL_PORTS; i++) routeTarget.addItem(new PortChoice(i, choiceLabel(i)));
        routeSource.setSelectedIndex(7);
        routeTarget.setSelectedIndex(25);
    }

    /**
     * State of one dump editor control, shared between the event thread and the decoder thread.
     * dump is replaced as a whole array when a reply arrives. suppress is set while received
     * values are loaded into the combos, so their listeners do not send them back.
     */
    private static final class DumpEditorBinding {
        final PluginDef plugin;

        /**
         * Prefix that a dump reply must start with; the message length must equal this length plus
         * dataLength plus one for F7.
         */
        final byte[] responsePrefix;
        final int dataLength;
        /**
         * Prefix of an outgoing single-parameter change; offset, value and F7 are appended to it.
         */
        final byte[] changePrefix;
        final List<DumpEditorParameterBinding> parameters;
        final JLabel state;
        /**
         * The last received payload, or null before the first READ. Each live edit also writes the
         * new value into it.
         */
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
     * One loaded plugin file. root is the parsed JSON kept in memory; preset saves edit it in
     * place and write it back to file. output changes only through setOutput, after a successful
     * write.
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

    /**
     * The Active cell of the rule's row decides; a rule not found in routeRules counts as
     * inactive.
     */
    private boolean routeEnabled(RouteRule rule) {
        int row = routeRules.indexOf(rule);
        return row >= 0 && Boolean.TRUE.equals(routes.getValueAt(row, 0));
    }

    /**
     * The matrix shows a tick only for a rule that exists and is active; an inactive rule shows an
     * empty cell.
     */
    private boolean hasActiveAllRoute(int source, int target) {
        RouteRule rule = findRoute(source, target);
        return rule != null && routeEnabled(rule);
    }

    /**
     * Renders the matrix row header for input ports. It shows the port's input filter tooltip and
     * tints rows with any known filter bit pale yellow.
     */
    private final class RowHeaderRenderer extends JLabel implements ListCellRenderer<String> {
        RowHeaderRenderer() {
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setBackground(UIManager.getColor("TableHeader.background"));
        }

        /**
         * Reads matrixModel at paint time; after a rebuild this is the new model, which matches
         * the new list created with it.
         */
        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String value, int row, boolean selected, boolean focused) {
            setText(value);
            int[] ports = matrixModel.ports;
            if (row >= 0 && row < ports.length) {
                int port = ports[row];
                setToolTipText(filterTooltip(port, true));
                setBackground(hasUiFilters(port, true) ? new Color(255, 245, 200) : UIManager.getColor("TableHeader.background"));
            }
            return this;
        }
    }

    /**
     * The diagonal, where input equals output, is drawn disabled on the panel colour, because
     * self-routing is refused.
     */
    private final class MatrixBooleanRenderer extends JCheckBox implements TableCellRenderer {
        MatrixBooleanRenderer() { setHorizontalAlignment(SwingConstants.CENTER); setOpaque(true); }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                                                       boolean focus, int row, int column) {
            int input = matrixModel.portAtRow(row);
            int output = matrixModel.portAtColumn(column);
            setSelected(Boolean.TRUE.equals(value));
            if (input == output) {
                setEnabled(false);
                setBackground(UIManager.getColor("Panel.background"));
            } else {
                setEnabled(true);
                setBackground(selected ? table.getSelectionBackground() : table.getBackground());
            }
            return this;
        }
    }

    /**
     * Creates a new model over the currently visible ports and replaces matrixModel, so both
     * renderers and listeners read the new port list. Popups are checked on press and on release
     * because platforms differ about which of the two events is the popup trigger.
     */
    private JScrollPane createMatrixScroll() {
        int[] ports = visiblePorts();
        matrixModel = new MatrixModel(ports);
        matrixTable = new JTable(matrixModel) {
            @Override
            public String getToolTipText(MouseEvent event) {
                // Tooltip per cell: "source → target", or a self-route note on the diagonal.
                int row = rowAtPoint(event.getPoint());
                int column = columnAtPoint(event.getPoint());
                if (row >= 0 && column >= 0) {
                    int source = matrixModel.portAtRow(row);
                    int target = matrixModel.portAtColumn(column);
                    if (source == target) return deviceLabel(source) + " \u00b7 Self-route disabled";
                    return deviceLabel(source) + " \u2192 " + deviceLabel(target);
                }
                return null;
            }
        };
        // With auto-resize off, columns keep about 68 pixels and the matrix scrolls sideways
        // instead of squeezing 40 columns into the view.
        matrixTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        matrixTable.setRowHeight(54);
        matrixTable.setCellSelectionEnabled(true);
        matrixTable.getTableHeader().setReorderingAllowed(false);
        // The 72-pixel header height fits the three-line HTML header (number, label, short name);
        // MatrixCorner uses the same height.
        matrixTable.getTableHeader().setPreferredSize(new Dimension(0, 72));
        matrixTable.getTableHeader().addMouseListener(new MouseAdapter() {
            private void maybePopup(MouseEvent event) {
                if (!event.isPopupTrigger()) return;
                int column = matrixTable.getTableHeader().columnAtPoint(event.getPoint());
                if (column < 0) return;
                // The column header stands for output ports, so the popup edits output filters
                // (input = false).
                int port = matrixModel.portAtColumn(column);
                showFilterPopup(matrixTable.getTableHeader(), event.getX(), event.getY(), port, false);
            }
            @Override
            public void mousePressed(MouseEvent event) { maybePopup(event); }
            @Override
            public void mouseReleased(MouseEvent event) { maybePopup(event); }
        });
        matrixTable.setDefaultRenderer(Boolean.class, new MatrixBooleanRenderer());
        for (int i = 0; i < matrixTable.getColumnCount(); i++) {
            TableColumn column = matrixTable.getColumnModel().getColumn(i);
            column.setPreferredWidth(68);
            column.setMinWidth(58);
            column.setHeaderRenderer(new MatrixHeaderRenderer());
        }
        // The row header is a separate JList in the scroll pane's row header, which scrolls
        // vertically together with the table.
        matrixRowHeader = new JList<>(rowLabels(ports));
        matrixRowHeader.setFixedCellWidth(88);
        // A fixed cell height equal to the table's row height keeps the header rows aligned with
        // the matrix rows.
        matrixRowHeader.setFixedCellHeight(matrixTable.getRowHeight());
        matrixRowHeader.setCellRenderer(new RowHeaderRenderer());
        matrixRowHeader.addMouseListener(new MouseAdapter() {
            private void maybePopup(MouseEvent event) {
                if (!event.isPopupTrigger()) return;
                int row = matrixRowHeader.locationToIndex(event.getPoint());
                if (row < 0) return;
                // JList.locationToIndex returns the nearest cell even for a click below the last
                // row, so the bounds test makes sure the click is on a real row.
                Rectangle bounds = matrixRowHeader.getCellBounds(row, row);
                if (bounds == null || !bounds.contains(event.getPoint())) return;
                int port = matrixModel.portAtRow(row);
                showFilterPopup(matrixRowHeader, event.getX(), event.getY(), port, true);
            }
            @Override
            public void mousePressed(MouseEvent event) { maybePopup(event); }
            @Override
            public void mouseReleased(MouseEvent event) { maybePopup(event); }
        });
        JScrollPane pane = new JScrollPane(matrixTable);
        pane.setRowHeaderView(matrixRowHeader);
        pane.setCorner(JScrollPane.UPPER_LEFT_CORNER, new MatrixCorner());
        return pane;
    }

    /**
     * routePanel's first child is the matrix content panel; child 0 is the top bar and child 1 the
     * scroll pane, so removing index 1 and adding a new scroll swaps only the matrix.
     */
    private void rebuildMatrix() {
        if (matrixTable == null) return;
        if (routePanel.getComponent(0) instanceof JPanel panel) {
            if (panel.getComponentCount() > 1) panel.remove(1);
            panel.add(createMatrixScroll(), BorderLayout.CENTER);
            panel.revalidate();
            panel.repaint();
        }
    }

    /**
     * Either all ports 1 to 40, or only those that portConfig marks as occupied, in ascending
     * order.
     */
    private int[] visiblePorts() {
        if (!occupiedOnly.isSelected()) return IntStream.rangeClosed(1, PHYSICAL_PORTS).toArray();
        return IntStream.rangeClosed(1, PHYSICAL_PORTS).filter(portConfig::occupied).toArray();
    }

    private String[] rowLabels(int[] ports) {
        String[] labels = new String[ports.length];
        for (int i = 0; i < ports.length; i++) labels[i] = headerHtml(ports[i]);
        return labels;
    }

    /**
     * ANY IN (port 0) may go to any output; any other source equal to the target only beeps.
     */
    private void addRouteFromControls() {
        PortChoice source = (PortChoice) routeSource.getSelectedItem();
        PortChoice target = (PortChoice) routeTarget.getSelectedItem();
        if (source == null || target == null) return;
        if (source.port() == 0 || source.port() != target.port()) addRoute(source.port(), target.port());
        else Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Idempotent: an existing source/target pair is returned unchanged, with its Active state as
     * it was. A new rule is appended to both lists, starts active and is enabled on the router
     * directly, because addRow skips the model's setValueAt.
     */
    private RouteRule addRoute(int sourcePort, int targetPort) {
        RouteRule existing = findRoute(sourcePort, targetPort);
        if (existing != null) return existing;
        // The name uses the same labels as the table cells, with "ANY IN" for port 0.
        String name = portLabel(sourcePort, true) + " \u2192 " + portLabel(targetPort, false);
        RouteRule rule = new RouteRule(name, sourcePort, targetPort);
        routeRules.add(rule);
        routes.addRow(new Object[]{Boolean.TRUE, portLabel(sourcePort, true), portLabel(targetPort, false)});
        router.enable(rule);
        refreshMatrix();
        return rule;
    }

    /**
     * Linear search; at most 41 × 40 rules can exist, since sources run 0 to 40 and targets 1 to
     * 40.
     */
    private RouteRule findRoute(int sourcePort, int targetPort) {
        for (RouteRule rule : routeRules) if (rule.sourcePort() == sourcePort && rule.targetPort() == targetPort) return rule;
        return null;
    }

    /**
     * Ticking a cell adds the rule, or reactivates an inactive one through routes.setValueAt,
     * whose override enables it on the router. Unticking removes the rule from router, list and
     * table entirely instead of only deactivating it.
     */
    private void setMatrixRoute(int sourcePort, int targetPort, boolean allMessages) {
        if (sourcePort == targetPort) { Toolkit.getDefaultToolkit().beep(); return; }
        RouteRule existing = findRoute(sourcePort, targetPort);
        if (allMessages) {
            if (existing == null) addRoute(sourcePort, targetPort); else { int row = routeRules.indexOf(existing); routes.setValueAt(Boolean.TRUE, row, 0); }
        } else if (existing != null) {
            int row = routeRules.indexOf(existing); router.disable(existing); routeRules.remove(row); routes.removeRow(row);
        }
        refreshMatrix();
    }

    /**
     * Matrix cells are computed from routeRules on each paint, so a data-changed event is enough
     * to show any route change.
     */
    private void refreshMatrix() { if (matrixModel != null) matrixModel.fireTableDataChanged(); }

    /**
     * Converts the view row to a model row, which is also the index into routeRules; both entries
     * are removed at the same index.
     */
    private void removeSelectedRoute() {
        int selected = routeTable.getSelectedRow();
        if (selected < 0) return;
        int modelRow = routeTable.convertRowIndexToModel(selected);
        if (modelRow < 0 || modelRow >= routeRules.size()) return;
        RouteRule rule = routeRules.remove(modelRow);
        router.disable(rule);
        routes.removeRow(modelRow);
        refreshMatrix();
    }

    /**
     * When the jpackage.app-path property names the launcher, routings live in a "routings" folder
     * beside it. Otherwise the folder is resolved against the working directory. Any failure while
     * resolving the launcher path falls back the same way.
     */
    private Path routingDirectory() {
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath != null && !appPath.isBlank()) try { Path parent = Paths.get(appPath).toAbsolutePath().getParent(); if (parent != null) return parent.resolve("routings"); } catch (Exception ignored) {}
        return Paths.get("routings").toAbsolutePath();
    }

    /**
     * A chosen name without ".json" gets it appended, so "live" is saved as "live.json". An
     * existing file is replaced only after a Yes in the confirmation.
     */
    private void saveRoutingDialog() {
        try { Files.createDirectories(routingDirectory()); } catch (IOException exception) { appendLog("Routing folder ERROR: " + exception.getMessage()); return; }
        JFileChooser chooser = new JFileChooser(routingDirectory().toFile());
        chooser.setDialogTitle("Save Routing");
        chooser.setSelectedFile(routingDirectory().resolve("routing.json").toFile());
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path selected = chooser.getSelectedFile().toPath();
        if (!selected.getFileName().toString().toLowerCase().endsWith(".json")) selected = selected.resolveSibling(selected.getFileName() + ".json");
        if (Files.exists(selected) && JOptionPane.showConfirmDialog(this, "Replace existing routing file?", "Save Routing", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        saveRouting(selected);
    }

    /**
     * Writes {"name", "routes":[{"in","out","active"}]} in routeRules order, so loading the file
     * gives the same order back. The name is the file name without ".json"; for example
     * "live.json" stores "live".
     */
    private void saveRouting(Path path) {
        try {
            JsonObject root = new JsonObject();
            String name = path.getFileName().toString();
            root.addProperty("name", name.toLowerCase().endsWith(".json") ? name.substring(0, name.length() - 5) : name);
            JsonArray array = new JsonArray();
            for (int i = 0; i < routeRules.size(); i++) {
                RouteRule rule = routeRules.get(i);
                JsonObject item = new JsonObject();
                item.addProperty("in", rule.sourcePort());
                item.addProperty("out", rule.targetPort());
                item.addProperty("active", Boolean.TRUE.equals(routes.getValueAt(i, 0)));
                array.add(item);
            }
            root.add("routes", array);
            Files.createDirectories(path.toAbsolutePath().getParent());
            // CREATE with TRUNCATE_EXISTING replaces the old content completely.
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            status.setText("Routing saved \u00b7 " + path.getFileName());
        } catch (Exception exception) { appendLog("Save Routing ERROR: " + exception.getMessage()); JOptionPane.showMessageDialog(this, exception.getMessage(), "Save Routing Error", JOptionPane.ERROR_MESSAGE); }
    }

    private void loadRoutingDialog() {
        try { Files.createDirectories(routingDirectory()); } catch (IOException exception) { appendLog("Routing folder ERROR: " + exception.getMessage()); return; }
        JFileChooser chooser = new JFileChooser(routingDirectory().toFile());
        chooser.setDialogTitle("Load Routing");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        loadRouting(chooser.getSelectedFile().toPath(), false);
    }

    /**
     * Runs only after an automatic connect at startup; a missing autoload.json is silently
     * skipped.
     */
    private void loadAutoloadRouting() {
        Path path = routingDirectory().resolve("autoload.json");
        if (Files.isRegularFile(path)) loadRouting(path, true);
    }

    /**
     * Parses and checks every entry before touching the current routes, so a bad file leaves the
     * routing unchanged. Inputs may be 0 to 40 (0 is ANY IN), outputs 1 to 40, and the two must
     * differ. A missing "active" means active. A missing "in" or "out" throws and is caught as a
     * load error.
     */
    private void loadRouting(Path path, boolean autoload) {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray array = root.has("routes") && root.get("routes").isJsonArray() ? root.getAsJsonArray("routes") : new JsonArray();
            List<int[]> loaded = new ArrayList<>();
            List<Boolean> activeStates = new ArrayList<>();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid route entry");
                JsonObject item = element.getAsJsonObject();
                int source = item.get("in").getAsInt();
                int target = item.get("out").getAsInt();
                boolean active = !item.has("active") || item.get("active").getAsBoolean();
                if (source < 0 || source > PHYSICAL_PORTS || target < 1 || target > PHYSICAL_PORTS || source == target) throw new IllegalArgumentException("Invalid route " + source + " -> " + target);
                loaded.add(new int[]{source, target});
                activeStates.add(active);
            }
            // Only after the whole file is valid are the old rules disabled on the router and both
            // lists emptied.
            for (RouteRule rule : new ArrayList<>(routeRules)) router.disable(rule);
            routeRules.clear();
            routes.setRowCount(0);
            for (int i = 0; i < loaded.size(); i++) {
                int[] route = loaded.get(i);
                // addRoute collapses duplicate pairs in the file into one rule, and every new rule
                // starts active.
                RouteRule rule = addRoute(route[0], route[1]);
                // Setting FALSE through the model runs its setValueAt override, which disables the
                // rule on the router.
                if (!activeStates.get(i)) { int row = routeRules.indexOf(rule); routes.setValueAt(Boolean.FALSE, row, 0); }
            }
            refreshMatrix();
            status.setText((autoload ? "Autoload routing loaded \u00b7 " : "Routing loaded \u00b7 ") + path.getFileName());
        } catch (Exception exception) {
            appendLog((autoload ? "Autoload Routing ERROR: " : "Load Routing ERROR: ") + exception.getMessage());
            if (!autoload) JOptionPane.showMessageDialog(this, exception.getMessage(), "Load Routing Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Creates and stores an empty set the first time a port is asked for, so callers can change
     * the returned set in place and the map sees the change.
     */
    private EnumSet<FilterType> filtersFor(int port, boolean input) {
        return (input ? inputFilters : outputFilters).computeIfAbsent(port, ignored -> EnumSet.noneOf(FilterType.class));
    }

    /**
     * Each checkbox starts one hardware read-modify-write for one bit. The item is disabled until
     * the result is known, and its tick follows the verified state, not the click.
     */
    private void showFilterPopup(Component owner, int x, int y, int port, boolean input) {
        EnumSet<FilterType> filters = filtersFor(port, input);
        JPopupMenu popup = new JPopupMenu();
        JMenuItem title = new JMenuItem(PortNames.label(port) + (input ? " IN" : " OUT") + " · " + portConfig.name(port));
        title.setEnabled(false);
        popup.add(title);
        JMenuItem info = new JMenuItem("Häkchen = Nachricht blockieren · HW");
        info.setEnabled(false);
        popup.add(info);
        popup.addSeparator();
        for (FilterType type : FilterType.values()) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(type.label, filters.contains(type));
            item.addActionListener(event -> {
                boolean block = item.isSelected();
                item.setEnabled(false);
                writeFilterBit(port, input, type, block, item);
            });
            popup.add(item);
        }
        popup.addSeparator();
        // Enabled only when the UI already knows at least one filter bit for this port and
        // direction.
        JMenuItem clear = new JMenuItem("Clear Filters (0x01..0x40)");
        clear.setEnabled(!filters.isEmpty());
        clear.addActionListener(event -> clearKnownFilterBits(port, input));
        popup.add(clear);
        popup.show(owner, x, y);
    }

    /**
     * Changes one filter bit on the hardware and updates the UI set only after a read-back
     * confirms it. Example: input port 11 gives box ((11 - 1) / 8) * 8 = 8 and data offset 0 + 10
     * % 8 = 2; output port 11 gives offset 8 + 2 = 10. Within a block's data, bytes 0 to 7 hold
     * input filters and bytes 8 to 15 output filters.
     */
    private void writeFilterBit(int port, boolean input, FilterType type, boolean block,
                                JCheckBoxMenuItem sourceItem) {
        final UnitorUsbSession usbSession = session;
        final EnumSet<FilterType> uiSet = filtersFor(port, input);
        final boolean previous = uiSet.contains(type);

        // Without a session the menu item is put back to its old state and re-enabled.
        if (usbSession == null) {
            if (sourceItem != null) {
                sourceItem.setSelected(previous);
                sourceItem.setEnabled(true);
            }
            appendLog(type.label + " HW · USB not connected");
            return;
        }

        final int box = ((port - 1) / 8) * 8;
        final int dataOffset = (input ? 0 : 8) + ((port - 1) % 8);

        // The SwingWorker is run as a task on the single setup worker, so doInBackground runs on
        // that thread and done() still runs on the event thread.
        computerSetupWorker.execute(new SwingWorker<Boolean, Void>() {
            String detail = "";
            @Override
            protected Boolean doInBackground() {
                try {
                    // Reads the current 64-byte block first, because a write replaces the whole
                    // block and has to carry every other byte unchanged.
                    byte[] original = readComputerSetupBlock(usbSession, box, 1500);
                    if (original == null || original.length < 0x40) {
                        detail = "kein vollständiger 64-Byte Setupblock gelesen";
                        return false;
                    }

                    byte[] wanted = Arrays.copyOf(original, original.length);
                    int before = wanted[dataOffset] & 0xff;
                    // Example: byte 0x05 with mask 0x10 and block true becomes 0x15; with block
                    // false and mask 0x04 it becomes 0x01.
                    int after = block ? before | type.mask : before & ~type.mask;
                    wanted[dataOffset] = (byte) after;

                    // The write is sent only if the bit changes; the 180 ms pause gives the unit
                    // time before the read-back.
                    if (before != after) {
                        usbSession.sendRaw(buildComputerSetupWrite(box, wanted));
                        Thread.sleep(180);
                        detail = String.format("%02X → %02X · write sent", before, after);
                    } else {
                        detail = String.format("bereits %02X · kein Write nötig", before);
                    }

                    // The verify read checks only this bit's state against the requested block
                    // value.
                    byte[] verify = readComputerSetupBlock(usbSession, box, 1500);
                    if (verify == null || verify.length <= dataOffset) {
                        detail += " · VERIFY: keine Antwort";
                        return false;
                    }
                    int verifyValue = verify[dataOffset] & 0xff;
                    boolean ok = ((verifyValue & type.mask) != 0) == block;
                    detail += String.format(" · VERIFY=%02X (%s)", verifyValue, ok ? "OK" : "ERROR");

                    // One further fixed SysEx, logged as APPLY, is sent only after a verified
                    // change, never when the bit already had the wanted value.
                    if (ok && before != after) {
                        usbSession.sendRaw(bytes(0xF0, 0x00, 0x20, 0x31, 0x64, 0x0F, 0x00, 0x7F, 0xF7));
                        Thread.sleep(120);
                        detail += " · APPLY 0x0F";
                    }
                    return ok;
                } catch (Exception e) {
                    detail = "Error: " + e.getMessage();
                    return false;
                }
            }

            @Override
            protected void done() {
                // A failed or interrupted worker counts as not ok; the UI set then goes back to
                // its earlier state and the failure is logged with its detail.
                boolean ok = false;
                try { ok = get(); } catch (Exception ignored) {}
                if (ok) {
                    if (block) uiSet.add(type); else uiSet.remove(type);
                } else {
                    if (previous) uiSet.add(type); else uiSet.remove(type);
                    appendLog(type.label + " HW NOT verified · " + PortNames.label(port)
                            + (input ? " IN" : " OUT") + " · " + detail);
                    Toolkit.getDefaultToolkit().beep();
                }
                // The menu item shows the UI set's final state, so a failed write reads back as
                // the old tick.
                if (sourceItem != null) {
                    sourceItem.setSelected(uiSet.contains(type));
                    sourceItem.setEnabled(true);
                }
                repaintFilterHeaders();
            }
        });
    }

    /**
     * Clears all seven known filter bits of one port and direction with the same read, write,
     * verify and apply sequence as writeFilterBit.
     */
    private void clearKnownFilterBits(int port, boolean input) {
        final UnitorUsbSession usbSession = session;
        final EnumSet<FilterType> uiSet = filtersFor(port, input);
        if (usbSession == null) {
            appendLog("Clear Filters HW · USB not connected");
            return;
        }
        final int box = ((port - 1) / 8) * 8;
        final int dataOffset = (input ? 0 : 8) + ((port - 1) % 8);

        computerSetupWorker.execute(new SwingWorker<Boolean, Void>() {
            String detail = "";
            @Override
            protected Boolean doInBackground() {
                try {
                    byte[] original = readComputerSetupBlock(usbSession, box, 1500);
                    if (original == null || original.length < 0x40) {
                        detail = "kein Setupblock";
                        return false;
                    }
                    byte[] wanted = Arrays.copyOf(original, original.length);
                    int before = wanted[dataOffset] & 0xff;
                    // Clears bits 0 to 6 and keeps bit 7. Example: 0x85 becomes 0x80, while 0x80
                    // needs no write.
                    int after = before & ~0x7F;
                    wanted[dataOffset] = (byte) after;
                    if (before != after) {
                        usbSession.sendRaw(buildComputerSetupWrite(box, wanted));
                        Thread.sleep(180);
                    }
                    byte[] verify = readComputerSetupBlock(usbSession, box, 1500);
                    if (verify == null || verify.length <= dataOffset) {
                        detail = "VERIFY keine Antwort";
                        return false;
                    }
                    int verifyValue = verify[dataOffset] & 0xff;
                    // Success means the low seven bits read back as zero, whatever bit 7 holds.
                    boolean ok = (verifyValue & 0x7F) == 0;
                    detail = String.format("%02X → %02X · VERIFY=%02X (%s)",
                            before, after, verifyValue, ok ? "OK" : "ERROR");
                    if (ok && before != after) {
                        usbSession.sendRaw(bytes(0xF0, 0x00, 0x20, 0x31, 0x64, 0x0F, 0x00, 0x7F, 0xF7));
                        Thread.sleep(120);
                        detail += " · APPLY 0x0F";
                    }
                    return ok;
                } catch (Exception e) {
                    detail = "Error: " + e.getMessage();
                    return false;
                }
            }

            @Override
            protected void done() {
                boolean ok = false;
                try { ok = get(); } catch (Exception ignored) {}
                // The UI set is emptied only after a verified clear; on failure it is left as it
                // was.
                if (ok) uiSet.clear();
                else {
                    appendLog("Clear Filters HW ERROR · " + detail);
                    Toolkit.getDefaultToolkit().beep();
                }
                repaintFilterHeaders();
            }
        });
    }

    /**
     * Removes any cached reply for the box, sends the read request, then polls the cache every 20
     * ms until the deadline. A timeout of 1500 ms allows about 75 polls before null is returned.
     * The reply is put into the cache by onComputerSetupReply on the USB thread, so removing first
     * prevents an older reply from being taken as the answer.
     */
    private byte[] readComputerSetupBlock(UnitorUsbSession session, int box, long timeoutMs) throws Exception {
        computerSetupCache.remove(box);
        session.sendRaw(bytes(0xF0, 0x00, 0x20, 0x31, 0x64, 0x14,
                0x00, box, 0x01, 0x00, 0x3F, 0xF7));
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            byte[] block = computerSetupCache.remove(box);
            if (block != null) return block;
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Builds the block write: an 11-byte header with the box address, then 64 values, each sent as
     * two nibbles high first, then F7, 140 bytes in total. Example: value 0x5A becomes 05 0A.
     * Fewer than 64 values are padded with zero pairs; extra values are not sent.
     */
    private static byte[] buildComputerSetupWrite(int box, byte[] values) {
        int count = Math.min(0x40, values.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(140);
        for (int v : new int[]{0xF0, 0x00, 0x20, 0x31, 0x64, 0x13, 0x00, box, 0x01, 0x00, 0x3F}) {
            out.write(v);
        }
        for (int i = 0; i < count; i++) {
            int value = values[i] & 0xff;
            out.write((value >> 4) & 0x0f);
            out.write(value & 0x0f);
        }
        for (int i = count; i < 0x40; i++) {
            out.write(0);
            out.write(0);
        }
        out.write(0xF7);
        return out.toByteArray();
    }

    /**
     * Both headers read the filter sets at paint time, so repainting is enough to show changed
     * bits.
     */
    private void repaintFilterHeaders() {
        if (matrixTable != null && matrixTable.getTableHeader() != null) {
            matrixTable.getTableHeader().repaint();
        }
        if (matrixRowHeader != null) {
            matrixRowHeader.repaint();
        }
    }

    /**
     * Uses get instead of filtersFor, so rendering never creates map entries.
     */
    private boolean hasUiFilters(int port, boolean input) {
        EnumSet<FilterType> set = (input ? inputFilters : outputFilters).get(port);
        return set != null && !set.isEmpty();
    }

    /**
     * Lists the blocked filters in declaration order after the port's name, or says that none are
     * set.
     */
    private String filterTooltip(int port, boolean input) {
        EnumSet<FilterType> set = (input ? inputFilters : outputFilters).get(port);
        if (set == null || set.isEmpty()) {
            return portConfig.name(port) + " · keine Filter vorgemerkt";
        }
        StringBuilder b = new StringBuilder(portConfig.name(port)).append(" · Filter: ");
        boolean first = true;
        for (FilterType t : set) {
            if (!first) b.append(", ");
            b.append(t.label);
            first = false;
        }
        return b.toString();
    }

    /**
     * Rows and columns use the same port array, so cell (r, c) means input ports[r] to output
     * ports[c]. Values are not stored here; each getValueAt asks the route list.
     */
    private final class MatrixModel extends AbstractTableModel {
        private final int[] ports;
        MatrixModel(int[] ports) { this.ports = ports; }
        int portAtRow(int row) { return ports[row]; }
        int portAtColumn(int column) { return ports[column]; }

        @Override public int getRowCount() { return ports.length; }
        @Override public int getColumnCount() { return ports.length; }
        @Override public Class<?> getColumnClass(int column) { return Boolean.class; }
        /**
         * The plain port number is only a fallback; MatrixHeaderRenderer replaces it with the
         * three-line HTML header.
         */
        @Override public String getColumnName(int column) { return Integer.toString(ports[column]); }

        @Override
        public Object getValueAt(int row, int column) {
            int input = ports[row];
            int output = ports[column];
            return input != output && hasActiveAllRoute(input, output);
        }

        @Override
        public boolean isCellEditable(int row, int column) { return ports[row] != ports[column]; }

        /**
         * JTable's Boolean editor writes the toggled value, so true adds or activates the route
         * and false removes it.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            setMatrixRoute(ports[row], ports[column], Boolean.TRUE.equals(value));
        }
    }

    /**
     * Renders column headers for output ports and tints ports with known output filters.
     */
    private final class MatrixHeaderRenderer extends DefaultTableCellRenderer {
        MatrixHeaderRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setOpaque(true);
            setBackground(UIManager.getColor("TableHeader.background"));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                                                       boolean focus, int row, int column) {
            // The superclass call sets the default state first, which the lines below then
            // override.
            super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            int port = matrixModel.portAtColumn(column);
            setText(headerHtml(port));
            setToolTipText(filterTooltip(port, false));
            setBackground(hasUiFilters(port, false)
                    ? new Color(255, 245, 200)
                    : UIManager.getColor("TableHeader.background"));
            return this;
        }
    }

    /**
     * Only the configured short name is escaped; it is the only user-supplied text placed inside
     * the HTML.
     */
    private String headerHtml(int port) {
        return "<html><div style='text-align:center'>" + port + "<br>" + PortNames.label(port)
                + "<br>" + escapeHtml(portConfig.shortName(port)) + "</div></html>";
    }

    /**
     * A configured name of "-" counts as unnamed and is left out. Example: port 3 named "-" gives
     * "3 · <label>", while a named port gets " · <name>" appended.
     */
    private String choiceLabel(int port) {
        String name = portConfig.name(port);
        return port + " · " + PortNames.label(port) + ("-".equals(name) ? "" : " · " + name);
    }

    private String portLabel(int port, boolean input) {
        return port == 0 ? "ANY IN" : choiceLabel(port);
    }

    /**
     * Unlike choiceLabel, this always appends the configured name, including "-".
     */
    private String deviceLabel(int port) {
        return port + " · " + PortNames.label(port) + " · " + portConfig.name(port);
    }

    /**
     * The ampersand is replaced first; otherwise the ampersands of the later "&lt;" and "&gt;"
     * entities would be escaped a second time.
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Shows all 40 ports from the UI filter sets, not from a fresh hardware read. Column c for c ≥
     * 1 is FilterType.values()[c - 1], so the header array must keep the enum's order. Calling
     * filtersFor here creates empty sets for ports not yet seen.
     */
    private void showFilterOverview(boolean input) {
        String[] columns = {"Port", "MTC", "SysEx", "Act.Sens.", "Tune", "Realtime/SPP", "Reset", "Song Select"};
        Object[][] rows = new Object[PHYSICAL_PORTS][columns.length];
        for (int port = 1; port <= PHYSICAL_PORTS; port++) {
            EnumSet<FilterType> set = filtersFor(port, input);
            rows[port - 1][0] = PortNames.label(port) + " · " + portConfig.shortName(port);
            int c = 1;
            for (FilterType type : FilterType.values()) {
                rows[port - 1][c++] = set.contains(type) ? "●" : "";
            }
        }
        JTable overview = new JTable(new DefaultTableModel(rows, columns) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        });
        overview.setRowHeight(24);
        overview.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        overview.getColumnModel().getColumn(0).setPreferredWidth(150);
        // Column 5 is Realtime/SPP, the longest header, so it is made wider.
        for (int c = 1; c < overview.getColumnCount(); c++) overview.getColumnModel().getColumn(c).setPreferredWidth(c == 5 ? 110 : 82);

        JScrollPane scroll = new JScrollPane(overview);
        scroll.setPreferredSize(new Dimension(820, 620));
        JOptionPane.showMessageDialog(this, scroll,
                (input ? "IN" : "OUT") + " · Hardware Filters · All 40 Ports · ● = blocked",
                JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Corner cell over the row header. A diagonal line splits it into an OUT triangle (top right)
     * and an IN triangle (bottom left), and a right-click opens the overview for the half that was
     * clicked.
     */
    private final class MatrixCorner extends JComponent {
        MatrixCorner() {
            setPreferredSize(new Dimension(88, 72));
            setToolTipText("Right-click: IN or OUT filter overview");
            addMouseListener(new MouseAdapter() {
                private void popup(MouseEvent e) {
                    if (!e.isPopupTrigger()) return;
                    // Top-right triangle = OUT, bottom-left triangle = IN.
                    double diagonal = (double) e.getX() * Math.max(1, getHeight()) / Math.max(1, getWidth());
                    // Example: at the 88×72 size, a click at x = 44 gives a diagonal y of 36; y =
                    // 50 lies below it and opens the IN overview, y = 20 opens OUT. Math.max(1, …)
                    // avoids dividing by zero before layout.
                    showFilterOverview(e.getY() > diagonal);
                }
                @Override public void mousePressed(MouseEvent e) { popup(e); }
                @Override public void mouseReleased(MouseEvent e) { popup(e); }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Draws on a copy of the Graphics and disposes it, so colour and font changes do not
            // leak into later painting.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(UIManager.getColor("TableHeader.background"));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(UIManager.getColor("TableHeader.foreground"));
            g.drawLine(0, 0, getWidth() - 1, getHeight() - 1);
            g.setFont(getFont().deriveFont(Font.BOLD, 12f));
            FontMetrics fm = g.getFontMetrics();
            String out = "OUT";
            String in = "IN";
            g.drawString(out, getWidth() - fm.stringWidth(out) - 7, 16);
            g.drawString(in, 7, getHeight() - 7);
            g.setColor(UIManager.getColor("TableHeader.shadow"));
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.dispose();
        }
    }

    /**
     * The order matters: the port combo is filled and the plugins loaded before the listeners are
     * attached, so filling the combos triggers neither a rebuild nor a write to a plugin file. The
     * saved output of the first plugin is applied last.
     */
    private JPanel buildDevicesPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(12, 12, 12, 12));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 4));
        top.add(new JLabel("Plugin:"));
        devicePlugin.setPreferredSize(new Dimension(260, 30));
        top.add(devicePlugin);
        top.add(deviceOutputLabel);
        for (int port = 1; port <= PHYSICAL_PORTS; port++) {
            devicePort.addItem(new PortChoice(port, choiceLabel(port)));
        }
        devicePort.setPreferredSize(new Dimension(170, 30));
        top.add(devicePort);
        sysExPreset.setPreferredSize(new Dimension(240, 30));
        top.add(sysExPreset);
        top.add(saveSysExPreset);
        sysExPreset.addActionListener(e -> loadSelectedSysExPreset());
        saveSysExPreset.addActionListener(e -> saveCurrentSysExPreset());
        JLabel hint = new JLabel("MIDI is sent only by explicit user action.");
        hint.setFont(hint.getFont().deriveFont(Font.ITALIC));
        top.add(hint);
        deviceCommands.setBorder(BorderFactory.createTitledBorder("Plugin Controls"));
        loadPlugins();
        rebuildPluginControls();
        devicePlugin.addActionListener(e -> handlePluginSelectionChanged());
        devicePort.addActionListener(e -> persistSelectedPluginOutput());
        restorePluginOutput();
        panel.add(top, BorderLayout.NORTH);
        panel.add(new JScrollPane(deviceCommands), BorderLayout.CENTER);
        return panel;
    }

    /**
     * A change made by code while suppressPluginSelection is set is skipped here.
     */
    private void handlePluginSelectionChanged() {
        if (suppressPluginSelection) return;
        rebuildPluginControls();
        restorePluginOutput();
    }

    /**
     * Closing always restores patch mode first if a session is open; disconnectUsb disposes the
     * window when it is done.
     */
    private void requestApplicationClose() {
        disconnectUsb(true);
    }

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
            suppressPluginSelection = true;
            try { devicePlugin.setSelectedItem(plugin); } finally { suppressPluginSelection = false; }
            rebuildPluginControls(); restorePluginOutput();
        });
    }

    /**
     * Accepts only schema version 2 with a pluginName. midiOutputPort is required unless the
     * plugin has no controls, or exactly one control of type sysexrouter. Legacy root keys name
     * and output are refused, every control needs controlType without type or action, and every
     * field needs fieldType. A "controls" value that is not an array makes getAsJsonArray throw,
     * which loadPlugins logs for that file.
     */
    private static void requirePluginV2(JsonObject root) {
        if (!root.has("schemaVersion") || root.get("schemaVersion").getAsInt() != 2) throw new IllegalArgumentException("Only plugin schemaVersion 2 is supported");
        if (!root.has("pluginName")) throw new IllegalArgumentException("v2 requires pluginName");
        // Plugins without controls, or with only a SysEx router, need no MIDI output port
        boolean systemPlugin = !(root.has("controls") && root.getAsJsonArray("controls").size() != 0);
        if (root.has("controls") && root.get("controls").isJsonArray()) {
            JsonArray controls=root.getAsJsonArray("controls");
            if (controls.size()==1 && controls.get(0).isJsonObject() && "sysexrouter".equalsIgnoreCase(jsonString(controls.get(0).getAsJsonObject(),"controlType",""))) systemPlugin=true;
        }
        if (!systemPlugin && !root.has("midiOutputPort")) throw new IllegalArgumentException("v2 requires midiOutputPort for device plugins");
        if (root.has("name") || root.has("output")) throw new IllegalArgumentException("Legacy plugin root keys are not supported");
        if (root.has("controls") && root.get("controls").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("controls")) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid v2 control");
                JsonObject control = element.getAsJsonObject();
                if (!control.has("controlType") || control.has("type") || control.has("action")) throw new IllegalArgumentException("Control requires controlType and no legacy action/type fields");
                if (control.has("fields")) for (JsonElement fieldElement : control.getAsJsonArray("fields")) {
                    if (!fieldElement.isJsonObject() || !fieldElement.getAsJsonObject().has("fieldType")) throw new IllegalArgumentException("Field requires fieldType");
                }
            }
        }
    }

    /**
     * Files ending in .json are read in sorted path order, so the combo follows file names. Each
     * file has its own try block: a bad file is logged and skipped without stopping the rest. An
     * output outside 0 to 40 becomes 0, which restorePluginOutput shows as no selection.
     */
    private void loadPlugins() {
        plugins.clear(); devicePlugin.removeAllItems();
        Path root = pluginDirectory();
        try { Files.createDirectories(root); try (Stream<Path> stream = Files.list(root)) { stream.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".json")).sorted().forEach(path -> {
            try { JsonObject json = JsonParser.parseString(Files.readString(path,StandardCharsets.UTF_8)).getAsJsonObject();
                requirePluginV2(json); String name=jsonString(json,"pluginName",path.getFileName().toString());
                JsonArray controls = json.has("controls") && json.get("controls").isJsonArray() ? json.getAsJsonArray("controls") : new JsonArray();
                int output = json.has("midiOutputPort") ? json.get("midiOutputPort").getAsInt() : 0; if (output<0||output>PHYSICAL_PORTS) output=0;
                PluginDef def=new PluginDef(name,controls,path,json,output); plugins.add(def); devicePlugin.addItem(def); }
            catch (Exception plugError) { appendLog("Plugin ERROR · " + path.getFileName() + " · " + plugError.getMessage()); }
        }); }} catch (IOException ex) { appendLog("Plugin folder ERROR: " + ex.getMessage()); }
    }


    /**
     * True when any control of the plugin has controlType sysexrouter, compared without case.
     */
    private static boolean isSysExRouter(PluginDef plugin) { if (plugin==null) return false; for(JsonElement e:plugin.controls()) if(e.isJsonObject()&&"sysexrouter".equalsIgnoreCase(jsonString(e.getAsJsonObject(),"controlType",""))) return true; return false; }
    /**
     * Ports 1 to 40 in order, so the stored port selects index port - 1.
     */
    private JComboBox<PortChoice> sysExPortBox(int selected){ JComboBox<PortChoice> b=new JComboBox<>(); for(int i=1;i<=PHYSICAL_PORTS;i++) b.addItem(new PortChoice(i,choiceLabel(i))); b.setSelectedIndex(selected-1); return b; }
    private static int selectedSysExPort(JComboBox<PortChoice> box){ return ((PortChoice)box.getSelectedItem()).port(); }
    /**
     * For a router plugin the port combo is hidden and the preset combo shown instead. The preset
     * list is rebuilt from routingPresets, and the previously selected name is kept if it still
     * exists. The restoring flag stops this refill from loading a preset.
     */
    private void updateSysExSelector(PluginDef plugin){ boolean router=isSysExRouter(plugin); deviceOutputLabel.setText(router?"Routing Preset:":"MIDI OUT:"); devicePort.setVisible(!router); sysExPreset.setVisible(router); saveSysExPreset.setVisible(router); if(!router)return; String selected=(String)sysExPreset.getSelectedItem(); restoringSysExPreset=true; try{ sysExPreset.removeAllItems(); sysExPreset.addItem("— Current routing —"); JsonObject presets=plugin.root().has("routingPresets")?plugin.root().getAsJsonObject("routingPresets"):new JsonObject(); for(String name:presets.keySet()) sysExPreset.addItem(name); if(selected!=null&&presets.has(selected)) sysExPreset.setSelectedItem(selected);} finally{restoringSysExPreset=false;}}
    /**
     * Validates all six ports (1 to 40) and all three booleans before building the record, so a
     * broken preset never becomes the active routing. A missing port reads as 0 and fails the
     * check.
     */
    private static SysExRouting parseSysExRouting(JsonObject o){ for(String f:new String[]{"aIn","aOut","bIn","bOut","xA","xB"}){int p=jsonInt(o,f,0); if(p<1||p>PHYSICAL_PORTS)throw new IllegalArgumentException("Invalid port: "+f);} for(String f:new String[]{"aEnabled","bEnabled","xEnabled"}) if(!o.has(f)||!o.get(f).isJsonPrimitive()||!o.getAsJsonPrimitive(f).isBoolean()) throw new IllegalArgumentException("Invalid switch: "+f); return new SysExRouting(o.get("aEnabled").getAsBoolean(),o.get("aIn").getAsInt(),o.get("aOut").getAsInt(),o.get("bEnabled").getAsBoolean(),o.get("bIn").getAsInt(),o.get("bOut").getAsInt(),o.get("xEnabled").getAsBoolean(),o.get("xA").getAsInt(),o.get("xB").getAsInt());}
    /**
     * Index 0 is the "current routing" placeholder and is ignored. After loading, the controls are
     * rebuilt so their combos show the new routing.
     */
    private void loadSelectedSysExPreset(){ if(restoringSysExPreset||sysExPreset.getSelectedIndex()<1)return; PluginDef plugin=(PluginDef)devicePlugin.getSelectedItem(); if(!isSysExRouter(plugin))return; try{String name=(String)sysExPreset.getSelectedItem();JsonObject preset=plugin.root().getAsJsonObject("routingPresets").getAsJsonObject(name);sysExRouting=parseSysExRouting(preset);rebuildPluginControls();appendLog("SysEx Routing loaded · "+name);}catch(Exception ex){JOptionPane.showMessageDialog(this,ex.getMessage(),"Load Routing",JOptionPane.ERROR_MESSAGE);}}
    /**
     * Edits a deep copy of routingPresets, puts it into the plugin's root and writes the whole
     * root to file through saveSequencerPresets. If the write fails, the old presets object is put
     * back so the in-memory root matches the file again. The placeholder text is refused as a
     * preset name.
     */
    private void saveCurrentSysExPreset(){ PluginDef plugin=(PluginDef)devicePlugin.getSelectedItem(); if(!isSysExRouter(plugin))return; String name=JOptionPane.showInputDialog(this,"Routing name:",sysExPreset.getSelectedIndex()>0?sysExPreset.getSelectedItem():""); if(name==null||name.trim().isEmpty())return; name=name.trim(); if(name.equals("— Current routing —"))return; JsonObject presets=plugin.root().has("routingPresets")?plugin.root().getAsJsonObject("routingPresets"):new JsonObject(); if(presets.has(name)&&JOptionPane.showConfirmDialog(this,"Replace routing '"+name+"'?","Save Routing",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)return; JsonObject updated=presets.deepCopy(); SysExRouting r=sysExRouting; JsonObject preset=new JsonObject(); preset.addProperty("aEnabled",r.aEnabled()); preset.addProperty("aIn",r.aIn()); preset.addProperty("aOut",r.aOut()); preset.addProperty("bEnabled",r.bEnabled()); preset.addProperty("bIn",r.bIn()); preset.addProperty("bOut",r.bOut()); preset.addProperty("xEnabled",r.xEnabled()); preset.addProperty("xA",r.xA()); preset.addProperty("xB",r.xB()); updated.add(name,preset); plugin.root().add("routingPresets",updated); try{saveSequencerPresets(plugin);updateSysExSelector(plugin);restoringSysExPreset=true;try{sysExPreset.setSelectedItem(name);}finally{restoringSysExPreset=false;}appendLog("SysEx Routing saved · "+name);}catch(Exception ex){plugin.root().add("routingPresets",presets);JOptionPane.showMessageDialog(this,ex.getMessage(),"Save Routing",JOptionPane.ERROR_MESSAGE);}}

    /**
     * Combo item for numeric choices; the combo shows label and the code reads value.
     */
    private record ParameterChoice(String label, int value) {
        @Override public String toString() { return label; }
    }

    /**
     * Clears both bindings and all components, then adds rows for each control of the selected
     * plugin. Builders that take several rows return or imply their count, and row advances by it.
     * Unknown types add an italic notice. A glue cell at gridy 999 pushes all rows to the top.
     */
    private void rebuildPluginControls() {
        activeDumpEditor = null;
        activeK2000Fx = null;
        deviceCommands.removeAll();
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
                // A control without controlType is treated as a momentary button, and one without
                // a label shows "MIDI".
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
                    // Starts from the shared routing snapshot, so switching plugins and back keeps
                    // the routing that was set.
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
                    // Any change to a box or checkbox builds a complete new record from all nine
                    // widgets, keeping sysExRouting consistent as a whole.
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
                    List<JComboBox<PortChoice>> inputs = List.of(aIn, bIn, xA);
                    List<JComboBox<PortChoice>> outputs = List.of(aOut, bOut, xB);
                    // Three rows: A and B forward in → out, and X (⇄) connects both directions
                    // between its two ports.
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
                // Radio options share a ButtonGroup; an option with actionType or actions sends
                // when selected, and sendPluginAction clears the group if the send does not start
                // or fails.
                if ("radio".equalsIgnoreCase(type)) {
                    JLabel heading = new JLabel(label);
                    heading.setFont(heading.getFont().deriveFont(Font.BOLD));
                    gc.gridy = row; gc.gridx = 0; gc.gridwidth = 1; gc.weightx = 1;
                    deviceCommands.add(heading, gc);
                    ButtonGroup group = new ButtonGroup();
                    JsonArray options = control.has("options") && control.get("options").isJsonArray()
                            ? control.getAsJsonArray("options") : new JsonArray();
                    int column = 1;
                    for (JsonElement optionElement : options) {
                        if (!optionElement.isJsonObject()) continue;
                        JsonObject option = optionElement.getAsJsonObject();
                        JRadioButton button = new JRadioButton(jsonString(option, "label", "Option"));
                        button.putClientProperty("deviceControl", true);
                        group.add(button);
                        gc.gridx = column++; gc.weightx = 0;
                        deviceCommands.add(button, gc);
                        if (option.has("actionType") || option.has("actions")) {
                            button.addActionListener(ignored -> sendPluginAction(option, group));
                        }
                    }
                    row++;
                    continue;
                }
                // The "on" object is sent when the button becomes selected and "off" when it is
                // cleared. A missing object for that state puts the button back, so it never shows
                // a state nothing was sent for.
                if ("toggle".equalsIgnoreCase(type)) {
                    JToggleButton button = new JToggleButton(label);
                    button.setPreferredSize(new Dimension(220, 36));
                    button.putClientProperty("deviceControl", true);
                    JsonObject on = control.has("on") && control.get("on").isJsonObject() ? control.getAsJsonObject("on") : null;
                    JsonObject off = control.has("off") && control.get("off").isJsonObject() ? control.getAsJsonObject("off") : null;
                    button.addActionListener(ignored -> {
                        JsonObject action = button.isSelected() ? on : off;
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
                // The whole control object is the action, so its actionType and MIDI fields sit
                // directly on the control.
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
                    // These builders return how many grid rows they used, so later controls start
                    // below them.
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
                // The sequencer uses four rows: transport, step grid, hint and preset bar.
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
        // weighty 1 with BOTH fill lets the glue take all spare height.
        gc.gridy = 999; gc.gridx = 0; gc.gridwidth = 4; gc.weightx = 1; gc.weighty = 1; gc.fill = GridBagConstraints.BOTH;
        deviceCommands.add(Box.createGlue(), gc);
        deviceCommands.revalidate();
        deviceCommands.repaint();
        // Controls are usable only with a session and while no plugin action runs.
        setDeviceControlsEnabled(session != null && !pluginBusy);
    }

    /**
     * Builds three rows: a heading, mode and channel selectors, and a READ button with status
     * labels. It registers the binding as activeK2000Fx so replies and timers can find it. Mode
     * items carry values 3, 0, 1 and 2, and the mode read from the device selects by value. A
     * change made by the user rebuilds the channel list for the new mode and writes the selection;
     * changes made by code are skipped through the suppress flags.
     */
    private int buildK2000FxControl(PluginDef plugin, JsonObject control, GridBagConstraints gc, int row) {
        JLabel heading = new JLabel(jsonString(control, "label", "FX MODE"));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        gc.gridx = 0; gc.gridy = row; gc.gridwidth = 4; gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        deviceCommands.add(heading, gc);

        JComboBox<ParameterChoice> mode = new JComboBox<>();
        mode.addItem(new ParameterChoice("AUTO", 3));
        mode.addItem(new ParameterChoice("MASTER", 0));
        mode.addItem(new ParameterChoice("PROGRAM", 1));
        mode.addItem(new ParameterChoice("SETUP", 2));
        mode.setSelectedIndex(0);

        JComboBox<ParameterChoice> channel = new JComboBox<>();
        channel.addItem(new ParameterChoice("CURRENT", 0));
        for (int midiChannel = 1; midiChannel <= 16; midiChannel++) {
            channel.addItem(new ParameterChoice("CH " + midiChannel, midiChannel));
        }
        // Preselects the plugin's defaultFxMidiChannel, default 1; a value with no matching item
        // leaves CURRENT selected.
        selectParameterChoiceValue(channel, jsonInt(control, "defaultFxMidiChannel", 1));
        // The SysEx device ID is limited to 0 to 127, one data byte.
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
        JLabel wetDry = new JLabel("K2000 Wet/Dry: --");
        K2000FxBinding binding = new K2000FxBinding(plugin, mode, channel, sysExId, read, state, wetDry);
        activeK2000Fx = binding;
        read.addActionListener(ignored -> startK2000FxRead(binding, false));
        mode.addActionListener(ignored -> {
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
        panel.add(wetDry);
        gc.gridy = row + 2; gc.gridx = 0; gc.gridwidth = 4; gc.weightx = 1;
        deviceCommands.add(panel, gc);
        return 3;
    }

    private static byte[] k2000DirRequest(int sysExId) {
        return bytes(0xf0, 0x07, sysExId & 0x7f, 0x78, 0x04,
                0, 0x64, 0x00, 0x10, 0xf7);
    }

    /**
     * Offset and length are each sent as three 7-bit bytes, highest first. Example: length 524 = 4
     * × 128 + 12 gives 00 04 0C.
     */
    private static byte[] k2000DumpRequest(int sysExId, int offset, int length) {
        return bytes(0xf0, 0x07, sysExId & 0x7f, 0x78, 0x00, 0, 0x64, 0x00, 0x10,
                (offset >>> 14) & 0x7f, (offset >>> 7) & 0x7f, offset & 0x7f,
                (length >>> 14) & 0x7f, (length >>> 7) & 0x7f, length & 0x7f,
                0, 0xf7);
    }

    /**
     * Builds a 16-byte header with the same 7-bit offset and length encoding as the dump request,
     * then each data byte as two nibbles, then a checksum and F7. For 524 data bytes the message
     * is 16 + 1048 + 2 = 1066 bytes long.
     */
    private static byte[] k2000LoadObject(int sysExId, int offset, byte[] data) {
        int length = data.length;
        int checksum = 0;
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
        // The checksum is the sum of all nibbles kept to 7 bits. Example: a single byte 0xAB sends
        // 0A 0B and checksum 10 + 11 = 21 (0x15).
        message[n++] = (byte) (checksum & 0x7f);
        message[n] = (byte) 0xf7;
        return message;
    }

    /**
     * Reads a big-endian base-128 number, taking the low 7 bits of each byte. Example: bytes 00 64
     * give 100, and 01 00 give 128.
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
     * Keeps one pending stage timer per binding, replacing any earlier one. The action runs on the
     * event thread and only if the binding is still the active one, so a rebuild makes old
     * timeouts do nothing.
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

    /**
     * Goes through sendPluginAction, so it uses the selected output port and the busy lock. If no
     * reply arrives within 5 s while a dump is awaited, the request is repeated once; after the
     * second timeout the transaction ends and the controls are re-enabled.
     */
    private void requestK2000MasterDump(K2000FxBinding binding, int sysExId) {
        appendLog("K2000 FX · requesting full Master Table DUMP (" + binding.masterSize + " bytes)");
        sendPluginAction(k2000SysexAction(k2000DumpRequest(sysExId, 0, binding.masterSize)), null);
        armK2000FxTimeout(binding, 5000, () -> {
            if (!binding.pendingEnable || !binding.awaitingDump) return;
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

    /**
     * Keeps a copy of the data and the restore flag on the binding so a retry resends the same
     * bytes. awaitingAck stays true until a reply or the final timeout clears it.
     */
    private void sendK2000MasterLoad(K2000FxBinding binding, int sysExId, byte[] data, boolean restore) {
        binding.pendingLoad = data.clone();
        binding.restoring = restore;
        binding.awaitingAck = true;
        appendLog("K2000 FX · sending Master Table LOAD · " + data.length + " bytes" + (restore ? " · restore" : ""));
        sendPluginAction(k2000SysexAction(k2000LoadObject(sysExId, 0, data)), null);
        armK2000FxTimeout(binding, 5000, () -> {
            if (!binding.awaitingAck) return;
            // One retry, sent after a 750 ms pause instead of at once, while the binding is still
            // the active one.
            if (binding.loadRetries < 1) {
                binding.loadRetries++;
                binding.state.setText("Writing FX settings · retrying…");
                appendLog("K2000 FX · LOAD/DACK timeout · retry 1/1 after 750 ms");
                Timer retry = new Timer(750, ignored -> {
                    if (binding == activeK2000Fx) sendK2000MasterLoad(binding, sysExId, binding.pendingLoad, binding.restoring);
                });
                retry.setRepeats(false);
                retry.start();
            } else {
                binding.state.setText("K2000 did not confirm FX settings");
                binding.awaitingAck = false;
                binding.pendingLoad = null;
                applyK2000FxControlState(session != null && !pluginBusy);
                appendLog("K2000 FX · LOAD sent, but no DACK/DNAK received after retry");
            }
        });
    }

    /**
     * Refuses to start while another transaction or plugin action runs. If a write was confirmed
     * less than 100 ms ago, a timer retries after the remaining time: an ack 40 ms ago gives a 60
     * ms wait. It then resets every transaction field, expects a 524-byte table and requests the
     * dump.
     */
    private void startK2000FxRead(K2000FxBinding binding, boolean initial) {
        if (binding != activeK2000Fx || pluginBusy || binding.awaitingDump || binding.awaitingAck) return;
        long now = System.currentTimeMillis();
        // keep at least 100 ms between the last acknowledged write and a new read
        long delay = binding.lastWriteAckMillis > 0L
                ? 100L - (now - binding.lastWriteAckMillis) : 0L;
        if (delay > 0L) {
            binding.state.setText("Waiting for K2000 FX update…");
            Timer wait = new Timer((int) delay, ignored -> startK2000FxRead(binding, false));
            wait.setRepeats(false);
            wait.start();
            return;
        }
        cancelK2000FxTimeout(binding);
        binding.pendingEnable = true;
        binding.applySelectedMode = false;
        binding.awaitingInfo = false;
        binding.awaitingDump = true;
        binding.awaitingAck = false;
        binding.restoring = false;
        binding.pendingLoad = null;
        binding.masterSize = 524;
        binding.dumpRetries = 0;
        binding.loadRetries = 0;
        binding.state.setText("Reading FX state…");
        requestK2000MasterDump(binding, ((Number) binding.sysexId.getValue()).intValue());
    }

    /**
     * Wraps raw bytes as a SysEx action with a hex string, so they pass through the normal plugin
     * path, which parses the hex back into bytes.
     */
    private static JsonObject k2000SysexAction(byte[] message) {
        JsonObject action = new JsonObject();
        action.addProperty("actionType", "SysEx");
        action.addProperty("sysExMessage", hex(message));
        return action;
    }

    /**
     * Runs on the decoder thread. A message counts only when this binding is active, its plugin is
     * selected, it arrives on the selected output port, and its header bytes carry the configured
     * device ID. data[4] then selects the message kind.
     */
    private void handleK2000FxSysEx(int port, byte[] data) {
        K2000FxBinding binding = activeK2000Fx;
        if (binding == null || data == null || data.length < 6) return;
        if (devicePlugin.getSelectedItem() != binding.plugin || port != selectedDevicePort()) return;
        int id = ((Number) binding.sysexId.getValue()).intValue() & 0x7F;
        if ((data[0] & 0xFF) != 0xF0 || (data[data.length - 1] & 0xFF) != 0xF7
                || (data[1] & 0xFF) != 0x07 || (data[2] & 0x7F) != id || (data[3] & 0xFF) != 0x78) return;
        int type = data[4] & 0x7F;
        appendLog("K2000 FX RX · msg=" + String.format("%02X", type) + " · " + data.length + " bytes");
        if (type == 0x05 && binding.pendingEnable && binding.awaitingInfo) {
            if (data.length < 14) return;
            if (k2000Field(data, 5, 2) != 100 || k2000Field(data, 7, 2) != 16) return;
            int size = k2000Field(data, 9, 3);
            if (size <= 0 || size > 0xFFFF) { binding.state.setText("K2000 FX settings not available"); appendLog("K2000 FX · invalid Master Table size: " + size); return; }
            cancelK2000FxTimeout(binding);
            binding.masterSize = size; binding.awaitingInfo = false; binding.awaitingDump = true; binding.dumpRetries = 0; binding.state.setText("Reading FX settings…");
            appendLog("K2000 FX · Master Table size " + size + " bytes · requesting full DUMP");
            SwingUtilities.invokeLater(() -> requestK2000MasterDump(binding, id));
        } else if (type == 0x01 && binding.pendingEnable && binding.awaitingDump) {
            if (data.length < 18) return;
            if (k2000Field(data, 5, 2) != 100 || k2000Field(data, 7, 2) != 16) return;
            int bank = k2000Field(data, 9, 3); int dumpSize = k2000Field(data, 12, 3); int table = data[15] & 0x7F;
            if (bank != 0 || dumpSize <= 0 || dumpSize != binding.masterSize || table != 0) return;
            int encoded = 16 + dumpSize * 2; int expected = encoded + 2;
            if (data.length != expected) { appendLog("K2000 FX · unexpected DUMP length " + data.length + " expected " + expected); return; }
            // Each byte arrives as two nibbles; the checksum is the sum of all nibbles.
            byte[] master = new byte[dumpSize]; int position = 16; int sum = 0;
            // Rebuilds each byte from two nibbles, high first, and sums the nibbles for the
            // checksum check that follows.
            for (int i = 0; i < master.length; i++) { int hi = data[position++] & 0x0F; int lo = data[position++] & 0x0F; sum += hi + lo; master[i] = (byte) ((hi << 4) | lo); }
            if ((sum & 0x7F) != (data[position] & 0x7F)) { binding.state.setText("FX settings checksum error"); appendLog("K2000 FX · DUMP checksum mismatch"); return; }
            if (master.length <= 29) { binding.state.setText("FX settings data invalid"); appendLog("K2000 FX · FX settings data invalid for FX fields"); return; }
            // Mode is the low two bits of byte 25, the wet/dry value is byte 28 and the channel
            // byte 29. The table is cached as the base for later writes, and the mode combo is set
            // with its listener suppressed.
            cancelK2000FxTimeout(binding); int mode = master[25] & 0x03; int channel = master[29] & 0xFF; binding.awaitingDump = false; binding.loadRetries = 0; binding.cachedMaster = master.clone(); int wetDryCc = master[28] & 0xFF; updateK2000WetDryDisplay(binding, wetDryCc); binding.suppressModeEvent = true; try { selectParameterChoiceValue(binding.mode, mode); } finally { binding.suppressModeEvent = false; }
            // FX counts as enabled only for mode 0 (MASTER) with a channel from 1 to 16; this
            // decides whether CC 91 actions are sent.
            populateK2000FxChannels(binding, mode, channel); binding.fxEnabled = mode == 0 && channel >= 1 && channel <= 16; binding.pendingEnable = false;
            binding.state.setText(modeName(mode) + " / " + fxChannelName(mode, channel)); applyK2000FxControlState(session != null && !pluginBusy);
            appendLog("K2000 FX · read mode=" + modeName(mode) + " channel=" + channel + " wet/dry=" + wetDryCc);
        } else if ((type == 0x02 || type == 0x03) && binding.awaitingAck) {
            if (data.length < 16) return;
            if (k2000Field(data, 5, 2) != 100 || k2000Field(data, 7, 2) != 16) return;
            cancelK2000FxTimeout(binding); binding.awaitingAck = false; binding.pendingLoad = null; binding.pendingEnable = false;
            if (type == 0x02) {
                // On confirmation, the table just written becomes the new cached base, and its
                // time opens the 100 ms gap that startK2000FxRead keeps.
                if (binding.lastWriteMaster != null) binding.cachedMaster = binding.lastWriteMaster.clone();
                binding.lastWriteAckMillis = System.currentTimeMillis();
                binding.fxEnabled = binding.targetMode == 0 && binding.targetChannel >= 1 && binding.targetChannel <= 16;
                binding.state.setText(modeName(binding.targetMode) + " / " + fxChannelName(binding.targetMode, binding.targetChannel));
                applyK2000FxControlState(session != null && !pluginBusy);
                appendLog("K2000 FX · mode set to " + modeName(binding.targetMode) + " channel=" + binding.targetChannel);
            } else {
                // The rejection code is taken from the byte before F7 when the message has at
                // least 17 bytes; otherwise -1 is shown.
                int code = data.length >= 17 ? data[data.length - 2] & 0x7F : -1; binding.state.setText("K2000 rejected FX mode · code " + code); appendLog("K2000 FX · DNAK code " + code);
                applyK2000FxControlState(session != null && !pluginBusy);
            }
        }
    }

    /**
     * Needs a table cached by READ FX STATE, because the write sends the whole table. It changes
     * only the low two bits of byte 25 and all of byte 29. Example: byte 25 = 0x0D with MASTER (0)
     * becomes 0x0C. The target values are kept so the confirmation can update the state text.
     */
    private void writeK2000FxSelection(K2000FxBinding binding) {
        if (binding != activeK2000Fx || pluginBusy || binding.awaitingDump || binding.awaitingAck) return;
        if (binding.cachedMaster == null || binding.cachedMaster.length <= 29) {
            binding.state.setText("READ FX STATE first");
            appendLog("K2000 FX · write ignored · no cached Master Table; use READ FX STATE first");
            return;
        }
        int mode = selectedParameterChoiceValue(binding.mode, 3); int channel = selectedParameterChoiceValue(binding.channel, 0); int id = ((Number) binding.sysexId.getValue()).intValue();
        byte[] master = binding.cachedMaster.clone(); master[25] = (byte)((master[25] & 0xFC) | (mode & 0x03)); master[29] = (byte)channel;
        binding.targetMode = mode; binding.targetChannel = channel; binding.loadRetries = 0; binding.restoring = false;
        binding.lastWriteMaster = master.clone(); binding.state.setText("Setting " + modeName(mode) + " / " + fxChannelName(mode, channel) + "…");
        markK2000WetDryAsLastRead(binding); sendK2000MasterLoad(binding, id, master, false);
    }

    /**
     * Only the low two bits count, so 3 and any other value with both bits set give AUTO.
     */
    private static String modeName(int mode) { return switch (mode & 0x03) { case 0 -> "MASTER"; case 1 -> "PROGRAM"; case 2 -> "SETUP"; default -> "AUTO"; }; }
    private static int selectedParameterChoiceValue(JComboBox<ParameterChoice> box, int fallback) { return box.getSelectedItem() instanceof ParameterChoice choice ? choice.value() : fallback; }
    /**
     * Channel 0 means NONE in MASTER and SETUP mode, and CURRENT in PROGRAM and AUTO mode.
     */
    private static String fxChannelName(int mode, int channel) { if (channel == 0) return mode == 0 || mode == 2 ? "NONE" : "CURRENT"; return "CH " + channel; }
    /**
     * Rebuilds the channel list for a mode with change events suppressed: SETUP offers only NONE,
     * the others offer their 0 entry plus channels 1 to 16. The channel is clamped to 0 to 16, and
     * SETUP always selects 0.
     */
    private void populateK2000FxChannels(K2000FxBinding binding, int mode, int channel) {
        binding.suppressChannelEvent = true;
        try {
            binding.channel.removeAllItems();
            if (mode == 0 || mode == 2) binding.channel.addItem(new ParameterChoice("NONE", 0)); else binding.channel.addItem(new ParameterChoice("CURRENT", 0));
            if (mode != 2) for (int i = 1; i <= 16; i++) binding.channel.addItem(new ParameterChoice("CH " + i, i));
            selectParameterChoiceValue(binding.channel, mode == 2 ? 0 : Math.max(0, Math.min(16, channel)));
        } finally { binding.suppressChannelEvent = false; }
    }
    /**
     * Selects the first item with the value; if none matches, the current selection is left
     * unchanged.
     */
    private static void selectParameterChoiceValue(JComboBox<ParameterChoice> box, int value) { for (int i = 0; i < box.getItemCount(); i++) if (box.getItemAt(i).value() == value) { box.setSelectedIndex(i); return; } }
    /**
     * A negative value is stored as 0; the initial -1 means nothing has been read, which
     * markK2000WetDryAsLastRead checks.
     */
    private void updateK2000WetDryDisplay(K2000FxBinding binding, int value) { binding.lastReadWetDry = Math.max(0, value); binding.wetDry.setText("K2000 Wet/Dry: " + binding.lastReadWetDry); }
    private void markK2000WetDryAsLastRead(K2000FxBinding binding) { if (binding.lastReadWetDry >= 0) binding.wetDry.setText("K2000 Wet/Dry: " + binding.lastReadWetDry + " (last READ)"); }

    /**
     * Transaction state of one FX control. The fields are volatile because the event thread, Swing
     * timers and the decoder thread all read and write them. masterSize stays 0 until a read sets
     * it, and cachedMaster stays null until a dump arrives.
     */
    private static final class K2000FxBinding { final PluginDef plugin; final JComboBox<ParameterChoice> mode; final JComboBox<ParameterChoice> channel; final JSpinner sysexId; final JButton read; final JLabel state; final JLabel wetDry;
        volatile JSpinner wetDryCcSpinner; volatile boolean pendingEnable; volatile boolean applySelectedMode; volatile boolean awaitingInfo; volatile boolean awaitingDump; volatile boolean awaitingAck; volatile boolean restoring; volatile boolean fxEnabled; volatile boolean suppressModeEvent; volatile boolean suppressChannelEvent; volatile int masterSize; volatile int dumpRetries; volatile int loadRetries; volatile int targetMode=3; volatile int targetChannel=1; volatile int lastReadWetDry=-1; volatile long lastWriteAckMillis; volatile byte[] pendingLoad; volatile byte[] cachedMaster; volatile byte[] lastWriteMaster; volatile Timer stageTimeout;
        K2000FxBinding(PluginDef plugin, JComboBox<ParameterChoice> mode, JComboBox<ParameterChoice> channel, JSpinner sysexId, JButton read, JLabel state, JLabel wetDry){this.plugin=plugin;this.mode=mode;this.channel=channel;this.sysexId=sysexId;this.read=read;this.state=state;this.wetDry=wetDry;}
    }

    /**
     * Builds a title row, one row per field with an id, and a send button, and returns that row
     * count. Fields of type choice or select become combos; every other type becomes a spinner. On
     * send, each value is collected under its id, placeholders in a deep copy of the control are
     * resolved, and the result is sent as a plugin action.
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
            String id=jsonString(field,"id","").trim(); if(id.isEmpty()) continue;
            String label=jsonString(field,"label",id); String type=jsonString(field,"fieldType","integer").trim().toLowerCase(); JComponent editor;
            // A choice field preselects the option whose value equals defaultValue. Without such
            // an option the combo's own default, its first item, stays selected. A spinner's
            // default is clamped into min..max, and its step is at least 1.
            if("choice".equals(type)||"select".equals(type)){ JComboBox<ParameterChoice> choice=new JComboBox<>(); JsonArray options=field.has("options")&&field.get("options").isJsonArray()?field.getAsJsonArray("options"):new JsonArray(); int defaultValue=jsonInt(field,"defaultValue",0); int selected=-1; int index=0; for(JsonElement o:options){ if(!o.isJsonObject()) continue; JsonObject option=o.getAsJsonObject(); int value=jsonInt(option,"value",0); choice.addItem(new ParameterChoice(jsonString(option,"label",Integer.toString(value)),value)); if(value==defaultValue)selected=index; index++; } if(selected>=0)choice.setSelectedIndex(selected); editor=choice; }
            else { int min=jsonInt(field,"min",0); int max=jsonInt(field,"max",127); int step=Math.max(1,jsonInt(field,"step",1)); int value=Math.max(min,Math.min(max,jsonInt(field,"defaultValue",min))); editor=new JSpinner(new SpinnerNumberModel(value,min,max,step)); }
            editor.putClientProperty("deviceControl",Boolean.TRUE); editors.put(id,editor); fieldsById.put(id,field);
            // A spinner with id "effect" is bound to the active FX control as its wet/dry editor
            // and starts disabled; applyK2000FxControlState enables it only while FX is enabled.
            if ("effect".equals(id) && editor instanceof JSpinner fxControl && activeK2000Fx != null) { activeK2000Fx.wetDryCcSpinner = fxControl; fxControl.setEnabled(false); }
            constraints.gridy=row; constraints.gridx=0; constraints.gridwidth=1; constraints.weightx=0; deviceCommands.add(new JLabel(label),constraints); constraints.gridx=1; constraints.gridwidth=3; constraints.weightx=1; deviceCommands.add(editor,constraints); row++;
        }
        JButton send=new JButton(jsonString(meta,"sendButtonLabel","SEND")); send.putClientProperty("deviceControl",Boolean.TRUE);
        send.addActionListener(event -> {
            // A combo without a selected ParameterChoice throws, and the catch below logs and
            // beeps, so nothing is sent with a missing value.
            try { Map<String,Integer> values=new LinkedHashMap<>(); for(Map.Entry<String,JComponent> entry:editors.entrySet()){ JComponent editor=entry.getValue(); int value; if(editor instanceof JComboBox<?> box){ Object selected=box.getSelectedItem(); if(!(selected instanceof ParameterChoice choice)) throw new IllegalArgumentException("No value selected for "+entry.getKey()); value=choice.value(); } else if(editor instanceof JSpinner spinner) value=((Number)spinner.getValue()).intValue(); else throw new IllegalArgumentException("Unsupported parameter editor"); values.put(entry.getKey(),value); }
                // Only forms with actionType or actions can send. The extra log line only reports
                // the clamped effect value for the active FX plugin; the bytes sent are those of
                // the resolved action.
                if(meta.has("actionType")||meta.has("actions")){ JsonObject resolved=resolveParameterFormElement(meta,values,fieldsById).getAsJsonObject(); sendPluginAction(resolved,null); if(activeK2000Fx!=null&&activeK2000Fx.fxEnabled&&values.containsKey("effect")){ PluginDef selectedPlugin=(PluginDef)devicePlugin.getSelectedItem(); if(selectedPlugin==activeK2000Fx.plugin){ appendLog("K2000 FX · CC91 sent="+Math.max(0,Math.min(127,values.get("effect")))); } } } else throw new IllegalArgumentException("parameterform requires actionType or actions"); }
            catch(Exception e){ appendLog("Parameter Form ERROR: "+e.getMessage()); Toolkit.getDefaultToolkit().beep(); }
        });
        constraints.gridy=row; constraints.gridx=0; constraints.gridwidth=4; constraints.weightx=0; deviceCommands.add(send,constraints); return row+1-start;
    }

    /**
     * Copies the JSON tree and replaces placeholders in strings. A string that is exactly "${id}"
     * becomes a JSON number. An embedded "${id}" becomes two hex digits of the low 7 bits: "B0 07
     * ${vol}" with vol = 100 gives "B0 07 64". "${id.nibbles}" gives the low nibble first: 0xA5
     * gives "05 0A". "${id.abs}" and "${id.direction}" give 05 and 01 for -5. Anything still
     * holding "${" throws.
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
        return source.deepCopy();
    }

    /**
     * Accepts a JSON number, a decimal string, or a hex string starting with 0x, so "0x70" gives
     * 112. An unparsable string returns the fallback.
     */
    private int jsonFlexibleInt(JsonObject object, String key, int fallback) {
        if(object==null||!object.has(key)) return fallback; JsonElement element=object.get(key); if(element.isJsonPrimitive()&&element.getAsJsonPrimitive().isNumber()) return element.getAsInt();
        String value=element.getAsString().trim(); try { return value.toLowerCase().startsWith("0x") ? Integer.parseInt(value.substring(2),16) : Integer.parseInt(value); } catch(Exception ignored) { return fallback; }
    }

    /**
     * Needs a request, a response prefix, a change prefix, a payload length of at least 1 and a
     * parameter list; otherwise it shows one error row and reports 2 rows. Each parameter must
     * have an offset inside the payload, a mask of 1 to 0x7F and a shift of 0 to 6, or an
     * IllegalArgumentException is thrown. It returns 2 plus the number of parameters added.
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

        // READ sends the configured request unchanged; the reply is recognised by
        // handleDumpEditorSysEx.
        JButton request = new JButton("READ DVP-1");
        request.putClientProperty("deviceControl", Boolean.TRUE);
        JLabel state = new JLabel("No dump read");
        List<DumpEditorParameterBinding> bindings = new ArrayList<>();
        DumpEditorBinding binding = new DumpEditorBinding(
                def, parseHex(responseHex), responseLength,
                parseHex(changeHex), bindings, state);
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
            if (offset < 0 || offset >= responseLength || mask < 1 || mask > 0x7F
                    || shift < 0 || shift > 6)
                throw new IllegalArgumentException("invalid dumpeditor parameter bit field");
            // Items come from "values": an object's label or a plain string. The box stays
            // disabled until a dump arrives, so no edit can be sent without a base dump.
            JComboBox<String> valueBox = new JComboBox<>();
            JsonArray values = parameter.has("values")
                    && parameter.get("values").isJsonArray()
                    ? parameter.getAsJsonArray("values") : new JsonArray();
            for (JsonElement value : values)
                valueBox.addItem(value.isJsonObject()
                        ? jsonString(value.getAsJsonObject(), "label", value.toString())
                        : value.getAsString());
            valueBox.setEnabled(false);
            String encoding = jsonString(parameter, "valueEncoding", "index").trim();
            int minValue = jsonInt(parameter, "minValue", Integer.MIN_VALUE);
            int maxValue = jsonInt(parameter, "maxValue", Integer.MAX_VALUE);
            // Two's complement fields replace the list with the numbers minValue..maxValue.
            // Example: mask 0x0F with shift 0 has width 4 and allows -8 to 7.
            if ("twosComplement".equalsIgnoreCase(encoding)
                    || "twos_complement".equalsIgnoreCase(encoding))
            {
                int width = Integer.bitCount(mask);
                // Only a run of adjacent bits starting at shift is accepted. Mask 0x0C with shift
                // 2 gives 0x03 << 2 = 0x0C and passes; mask 0x05 gives 0x03, which differs, and is
                // refused.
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
                valueBox.removeAllItems();
                for (int value = minValue; value <= maxValue; value++)
                    valueBox.addItem(Integer.toString(value));
            }
            // Note fields list note names from minValue to maxValue. The upper limit is the
            // largest value that fits the field (mask >> shift) and never more than 127.
            if ("midiNote".equalsIgnoreCase(encoding)
                    || "midi_note".equalsIgnoreCase(encoding))
            {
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
            // Turns the selected index into a raw field value, merges it into the dump byte at
            // offset and sends the change prefix, the offset, the new byte and F7. Example in
            // two's complement: width 4 and minValue -8 with index 5 give -3, raw 16 - 3 = 13;
            // with byte 0x30 and mask 0x0F the new byte is 0x3D.
            valueBox.addActionListener(ignored -> {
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
                // than the field can hold reaches this check, and the listener only beeps. So does
                // an offset above 0x7F, which the one 7-bit offset byte of the change cannot name.
                if (raw < 0 || raw > (mask >> shift) || offset > 0x7F)
                {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                int current = binding.dump[offset] & 0x7F;
                int updated = (current & ~mask) | ((raw << shift) & mask);
                // If the merged byte equals the current one, nothing is sent.
                if (updated == current)
                    return;
                byte[] outbound = new byte[binding.changePrefix.length + 3];
                System.arraycopy(binding.changePrefix, 0, outbound, 0,
                        binding.changePrefix.length);
                outbound[binding.changePrefix.length] = (byte) (offset & 0x7F);
                outbound[binding.changePrefix.length + 1] = (byte) (updated & 0x7F);
                outbound[binding.changePrefix.length + 2] = (byte) 0xF7;
                JsonObject action = new JsonObject();
                action.addProperty("actionType", "SysEx");
                action.addProperty("sysExMessage", hex(outbound));
                // The local dump is updated before the send, so later edits to other fields in the
                // same byte build on this value.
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
     * Runs on the decoder thread. A reply must have exactly the prefix length plus the payload
     * length plus one byte for F7, come from the selected plugin's output port, and start with the
     * prefix. Example: a 6-byte prefix and a 32-byte payload need 39 bytes. The combos are then
     * set on the event thread with suppress on, so loading values sends nothing.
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
            binding.suppress = true;
            try
            {
                for (DumpEditorParameterBinding parameter : binding.parameters)
                {
                    // Extracts the field from the 7-bit data byte: mask first, then shift down.
                    int raw = ((dump[parameter.offset] & 0x7F) & parameter.mask)
                            >> parameter.shift;
                    if (parameter.isTwosComplement())
                    {
                        int width = Integer.bitCount(parameter.mask);
                        // Sign extension: if the field's top bit is set, 2^width is subtracted.
                        // Example: raw 13 with width 4 has bit 3 set and becomes 13 - 16 = -3.
                        int signed = (raw & (1 << (width - 1))) != 0
                                ? raw - (1 << width) : raw;
                        if (signed < parameter.minValue
                                || signed > parameter.maxValue)
                            parameter.valueBox.setSelectedIndex(-1);
                        else
                            parameter.valueBox.setSelectedIndex(
                                    signed - parameter.minValue);
                    }
                    else if (parameter.isMidiNote())
                    {
                        // Values outside the configured range clear the selection instead of
                        // selecting a wrong item; the index path does the same for raw values
                        // beyond the list.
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
                    // Each parameter box becomes editable only if a session still exists when the
                    // dump is shown.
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
     * Describes one bit field of the dump and the combo that edits it. minValue and maxValue
     * matter only for the two's complement and note encodings.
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

    /**
     * The octave is note / 12 - 1, so 60 gives "C4" and 0 gives "C-1".
     */
    private static String midiNoteName(int note)
    {
        String[] names = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        return names[note % 12] + ((note / 12) - 1);
    }

    /**
     * Fills a combo with "slot · name", using whichever part is present and skipping entries where
     * both are blank. The default actionType is "chain" when actions exist, otherwise
     * "displayOnly". programChange sends the combo index as the program number, another actionType
     * or an actions array sends the control with "$index" resolved, and displayOnly sends nothing.
     */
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
                String entry = slot.isBlank() ? name
                        : (name.isBlank() ? slot : slot + " · " + name);
                if (!entry.isBlank())
                    box.addItem(entry);
            }
        }
        box.putClientProperty("deviceControl", Boolean.TRUE);
        // The channel is clamped to 1..16 once, when the control is built.
        int midiChannel = Math.max(1, Math.min(16,
                jsonInt(control, "midiChannel", 1)));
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

    /**
     * Offers ten banks of 100 programs with labels such as "000–099". A "banks" array overrides,
     * in order, the base (clamped 0..900) and the label of up to ten banks. Program names come
     * from "programs" entries numbered 0 to 999.
     */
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
                if (index >= bankBases.length || !element.isJsonObject())
                    continue;
                JsonObject bank = element.getAsJsonObject();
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

        // Set while the program combo is refilled, so its listener does not send the item that the
        // refill selects.
        final boolean[] updatingProgramBox = { false };
        Runnable refreshProgramBox = () -> {
            updatingProgramBox[0] = true;
            // Example in 0-127 mode: bank base 100 lists programs 100..127, and a base above 100
            // shows a disabled placeholder instead.
            int base = bankBases[Math.max(0, bankBox.getSelectedIndex())];
            int previous = programBox.getSelectedIndex();
            programBox.removeAllItems();
            int limit = "0-127".equals(modeBox.getSelectedItem())
                    ? Math.min(127, base + 99) : base + 99;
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
            // Keeps the previous index when the new bank is as long, otherwise clamps it to the
            // last item.
            programBox.setSelectedIndex(Math.max(0, Math.min(
                    programBox.getItemCount() - 1, previous)));
            updatingProgramBox[0] = false;
        };

        // Example: configured program 234 selects bank index 2 and program index 34.
        bankBox.setSelectedIndex(Math.max(0, Math.min(9, number / 100)));
        refreshProgramBox.run();
        programBox.setSelectedIndex(Math.max(0, Math.min(
                programBox.getItemCount() - 1, number % 100)));
        bankBox.addActionListener(ignored -> refreshProgramBox.run());
        modeBox.addActionListener(ignored -> {
            // Switching to 0-127 with a bank above index 1 falls back to bank 0, because those
            // banks offer no programs in that mode.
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

        // Set until setup ends, so no Program Change is sent while the control is being built.
        final boolean[] initializing = { true };
        programBox.addActionListener(ignored -> {
            if (initializing[0] || updatingProgramBox[0] || pluginBusy
                    || !programBox.isEnabled() || programBox.getSelectedIndex() < 0)
                return;
            // The program number is the bank's base plus the item index; the bank's configured
            // base, not its position, decides.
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

    /**
     * Builds all messages first, so an invalid program stops before the busy flag is taken. 0-127
     * sends one Program Change. The "Kurzweil" mode sends a Program Change of 100 + bank followed
     * by the number. Extended sends bank select (CC 32) and then a Program Change. Example on
     * channel 1, Extended, program 234: B0 20 02, then C0 22.
     */
    private void sendKurzweilProgram(PluginDef def, int channel, int program, String mode) {
        UnitorUsbSession usb = session; if (usb == null || def == null) return;
        int port = selectedDevicePort(); if (port < 1 || port > PHYSICAL_PORTS) { status.setText("Plugin: no valid MIDI Out selected"); return; }
        byte[][] messages; try {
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
        // Same lock protocol as sendPluginAction: busy is checked and set under pluginLock, and
        // done() releases it whatever happened.
        synchronized (pluginLock) {
            if (pluginBusy) { Toolkit.getDefaultToolkit().beep(); status.setText("Plugin BUSY · " + (activePlugin == null ? "action running" : activePlugin.name())); return; }
            pluginBusy = true; activePlugin = def;
        }
        setDeviceControlsEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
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

    /**
     * Clamps every setting read from JSON. A sequence item may be "pause", a note number or an
     * object with note and pause; a missing item is note 60, on. Presets are edited in a
     * deep-copied list and reach the plugin file only through Save.
     */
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
            // A string programNumber other than "off" is parsed as a decimal number; "off" and
            // null leave the program Off.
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
        // Index 0 is "Off", so program n sits at index n + 1.
        program.setSelectedIndex(initialProgram < 0 ? 0 : initialProgram + 1);
        JButton startSequencer = new JButton("Start"); JButton stopSequencer = new JButton("Stop");
        startSequencer.putClientProperty("deviceControl", Boolean.TRUE);
        // The Stop button is marked deviceControlAlways, so setPluginComponentsEnabled enables it
        // exactly while a plugin action runs.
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
        // A 2 × steps grid: the loop fills the first row with checkboxes, and the spinners added
        // afterwards form the second row.
        JPanel grid = new JPanel(new GridLayout(2, steps, 4, 4));
        JSpinner[] notes = new JSpinner[steps]; JCheckBox[] enabled = new JCheckBox[steps];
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
        // Copies notes and on-flags into arrays when Start is pressed, so the running loop does
        // not see later edits to those widgets. Transpose is passed as the spinner itself and is
        // read live.
        startSequencer.addActionListener(event -> {
            int[] note = new int[steps]; boolean[] on = new boolean[steps];
            for (int i = 0; i < steps; i++) { note[i] = (Integer) notes[i].getValue(); on[i] = enabled[i].isSelected(); }
            startStepSequencer(def, note, on, (Integer) tempoSpin.getValue(), (Integer) channelSpin.getValue(), (Integer) velocitySpin.getValue(), (Integer) gateSpin.getValue(), clockBox.isSelected(), transportBox.isSelected(), transposeSpin, startSequencer, stopSequencer);
        });
        stopSequencer.addActionListener(event -> { pluginStopRequested = true; status.setText("Step Sequencer stopping…"); });
        JPanel presetRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        JComboBox<String> presets = new JComboBox<>();
        presets.setPreferredSize(new Dimension(210, 28));
        JsonArray presetList = control.has("presets") && control.get("presets").isJsonArray() ? control.getAsJsonArray("presets").deepCopy() : new JsonArray();
        for (JsonElement item : presetList) if (item.isJsonObject()) presets.addItem(jsonString(item.getAsJsonObject(), "name", "Preset"));
        presets.setSelectedIndex(-1);
        JButton add = new JButton("Add"), remove = new JButton("Remove"), save = new JButton("Save");
        presetRow.add(new JLabel("Presets")); presetRow.add(presets); for (JButton b : new JButton[]{add, remove, save}) { b.putClientProperty("presetIdle", Boolean.TRUE); presetRow.add(b); }
        presets.putClientProperty("presetIdle", Boolean.TRUE);
        gbc.gridy = baseRow + 3; deviceCommands.add(presetRow, gbc);
        // Snapshot of all settings including the current output port. Program is stored as index -
        // 1, so Off is -1.
        Supplier<JsonObject> current = () -> { JsonObject object = new JsonObject(); object.addProperty("midiOutputPort", selectedDevicePort()); object.addProperty("tempoBpm", (Integer) tempoSpin.getValue()); object.addProperty("midiChannel", (Integer) channelSpin.getValue()); object.addProperty("transposeSemitones", (Integer) transposeSpin.getValue()); object.addProperty("program", program.getSelectedIndex() - 1); object.addProperty("velocity", (Integer) velocitySpin.getValue()); object.addProperty("gate", (Integer) gateSpin.getValue()); object.addProperty("clock", clockBox.isSelected()); object.addProperty("transport", transportBox.isSelected()); JsonArray value = new JsonArray(); for (int i=0;i<steps;i++){JsonObject step=new JsonObject();step.addProperty("note",(Integer)notes[i].getValue());step.addProperty("pause",!enabled[i].isSelected());value.add(step);} object.add("sequence",value); return object; };
        // Overwrites the selected entry with the current settings and keeps its name.
        Runnable storeSelectedPreset = () -> { int index = presets.getSelectedIndex(); if (index < 0) return; JsonObject object = current.get(); object.addProperty("name", presets.getItemAt(index)); presetList.set(index, object); };
        add.addActionListener(event -> {
            if (pluginBusy) return;
            String name = JOptionPane.showInputDialog(PelvaVanApp.this, "Preset name (e.g. Bass or Drums)", "Add Sequencer Preset", JOptionPane.PLAIN_MESSAGE);
            if (name == null || name.trim().isEmpty()) return;
            name = name.trim();
            // Names must be unique without regard to case.
            for (int i = 0; i < presets.getItemCount(); i++) if (name.equalsIgnoreCase(presets.getItemAt(i))) { JOptionPane.showMessageDialog(PelvaVanApp.this, "A preset with this name already exists."); return; }
            JsonObject object = current.get(); object.addProperty("name", name); presetList.add(object); presets.addItem(name); presets.setSelectedIndex(presetList.size() - 1); status.setText("Preset added · Save to keep it");
        });
        remove.addActionListener(event -> {
            if (pluginBusy) return;
            int index = presets.getSelectedIndex(); if (index < 0) return;
            // presetList and the combo share indices, so both removals use the same index.
            // The combo goes first: removing its selected item loads the neighbour, which must
            // still stand at its old index in presetList.
            presets.removeItemAt(index); presetList.remove(index); status.setText("Preset removed · Save to keep the list");
        });
        // Stores the selected preset first so Save includes unsaved edits. The old "presets" value
        // is kept so a failed write can put it back and the in-memory JSON matches the file.
        save.addActionListener(event -> {
            if (pluginBusy) return;
            if (presets.getSelectedIndex() >= 0) storeSelectedPreset.run(); JsonElement previous = control.get("presets");
            try { control.add("presets", presetList.deepCopy()); saveSequencerPresets(def); status.setText("Sequencer presets saved · current Output included"); }
            catch (Exception e) {
                if (previous == null) control.remove("presets"); else control.add("presets", previous);
                appendLog("Save Sequencer Presets ERROR: " + e.getMessage());
                JOptionPane.showMessageDialog(PelvaVanApp.this, "Could not save presets: " + e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
            }
        });
        // Validates the whole preset before changing any widget. preventProgramSend stops the
        // program box from sending while it is set. Setting devicePort runs its listener, which
        // saves the preset's output port into the plugin file.
        presets.addActionListener(event -> {
            if (pluginBusy) { status.setText("Stop the sequencer before loading a preset"); return; }
            int index=presets.getSelectedIndex(); if(index<0) return;
            try {
                JsonObject preset = presetList.get(index).getAsJsonObject();
                validateSequencerPreset(preset, steps);
                preventProgramSend[0] = true;
                tempoSpin.setValue(jsonInt(preset, "tempoBpm", 120)); channelSpin.setValue(jsonInt(preset, "midiChannel", 1));
                transposeSpin.setValue(jsonInt(preset, "transposeSemitones", 0));
                program.setSelectedIndex(jsonInt(preset, "program", -1) + 1); velocitySpin.setValue(jsonInt(preset, "velocity", 100));
                gateSpin.setValue(jsonInt(preset, "gate", 70)); clockBox.setSelected(preset.get("clock").getAsBoolean()); transportBox.setSelected(preset.get("transport").getAsBoolean());
                JsonArray sequence = preset.getAsJsonArray("sequence");
                for (int i=0;i<steps;i++) { JsonObject item=sequence.get(i).getAsJsonObject(); notes[i].setValue(jsonInt(item,"note",60)); enabled[i].setSelected(!item.get("pause").getAsBoolean()); }
                devicePort.setSelectedIndex(jsonInt(preset, "midiOutputPort", 1)-1);
                status.setText("Preset loaded · " + jsonString(preset,"name","Preset") + " · Output " + jsonInt(preset, "midiOutputPort", 1) + " · stopped");
            } catch (Exception e) { appendLog("Load Sequencer Preset ERROR: " + e.getMessage()); JOptionPane.showMessageDialog(PelvaVanApp.this, "Could not load preset: " + e.getMessage()); }
            finally { preventProgramSend[0] = false; }
        });
        // Sends a Program Change right away when idle; "Off" only updates the status, and a busy
        // plugin ignores the selection.
        program.addActionListener(event -> {
            if (preventProgramSend[0]) return; int value = program.getSelectedIndex() - 1; if (value < 0) { status.setText("Program Change is Off"); return; } if (pluginBusy) return;
            JsonObject action = new JsonObject(); action.addProperty("actionType", "ProgramChange"); action.addProperty("midiChannel", (Integer) channelSpin.getValue()); action.addProperty("programNumber", value); sendPluginAction(action, null);
        });
    }

    /**
     * Checks the seven integer settings against fixed ranges (output 1..40, tempo 20..300, channel
     * 1..16, transpose ±24, program -1..127, velocity 1..127, gate 1..99), both booleans, and that
     * there is exactly one step object per sequencer step, each with a note of 0..127 and a
     * boolean pause.
     */
    private static void validateSequencerPreset(JsonObject preset, int steps) {
        String[] ints = {"midiOutputPort", "tempoBpm", "midiChannel", "transposeSemitones", "program", "velocity", "gate"};
        int[] min = {1, 20, 1, -24, -1, 1, 1}, max = {PHYSICAL_PORTS, 300, 16, 24, 127, 127, 99};
        for (int i=0;i<ints.length;i++) { if (!preset.has(ints[i])) throw new IllegalArgumentException("Missing " + ints[i]); int v=preset.get(ints[i]).getAsInt(); if(v<min[i]||v>max[i]) throw new IllegalArgumentException("Invalid " + ints[i]); }
        for (String key : new String[]{"clock", "transport"}) if (!preset.has(key) || !preset.get(key).isJsonPrimitive() || !preset.getAsJsonPrimitive(key).isBoolean()) throw new IllegalArgumentException("Invalid " + key);
        JsonArray sequence = preset.getAsJsonArray("sequence");
        if (sequence == null || sequence.size() != steps) throw new IllegalArgumentException("Preset step count does not match");
        for (JsonElement element : sequence) { JsonObject step=element.getAsJsonObject(); int note=jsonInt(step,"note",-1); if(note<0||note>127||!step.has("pause")||!step.getAsJsonPrimitive("pause").isBoolean()) throw new IllegalArgumentException("Invalid step"); }
    }

    /**
     * Writes the whole plugin JSON to a temporary file in the same folder, then moves it over the
     * target, atomically where the file system allows. The finally block removes the temporary
     * file if the move did not happen; after a successful move it no longer exists.
     */
    private static void saveSequencerPresets(PluginDef def) throws IOException {
        Path target = def.file().toAbsolutePath(); Path temp = Files.createTempFile(target.getParent(), "sequencer-presets-", ".tmp");
        try {
            String json = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(def.root()) + System.lineSeparator();
            Files.writeString(temp, json, StandardCharsets.UTF_8);
            try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }

    // Sleeps in short slices until System.nanoTime() reaches the given deadline
    private static void waitUntil(long target) throws InterruptedException {
        // Sleeps 1 ms while more than 2 ms remain, then sleeps between 0.1 and about 1 ms per loop
        // until the deadline passes.
        while (true) {
            long remaining = target - System.nanoTime(); if (remaining <= 0) return;
            if (remaining > 2_000_000) { Thread.sleep(1); continue; }
            Thread.sleep(0, (int) Math.min(999_999, Math.max(100_000, remaining)));
        }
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
        // Takes the busy flag under pluginLock, disables the device controls except Stop, and runs
        // the loop on a SwingWorker until Stop or cancellation.
        UnitorUsbSession usb = session;
        if (usb == null || plugin == null) return;
        final int port = selectedDevicePort();
        if (port < 1 || port > PHYSICAL_PORTS) {
            status.setText("Plugin: no valid MIDI Out selected");
            return;
        }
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
                // Each step is a sixteenth note. Example at 120 BPM: 60e9 / 120 / 4 = 125,000,000
                // ns; a 70% gate holds the note 87.5 ms; a clock tick is 60e9 / 120 / 24 ≈ 20.8
                // ms, six ticks per step.
                long stepNanos = Math.max(1L, 60_000_000_000L / bpm / 4L);
                long gateNanos = stepNanos * gatePercent / 100L;
                long tickNanos = Math.max(1L, 60_000_000_000L / bpm / 24L);
                if (sendTransport) usb.sendMidiToGlobalPort(port, bytes(0xFA));
                long start = System.nanoTime();
                long nextClock = start;
                int index = 0;
                for (long step = 0; !pluginStopRequested && !isCancelled(); step++) {
                    // Step times are computed from the start time instead of added up, so delays
                    // in one step do not push later steps.
                    long stepStart = start + step * stepNanos;
                    long stepEnd = stepStart + stepNanos;
                    waitUntil(stepStart);
                    int transposeBy;
                    try {
                        // Transpose is read every step, so changing it takes effect on the next
                        // step; a failed read counts as 0.
                        transposeBy = (Integer) transpose.getValue();
                    } catch (Exception e) {
                        transposeBy = 0;
                    }
                    // The transposed note is clamped to 0..127.
                    int note = Math.max(0, Math.min(127, notes[index] + transposeBy));
                    boolean on = enabled[index];
                    if (on) usb.sendMidiToGlobalPort(port, bytes(0x90 | ((midiChannel - 1) & 0x0F), note, velocity));
                    boolean noteOffSent = !on;
                    long gateEnd = stepStart + gateNanos;
                    while (!pluginStopRequested && System.nanoTime() < stepEnd) {
                        long now = System.nanoTime();
                        if (!noteOffSent && now >= gateEnd) {
                            usb.sendMidiToGlobalPort(port, bytes(0x80 | ((midiChannel - 1) & 0x0F), note, 0));
                            noteOffSent = true;
                        }
                        // Catches up on clock ticks that are due but never sends one that belongs
                        // to the next step.
                        if (sendClock) while (now >= nextClock && nextClock < stepEnd) {
                            usb.sendMidiToGlobalPort(port, bytes(0xF8));
                            nextClock += tickNanos;
                        }
                        long remaining = stepEnd - System.nanoTime();
                        if (remaining > 0) Thread.sleep(0, (int) Math.min(999_999L, Math.max(100_000L, Math.min(remaining, 1_000_000L))));
                    }
                    // Sends the Note Off if a stop ended the step before the gate time.
                    if (!noteOffSent) usb.sendMidiToGlobalPort(port, bytes(0x80 | ((midiChannel - 1) & 0x0F), note, 0));
                    index = (index + 1) % notes.length;
                }
                // With transport enabled, Stop (FC) follows the loop as Start (FA) preceded it.
                if (sendTransport) usb.sendMidiToGlobalPort(port, bytes(0xFC));
                return null;
            }
            // Always clears the stop request and the busy flag, even after an error, so the
            // sequencer can be started again.
            @Override protected void done() {
                try {
                    get();
                } catch (Exception e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    appendLog("Step Sequencer ERROR: " + cause.getMessage());
                } finally {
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

    /**
     * Falls back to port 1 when nothing is selected.
     */
    private int selectedDevicePort() {
        PortChoice choice = (PortChoice) devicePort.getSelectedItem();
        return choice == null ? 1 : choice.port();
    }

    /** Führt alle Schritte in exakt definierter Reihenfolge auf dem konfigurierten Einzel-Port aus. */
    private void sendPluginAction(JsonObject action, ButtonGroup group) {
        // Takes the busy flag first, then expands the action into steps; parse errors and an
        // invalid port release the flag before returning. The steps run in order on a background
        // thread, with delays as sleeps. done() releases the flag, re-enables the controls and
        // clears a radio group after a failure.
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
            steps = pluginSteps(action);
        } catch (Exception e) {
            synchronized (pluginLock) { pluginBusy = false; activePlugin = null; }
            if (group != null) group.clearSelection();
            appendLog("Plugin ERROR: " + e.getMessage());
            setDeviceControlsEnabled(session != null);
            return;
        }
        final int port = selectedDevicePort();
        if (port < 1 || port > PHYSICAL_PORTS) {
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

    /**
     * A null message marks a delay step; delayMs matters only then.
     */
    private record PluginStep(byte[] message, long delayMs) {}

    private List<PluginStep> pluginSteps(JsonObject action) {
        ArrayList<PluginStep> steps = new ArrayList<>(); appendPluginSteps(action, steps); return steps;
    }

    /**
     * Expands an action recursively. An "actions" array is taken over actionType, each child in
     * order. A "delay" needs 0..60000 ms. Anything else becomes one MIDI message. A CC 91 action
     * for the active FX plugin is dropped while FX is not enabled.
     */
    private void appendPluginSteps(JsonObject action, List<PluginStep> steps) {
        String type = jsonString(action, "actionType", "").trim().toLowerCase();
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
        if (action.has("actions")) {
            if (!action.get("actions").isJsonArray())
                throw new IllegalArgumentException("chain requires an actions array");
            var actions = action.getAsJsonArray("actions");
            for (JsonElement child : actions) {
                if (!child.isJsonObject()) throw new IllegalArgumentException("chain actions must be objects");
                appendPluginSteps(child.getAsJsonObject(), steps);
            }
        } else if ("delay".equals(type)) {
            int ms = jsonInt(action, "milliseconds", -1);
            if (ms < 0 || ms > 60_000) throw new IllegalArgumentException("delay ms outside 0..60000");
            steps.add(new PluginStep(null, ms));
        } else steps.add(new PluginStep(pluginMidiBytes(action), 0));
    }

    /** Kopiert beliebige JSON-Strukturen und ersetzt "$index" vor der Ausführung. */
    private JsonObject resolvePluginAction(JsonObject action, int index) {
        return resolvePluginElement(action, index).getAsJsonObject();
    }

    /**
     * Deep copy in which only a string exactly equal to "$index" becomes the number. Example:
     * {"programNumber":"$index"} with index 5 gives {"programNumber":5}.
     */
    private JsonElement resolvePluginElement(JsonElement value, int index) {
        if (value.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet())
                copy.add(entry.getKey(), resolvePluginElement(entry.getValue(), index));
            return copy;
        }
        if (value.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement child : value.getAsJsonArray())
                copy.add(resolvePluginElement(child, index));
            return copy;
        }
        if (
                value.isJsonPrimitive()
                        && value.getAsJsonPrimitive().isString()
                        && "$index".equals(value.getAsString())
        ) {
            return new JsonPrimitive(index);
        }
        return value.deepCopy();
    }

    /**
     * The channel is clamped to 1..16 and then used 0-based in the status byte. A note with
     * noteEvent "off" or velocity 0 becomes Note Off (0x8n). Pitch bend 0..16383 is split into the
     * low 7 bits first: 8192 gives 00 40. SysEx comes from a hex string and must start with F0 and
     * end with F7.
     */
    private byte[] pluginMidiBytes(JsonObject action) {
        String type = jsonString(action, "actionType", "").trim().toLowerCase();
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
                boolean on = !"off".equalsIgnoreCase(jsonString(action, "noteEvent", "on")) && velocity > 0;
                yield bytes((on ? 0x90 : 0x80) | channel, note, velocity);
            }
            case "pitchbend", "pitch_bend" -> {
                int value = jsonInt(action, "pitchBendValue", -1);
                if (value < 0 || value > 0x3FFF) throw new IllegalArgumentException("PitchBend outside 0..16383");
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

    /**
     * Checks that a value fits a 7-bit MIDI data byte.
     */
    private static void require7(String label, int value) {
        if (value < 0 || value > 127) throw new IllegalArgumentException(label + " outside 0..127");
    }

    /**
     * Same lookup as routingDirectory, with a "plugins" folder beside the launcher or under the
     * working directory.
     */
    private Path pluginDirectory() {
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
     * Set while restorePluginOutput selects a port, so persistSelectedPluginOutput does not write
     * the port it has just read.
     */
    private boolean restoringPluginOutput = false;

    /**
     * A saved output outside 1..40 clears the selection instead of choosing a port.
     */
    private void restorePluginOutput() {
        PluginDef selected = (PluginDef) devicePlugin.getSelectedItem();
        if (selected == null) return;
        restoringPluginOutput = true;
        try {
            int port = selected.output();
            if (port >= 1 && port <= PHYSICAL_PORTS) devicePort.setSelectedIndex(port - 1);
            else devicePort.setSelectedIndex(-1);
        } finally {
            restoringPluginOutput = false;
        }
    }

    /** Speichert den gewählten MIDI-Out im Plugin-JSON, außer beim SysEx Router. */
    private void persistSelectedPluginOutput() {
        // Skipped while restoring and for router plugins, whose port combo is hidden.
        if (restoringPluginOutput || isSysExRouter((PluginDef) devicePlugin.getSelectedItem()))
            return;
        PluginDef selected = (PluginDef) devicePlugin.getSelectedItem();
        PortChoice chosen = (PortChoice) devicePort.getSelectedItem();
        if (selected == null || chosen == null) return;
        int port = chosen.port();
        // The file is written only when the port changes, and setOutput runs only after the write
        // succeeded.
        if (port == selected.output()) return;
        try {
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
            selected.setOutput(port);
        } catch (Exception error) {
            appendLog("Save Plugin Output ERROR · " + selected.file().getFileName() + " · " + error.getMessage());
        }
    }

    /**
     * Splits on whitespace and reads each token as base-16, so "F0 7E 7F F7" gives four bytes. An
     * empty string throws, and a token that is not hex throws NumberFormatException.
     */
    private static byte[] parseHex(String hex) {
        String normalized = hex.trim();
        if (normalized.isEmpty()) throw new IllegalArgumentException("empty MIDI data");
        String[] bytes = normalized.split("\\s+"); byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) result[i] = (byte) Integer.parseInt(bytes[i], 16);
        return result;
    }

    /**
     * A missing key or a JSON null gives the fallback; any other value is converted with
     * getAsString.
     */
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

    /**
     * Sends the block read request to the five block addresses with 180 ms between them. No reply
     * is waited for here; replies arrive through setupCollector and onComputerSetupReply, which
     * update the filter sets. connectUsb calls it silently.
     */
    private void readComputerFilters(boolean silent) {
        UnitorUsbSession usb = session;
        if (usb == null) {
            if (!silent) appendLog("Filter-Read: USB not connected");
            return;
        }
        if (!silent) appendLog("Filter Read: querying Computer Mode setup READ-ONLY from 5 units ...");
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
        // The cache is filled on the USB thread before the UI update is posted, so
        // readComputerSetupBlock can find the reply without waiting for the event thread.
        if (reply.decoded() != null && reply.decoded().length > 0) {
            computerSetupCache.put(reply.boxAddress(), Arrays.copyOf(reply.decoded(), reply.decoded().length));
        }
        SwingUtilities.invokeLater(() -> {
            // The unit number follows from the block address: 0x08 gives unit 2, shown in logs as
            // "B".
            int unit = reply.boxAddress() / 8 + 1;
            byte[] decoded = reply.decoded();
            if (decoded.length < 16) {
                appendLog("Filter Read WARNING: incomplete reply from unit " + (char) ('A' + unit - 1));
                return;
            }

            // Bytes 0..7 of the reply are the input filters and bytes 8..15 the output filters of
            // the unit's eight ports, the same layout that writeFilterBit modifies.
            for (int port = 0; port < 8; port++) {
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
    private void syncKnownFilterBits(int port, boolean input, int readValue) {
        // Sets exactly the known bits that the byte contains and removes the rest; bit 7 is
        // ignored.
        EnumSet<FilterType> lane = filtersFor(port, input);
        for (FilterType type : FilterType.values()) {
            if ((readValue & type.mask) != 0) lane.add(type);
            else lane.remove(type);
        }
    }

    private static String filterBits(int mask) {
        StringBuilder values = new StringBuilder();
        for (FilterType type : FilterType.values()) {
            if ((mask & type.mask) == 0) continue;
            if (values.length() > 0) values.append(',');
            values.append(String.format("%02X", type.mask));
        }
        return values.length() == 0 ? "-" : values.toString();
    }

    private static String hexRange(byte[] bytes, int first, int end) {
        StringBuilder out = new StringBuilder();
        for (int i = first; i < end && i < bytes.length; i++) {
            if (out.length() > 0) out.append(' ');
            out.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return out.toString();
    }

    /**
     * Truncates each int to its low 8 bits, so callers can write 0xF0 and similar values without
     * casts.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    /** Rohe und dekodierte Geräteantwort einer Box-Adresse. */
    private record ComputerSetupReply(int boxAddress, byte[] raw, byte[] decoded) {}

    /**
     * Assembles SysEx frames from a stream of USB packets. Bytes outside a frame are dropped until
     * an F0 starts one. Inside a frame every byte except 0xFF is kept, until F7 ends it and the
     * frame is parsed. synchronized because the USB receive thread calls accept.
     */
    private static final class ComputerSetupReplyCollector {
        private final Consumer<ComputerSetupReply> sink;
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();
        private boolean inSysex;

        ComputerSetupReplyCollector(Consumer<ComputerSetupReply> sink) { this.sink = sink; }

        synchronized void accept(byte[] data) {
            for (byte b : data) {
                int value = b & 0xFF;
                if (!inSysex) {
                    if (value == 0xF0) {
                        current.reset();
                        current.write(value);
                        inSysex = true;
                    }
                    continue;
                }
                // 0xFF is USB padding inside a SysEx frame
                if (value == 0xFF) continue;
                current.write(value);
                if (value == 0xF7) {
                    byte[] frame = current.toByteArray();
                    inSysex = false;
                    current.reset();
                    ComputerSetupReply reply = parse(frame);
                    if (reply != null && sink != null) sink.accept(reply);
                }
            }
        }

        /**
         * Accepts a frame only if it has at least 12 bytes, its first seven bytes match the
         * expected header and byte 8 is 1. Byte 7 gives the block address. The payload between
         * index 11 and F7 is decoded as nibble pairs. A 140-byte frame gives 64 bytes; an odd
         * nibble at the end is dropped.
         */
        private static ComputerSetupReply parse(byte[] frame) {
            if (frame.length < 12) return null;
            int[] header = {0xF0, 0, 0x20, 0x31, 0x64, 0x79, 0};
            for (int i = 0; i < header.length; i++) if ((frame[i] & 0xFF) != header[i]) return null;
            int boxAddress = frame[7] & 0x7F;
            if ((frame[8] & 0xFF) != 1) return null;
            int start = 11;
            int end = frame.length - 1;
            // Fewer than two payload bytes give an empty decoded array, which onComputerSetupReply
            // reports as incomplete.
            if (end - start < 2) return new ComputerSetupReply(boxAddress, frame, new byte[0]);
            // Payload is sent as nibble pairs, high nibble first
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (int j = start; j + 1 < end; j += 2)
                stream.write(((frame[j] & 0x0F) << 4) | (frame[j + 1] & 0x0F));
            return new ComputerSetupReply(boxAddress, frame, stream.toByteArray());
        }
    }

    private void connectUsb() { connectUsb(false); }

    /**
     * Does nothing while connected. The packet callback runs on the USB thread and feeds the raw
     * log, the setup collector and the decoder in that order. If open fails, the new session is
     * closed before the error is rethrown. done() stores the session, reads the filters silently
     * and, only for the startup connect, loads autoload.json.
     */
    private void connectUsb(boolean automatic) {
        if (session != null) return;
        connect.setEnabled(false);
        decoder.reset();
        resetTransportLatch();
        status.setText("Connecting to Unitor8 ...");
        new SwingWorker<UnitorUsbSession, Void>() {
            @Override protected UnitorUsbSession doInBackground() throws Exception {
                UnitorUsbSession session = new UnitorUsbSession(packet -> {
                    if (rawMonitor.isSelected()) SwingUtilities.invokeLater(() ->
                            appendLog("RX USB [" + packet.length + "]  " + hex(packet)));
                    setupCollector.accept(packet);
                    decoder.acceptUsbPacket(packet);
                }, message -> SwingUtilities.invokeLater(() -> {
                    appendLog(message);
                    if (message.startsWith("USB RX stopped")) status.setText(message);
                }));
                try { session.open(); return session; }
                catch (Exception e) { session.close(); throw e; }
            }

            @Override protected void done() {
                try { session = get(); router.setSession(session);
                    status.setText("Connected · Runtime MIDI · 40 ports · RX 32 bytes · 5 ms read timeout");
                    disconnect.setEnabled(true); setDeviceControlsEnabled(true);
                    readComputerFilters(true); if (automatic) loadAutoloadRouting(); }
                catch (Exception e) { Throwable cause = e.getCause() == null ? e : e.getCause();
                    appendLog("USB ERROR: " + cause.getMessage()); status.setText("USB connection failed");
                    // An automatic connect does not show the error dialog; the failure goes only
                    // to the log and the status line.
                    connect.setEnabled(true); if (!automatic) JOptionPane.showMessageDialog(PelvaVanApp.this,
                    cause.getMessage(), "USB Error", JOptionPane.ERROR_MESSAGE); }
            }
        }.execute();
    }

    /**
     * Clears session before the background work, so senders that read it afterwards find no
     * connection. Patch mode is restored, then after 150 ms the session is closed in finally
     * whether or not restoring failed. Without a session, a close request disposes the window at
     * once.
     */
    private void disconnectUsb(boolean closeWindow) {
        UnitorUsbSession activeSession = session;
        if (activeSession == null) { if (closeWindow) dispose(); return; }
        session = null; router.setSession(null); setDeviceControlsEnabled(false); disconnect.setEnabled(false);
        connect.setEnabled(false); status.setText("Restoring Patch Mode ...");
        new SwingWorker<Void, Void>() {
            Exception restoreError;
            @Override protected Void doInBackground() {
                try { activeSession.finishToPatchMode(); Thread.sleep(150); }
                catch (Exception e) { restoreError = e; }
                finally { activeSession.close(); } return null;
            }
            @Override protected void done() {
                if (restoreError == null) appendLog("Patch Mode restored · USB disconnected");
                else appendLog("WARNING: Patch Mode restore failed: " + restoreError.getMessage());
                decoder.reset(); resetTransportLatch();
                if (closeWindow) dispose(); else { connect.setEnabled(true);
                    status.setText("Disconnected · Patch Mode restored"); }
            }
        }.execute();
    }

    private void sendDeviceCommand(DeviceCommand command, boolean on, ButtonGroup group) {
        UnitorUsbSession activeSession = session;
        if (activeSession == null) { group.clearSelection(); return; }
        int port = selectedDevicePort(); byte[] msg = on ? command.onMessage() : command.offMessage();
        setDeviceControlsEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                activeSession.sendMidiToGlobalPort(port, msg); Thread.sleep(80); return null;
            }
            @Override protected void done() {
                try { get(); }
                catch (Exception e) { group.clearSelection(); Throwable cause = e.getCause() == null ? e : e.getCause();
                    appendLog("Device command ERROR: " + cause.getMessage()); }
                finally { setDeviceControlsEnabled(session != null); }
            }
        }.execute();
    }

    /**
     * Sends All Sound Off (CC 120) and All Notes Off (CC 123) on all 16 channels through the
     * broadcast port, 32 messages in total, without taking the plugin busy flag.
     */
    private void sendPanic() {
        UnitorUsbSession activeSession = session;
        if (activeSession == null) { appendLog("Panic · USB not connected"); return; }
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                // All Sound Off and All Notes Off on every channel
                for (int i = 0; i < 16; i++) {
                    activeSession.sendMidiToBroadcastPort(bytes(0xB0 | i, 120, 0));
                    activeSession.sendMidiToBroadcastPort(bytes(0xB0 | i, 123, 0));
                } return null;
            }
            @Override protected void done() {
                try { get(); } catch (Exception e) { Throwable cause = e.getCause() == null ? e : e.getCause();
                    appendLog("Panic ERROR: " + cause.getMessage()); }
            }
        }.execute();
    }

    /**
     * Drops events for ports outside 1..40. Each row is added on the event thread, the oldest rows
     * are removed beyond 2000, and the view scrolls to the last row.
     */
    private void onMidiEvent(MidiEvent event) {
        if (event.port() < 1 || event.port() > PHYSICAL_PORTS) return;
        SwingUtilities.invokeLater(() -> {
            events.addRow(new Object[]{
                    LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")),
                    event.port(),
                    PortNames.label(event.port()),
                    portConfig.occupied(event.port()) ? portConfig.name(event.port()) : "",
                    event.event(),
                    event.channel() <= 0 ? "" : event.channel(),
                    event.data()});
            while (events.getRowCount() > 2000) events.removeRow(0);
            int lastRow = events.getRowCount() - 1;
            if (lastRow >= 0) table.scrollRectToVisible(table.getCellRect(lastRow, 0, true));
        });
    }

    /**
     * The general walk sets every marked control, then the FX selectors are set again, because
     * they also depend on whether a transaction is pending.
     */
    private void setDeviceControlsEnabled(boolean enabled) {
        setPluginComponentsEnabled(deviceCommands, enabled);
        applyK2000FxControlState(enabled);
    }

    /**
     * FX selectors and READ are usable only when enabled and no read or write is pending. The
     * wet/dry spinner additionally needs FX to be enabled.
     */
    private void applyK2000FxControlState(boolean enabled) {
        K2000FxBinding activeK2000Fx = this.activeK2000Fx;
        if (activeK2000Fx == null) return;
        boolean transactionPending = activeK2000Fx.pendingEnable
                || activeK2000Fx.awaitingInfo
                || activeK2000Fx.awaitingDump
                || activeK2000Fx.awaitingAck;
        boolean selectorEnabled = enabled && !transactionPending;
        activeK2000Fx.mode.setEnabled(selectorEnabled);
        activeK2000Fx.channel.setEnabled(selectorEnabled);
        activeK2000Fx.sysexId.setEnabled(selectorEnabled);
        activeK2000Fx.read.setEnabled(selectorEnabled);
        if (activeK2000Fx.wetDryCcSpinner != null)
            activeK2000Fx.wetDryCcSpinner.setEnabled(enabled && !transactionPending && activeK2000Fx.fxEnabled);
    }

    /**
     * Walks all nested components. deviceControl follows enabled, deviceControlAlways is enabled
     * only while a plugin action runs (the sequencer's Stop), and presetIdle only while none runs.
     */
    private void setPluginComponentsEnabled(Container container, boolean enabled) {
        for (Component component : container.getComponents()) {
            if (component instanceof JComponent jc) {
                if (Boolean.TRUE.equals(jc.getClientProperty("deviceControl"))) jc.setEnabled(enabled);
                if (Boolean.TRUE.equals(jc.getClientProperty("deviceControlAlways"))) jc.setEnabled(pluginBusy);
                if (Boolean.TRUE.equals(jc.getClientProperty("presetIdle"))) jc.setEnabled(!pluginBusy);
            }
            if (component instanceof Container child) setPluginComponentsEnabled(child, enabled);
        }
    }

    /**
     * Changes a Swing component, so it belongs on the event thread; background callers such as
     * onSystemMessage and the USB message sink post it there with invokeLater.
     */
    private void appendLog(String text) {
        String stamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
        log.append("[" + stamp + "] " + text + "\n");
        log.setCaretPosition(log.getDocument().getLength());
    }

    /**
     * Formats bytes as space-separated upper-case hex pairs, the format parseHex reads back, so
     * SysEx actions built from bytes pass through the plugin path unchanged.
     */
    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) { if (builder.length() > 0) builder.append(' ');
            builder.append(String.format("%02X", b & 0xFF)); }
        return builder.toString();
    }

    /**
     * Sets the system look and feel before the window is built, all on the event thread, then
     * starts an automatic connect. That connect shows no error dialog on failure and loads
     * autoload.json on success.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
            catch (Exception ignored) { }
            PelvaVanApp app = new PelvaVanApp(); app.setVisible(true);
            app.connectUsb(true); });
    }
}

package de.pelvavan;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelvavan.config.PortConfig;
import de.pelvavan.router.MidiRouter;
import de.pelvavan.router.RouteRule;
import de.pelvavan.ui.PortNames;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class PelvaVanApp extends JFrame {

    private final PortConfig portConfig = PortConfig.load();
    private final JComboBox<PortChoice> routeSource = new JComboBox<>();
    private final JComboBox<PortChoice> routeTarget = new JComboBox<>();
    private final JButton addRoute = new JButton("Add Route");
    private final JButton loadRouting = new JButton("Load Routing\u2026");
    private final JButton saveRouting = new JButton("Save Routing\u2026");
    private final List<RouteRule> routeRules = new ArrayList<>();
    private final JTable routeTable = new JTable(routes);
    private final JLabel status = new JLabel("Disconnected \u00b7 32-byte RX baseline \u00b7 " + BUILD_LABEL + " \u00b7 Computer Mode \u00b7 40\u00d740 Routing");
    private final JCheckBox occupiedOnly = new JCheckBox("Show Occupied Ports Only", true);
    private JTable matrixTable;
    private JList<String> matrixRowHeader;
    private MatrixModel matrixModel;
    private JPanel routePanel;
    private final Map<Integer, EnumSet<FilterType>> inputFilters = new HashMap<>();
    private final Map<Integer, EnumSet<FilterType>> outputFilters = new HashMap<>();
    /**
     * Only messages containing ERROR or WARN, in any case, reach the log, and a null message logs
     * nothing. appendLog is deferred to the Swing event thread through invokeLater.
     */
    private final MidiRouter router = new MidiRouter(message -> {
        String upper = message == null ? "" : message.toUpperCase();
        if (upper.contains("ERROR") || upper.contains("WARN")) SwingUtilities.invokeLater(() -> appendLog(message));
    });

    /**
     * Enablement lives in column 0 of the routes table, not in the rule. Row index equals list
     * index because routeRules and routes rows are always added and removed together at the same
     * position. A rule not in the list counts as disabled.
     */
    private boolean routeEnabled(RouteRule rule) {
        int row = routeRules.indexOf(rule);
        return row >= 0 && Boolean.TRUE.equals(routes.getValueAt(row, 0));
    }

    private boolean hasActiveAllRoute(int source, int target) {
        RouteRule rule = findRoute(source, target);
        return rule != null && routeEnabled(rule);
    }

    private final class RowHeaderRenderer extends JLabel implements ListCellRenderer<String> {
        RowHeaderRenderer() {
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setBackground(UIManager.getColor("TableHeader.background"));
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String value, int row, boolean selected, boolean focused) {
            setText(value);
            int[] ports = matrixModel.ports;
            // Outside the ports range the reused label keeps the tooltip and background of the
            // previous cell.
            if (row >= 0 && row < ports.length) {
                int port = ports[row];
                setToolTipText(filterTooltip(port, true));
                setBackground(hasUiFilters(port, true) ? new Color(255, 245, 200) : UIManager.getColor("TableHeader.background"));
            }
            return this;
        }
    }

    private final class MatrixBooleanRenderer extends JCheckBox implements TableCellRenderer {
        MatrixBooleanRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            int source = matrixModel.portAtRow(row);
            int target = matrixModel.portAtColumn(column);
            setSelected(Boolean.TRUE.equals(value));
            // Diagonal cells are self-routes; they are shown disabled in panel colour and never
            // take the selection highlight.
            if (source == target) {
                setEnabled(false);
                setBackground(UIManager.getColor("Panel.background"));
            } else {
                setEnabled(true);
                setBackground(selected ? table.getSelectionBackground() : table.getBackground());
            }
            return this;
        }
    }

    private JScrollPane createMatrixScroll() {
        int[] ports = visiblePorts();
        matrixModel = new MatrixModel(ports);
        matrixTable = new JTable(matrixModel) {
            @Override
            public String getToolTipText(MouseEvent event) {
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
        // With auto-resize off, columns keep their 68 px width and the pane scrolls horizontally.
        matrixTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        matrixTable.setRowHeight(54);
        matrixTable.setCellSelectionEnabled(true);
        // Reordering stays off because header and cell lookups pass view column indices straight
        // to portAtColumn.
        matrixTable.getTableHeader().setReorderingAllowed(false);
        matrixTable.getTableHeader().setPreferredSize(new Dimension(0, 72));
        matrixTable.getTableHeader().addMouseListener(new MouseAdapter() {
            private void maybePopup(MouseEvent event) {
                // Depending on the platform the popup trigger comes on press or on release, so
                // both handlers call this.
                if (!event.isPopupTrigger()) return;
                int column = matrixTable.getTableHeader().columnAtPoint(event.getPoint());
                if (column < 0) return;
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
        matrixRowHeader = new JList<>(rowLabels(ports));
        matrixRowHeader.setFixedCellWidth(88);
        // Same height as table rows so each row label lines up with its matrix row.
        matrixRowHeader.setFixedCellHeight(matrixTable.getRowHeight());
        matrixRowHeader.setCellRenderer(new RowHeaderRenderer());
        matrixRowHeader.addMouseListener(new MouseAdapter() {
            private void maybePopup(MouseEvent event) {
                if (!event.isPopupTrigger()) return;
                int row = matrixRowHeader.locationToIndex(event.getPoint());
                if (row < 0) return;
                Rectangle bounds = matrixRowHeader.getCellBounds(row, row);
                // locationToIndex returns the nearest cell even for clicks below the last row. The
                // bounds check drops those clicks.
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
     * Does nothing until the matrix has been built once. Otherwise it swaps the second child of
     * routePanel's first panel for a fresh scroll pane, which re-reads visiblePorts.
     */
    private void rebuildMatrix() {
        if (matrixTable == null) return;
        Container parent = matrixTable.getParent();
        while (parent != null && !(parent instanceof JViewport)) parent = parent.getParent();
        if (routePanel.getComponent(0) instanceof JPanel panel) {
            if (panel.getComponentCount() > 1) panel.remove(1);
            panel.add(createMatrixScroll(), BorderLayout.CENTER);
            panel.revalidate();
            panel.repaint();
        }
    }

    private int[] visiblePorts() {
        // Ports are numbered 1 to 40. Unchecking the box shows all of them; checking it shows only
        // ports portConfig reports as occupied.
        if (!occupiedOnly.isSelected()) return IntStream.rangeClosed(1, 40).toArray();
        return IntStream.rangeClosed(1, 40).filter(portConfig::occupied).toArray();
    }

    private String[] rowLabels(int[] ports) {
        String[] labels = new String[ports.length];
        for (int i = 0; i < ports.length; i++) labels[i] = headerHtml(ports[i]);
        return labels;
    }

    private void addRouteFromControls() {
        PortChoice source = (PortChoice) routeSource.getSelectedItem();
        PortChoice target = (PortChoice) routeTarget.getSelectedItem();
        if (source == null || target == null) return;
        // A source of 0 is always accepted. Any other source beeps when it equals the target.
        if (source.port() == 0 || source.port() != target.port()) addRoute(source.port(), target.port())
            ; else Toolkit.getDefaultToolkit().beep();
    }

    /**
     * This is idempotent per source/target pair: an existing rule is returned with its checkbox
     * unchanged. A new rule starts enabled and is appended to routeRules and the table at the same
     * index.
     */
    private RouteRule addRoute(int sourcePort, int targetPort) {
        RouteRule existing = findRoute(sourcePort, targetPort);
        if (existing != null) return existing;
        String name = portLabel(sourcePort, true) + " \u2192 " + portLabel(targetPort, false);
        RouteRule rule = new RouteRule(name, sourcePort, targetPort);
        routeRules.add(rule);
        routes.addRow(new Object[]{Boolean.TRUE, portLabel(sourcePort, true), portLabel(targetPort, false)});
        router.enable(rule);
        refreshMatrix();
        return rule;
    }

    private RouteRule findRoute(int sourcePort, int targetPort) {
        for (RouteRule rule : routeRules) if (rule.sourcePort() == sourcePort && rule.targetPort() == targetPort) return rule;
        return null;
    }

    private void setMatrixRoute(int sourcePort, int targetPort, boolean allMessages) {
        if (sourcePort == targetPort) { Toolkit.getDefaultToolkit().beep(); return; }
        RouteRule existing = findRoute(sourcePort, targetPort);
        if (allMessages) {
            // For an existing rule only the checkbox is set; router.enable is not called again.
            if (existing == null) addRoute(sourcePort, targetPort); else { int row = routeRules.indexOf(existing); routes.setValueAt(Boolean.TRUE, row, 0); }
        } else if (existing != null) {
            // Unticking removes the rule entirely rather than disabling it. The index is read
            // before removal so the list and table drop the same row.
            int row = routeRules.indexOf(existing); router.disable(existing); routeRules.remove(row); routes.removeRow(row);
        }
        refreshMatrix();
    }

    private void refreshMatrix() { if (matrixModel != null) matrixModel.fireTableDataChanged(); }

    private void removeSelectedRoute() {
        int selected = routeTable.getSelectedRow();
        if (selected < 0) return;
        // Maps the view row to the model row, so the index matches routeRules even if the view is
        // sorted.
        int modelRow = routeTable.convertRowIndexToModel(selected);
        if (modelRow < 0 || modelRow >= routeRules.size()) return;
        RouteRule rule = routeRules.remove(modelRow);
        router.disable(rule);
        routes.removeRow(modelRow);
        refreshMatrix();
    }

    private Path routingDirectory() {
        String appPath = System.getProperty("jpackage.app-path");
        // jpackage.app-path is set by a jpackage launcher, which puts routings next to the
        // executable. Otherwise, or on any failure, the folder resolves against the working
        // directory.
        if (appPath != null && !appPath.isBlank()) try { Path parent = Paths.get(appPath).toAbsolutePath().getParent(); if (parent != null) return parent.resolve("routings"); } catch (Exception ignored) {}
        return Paths.get("routings").toAbsolutePath();
    }

    private void saveRoutingDialog() {
        try { Files.createDirectories(routingDirectory()); } catch (IOException exception) { appendLog("Routing folder ERROR: " + exception.getMessage()); return; }
        JFileChooser chooser = new JFileChooser(routingDirectory().toFile());
        chooser.setDialogTitle("Save Routing");
        chooser.setSelectedFile(routingDirectory().resolve("routing.json").toFile());
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        Path selected = chooser.getSelectedFile().toPath();
        // Appends the suffix when missing, e.g. "live" becomes "live.json". The overwrite prompt
        // then checks that final name.
        if (!selected.getFileName().toString().toLowerCase().endsWith(".json")) selected = selected.resolveSibling(selected.getFileName() + ".json");
        if (Files.exists(selected) && JOptionPane.showConfirmDialog(this, "Replace existing routing file?", "Save Routing", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        saveRouting(selected);
    }

    private void saveRouting(Path path) {
        try {
            JsonObject root = new JsonObject();
            String name = path.getFileName().toString();
            // Drops a 5-character ".json" suffix in any case, e.g. "Set.JSON" gives "Set".
            root.addProperty("name", name.toLowerCase().endsWith(".json") ? name.substring(0, name.length() - 5) : name);
            JsonArray array = new JsonArray();
            for (int i = 0; i < routeRules.size(); i++) {
                RouteRule rule = routeRules.get(i);
                JsonObject item = new JsonObject();
                item.addProperty("in", rule.sourcePort());
                item.addProperty("out", rule.targetPort());
                // Active state is read from the table row with the same index as the rule.
                item.addProperty("active", Boolean.TRUE.equals(routes.getValueAt(i, 0)));
                array.add(item);
            }
            root.add("routes", array);
            Files.createDirectories(path.toAbsolutePath().getParent());
            // Overwrites any previous content and ends the file with the platform line separator.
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

    private void loadAutoloadRouting() {
        Path path = routingDirectory().resolve("autoload.json");
        if (Files.isRegularFile(path)) loadRouting(path, true);
    }

    /**
     * Every entry is parsed and checked before the current routes are touched. A malformed file
     * therefore throws and leaves the existing routing unchanged.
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
                // An entry without "active" loads as active.
                boolean active = !item.has("active") || item.get("active").getAsBoolean();
                // Source may be 0 to 40, while target must be 1 to 40. This matches
                // addRouteFromControls, which accepts source 0 regardless of target. A self-route
                // is rejected.
                if (source < 0 || source > 40 || target < 1 || target > 40 || source == target) throw new IllegalArgumentException("Invalid route " + source + " -> " + target);
                loaded.add(new int[]{source, target});
                activeStates.add(active);
            }
            // Iterates over a copy so disabling cannot disturb the list being walked.
            for (RouteRule rule : new ArrayList<>(routeRules)) router.disable(rule);
            routeRules.clear();
            routes.setRowCount(0);
            for (int i = 0; i < loaded.size(); i++) {
                int[] route = loaded.get(i);
                RouteRule rule = addRoute(route[0], route[1]);
                // A repeated in/out pair gets back the earlier rule from addRoute. A later
                // "active": false entry therefore unchecks that shared row. addRoute has already
                // called router.enable, so only the checkbox is cleared here.
                if (!activeStates.get(i)) { int row = routeRules.indexOf(rule); routes.setValueAt(Boolean.FALSE, row, 0); }
            }
            refreshMatrix();
            status.setText((autoload ? "Autoload routing loaded \u00b7 " : "Routing loaded \u00b7 ") + path.getFileName());
        } catch (Exception exception) {
            appendLog((autoload ? "Autoload Routing ERROR: " : "Load Routing ERROR: ") + exception.getMessage());
            // Autoload failures are only logged, with no dialog at startup.
            if (!autoload) JOptionPane.showMessageDialog(this, exception.getMessage(), "Load Routing Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private record PortChoice(int port, String label) { @Override public String toString() { return label; } }

    /**
     * Each mask is a single bit from 0x01 to 0x40, so any combination fits in one 7-bit value.
     */
    private enum FilterType {
        FILTER_1("MTC · 0x01", 0x01), FILTER_2("SysEx · 0x02", 0x02), FILTER_3("Active Sensing · 0x04", 0x04), FILTER_4("Tune Request · 0x08", 0x08),
        FILTER_5("Realtime / SPP · 0x10", 0x10), FILTER_6("System Reset · 0x20", 0x20), FILTER_7("Song Select · 0x40", 0x40);
        final String label; final int mask; FilterType(String label, int mask) { this.label = label; this.mask = mask; }
    }

    private EnumSet<FilterType> filtersFor(int port, boolean input) {
        // computeIfAbsent stores the empty set, so opening a popup for a port leaves an entry in
        // the map.
        return (input ? inputFilters : outputFilters).computeIfAbsent(port, ignored -> EnumSet.noneOf(FilterType.class));
    }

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
                // The item stays disabled until writeFilterBit handles it. This listener does not
                // change the filter set itself.
                item.setEnabled(false);
                writeFilterBit(port, input, type, block, item);
            });
            popup.add(item);
        }
        popup.addSeparator();
        JMenuItem clear = new JMenuItem("Clear Filters (0x01..0x40)");
        // Reflects the filters as they stood when the popup opened.
        clear.setEnabled(!filters.isEmpty());
        clear.addActionListener(event -> clearKnownFilterBits(port, input));
        popup.add(clear);
        popup.show(owner, x, y);
    }

}

package de.pelvavan;

import de.pelvavan.config.PortConfig;
import de.pelvavan.ui.PortNames;
import de.pelvavan.usb.UnitorUsbSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public final class PelvaVanApp extends JFrame {

    private final JComboBox<PluginDef> devicePlugin = new JComboBox<>();
    private final JComboBox<PortChoice> devicePort = new JComboBox<>();
    private final JLabel deviceOutputLabel = new JLabel("MIDI OUT:");
    private final JComboBox<String> sysExPreset = new JComboBox<>();
    private final JButton saveSysExPreset = new JButton("Save Routing…");

    private final JPanel deviceCommands = new JPanel(new GridBagLayout());

    private volatile boolean suppressPluginSelection = false;

    private final PortConfig portConfig = PortConfig.load();
    private final JTable table = new JTable(events);
    private JTable matrixTable;
    private JList<String> matrixRowHeader;
    private MatrixModel matrixModel;
    private final Map<Integer, EnumSet<FilterType>> inputFilters = new HashMap<>();
    private final Map<Integer, EnumSet<FilterType>> outputFilters = new HashMap<>();
    private final Map<Integer, byte[]> computerSetupCache = new ConcurrentHashMap<>();
    private volatile UnitorUsbSession session;

    private record PortChoice(int port, String label) {
        @Override public String toString() { return label; }
    }

    /**
     * Each filter uses one bit of a port's setup byte. Together the seven masks cover 0x01 to
     * 0x40, which is 0x7F.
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

    private void writeFilterBit(int port, boolean input, FilterType type, boolean block,
                                JCheckBoxMenuItem sourceItem) {
        // The session is read once, so a disconnect during the operation cannot switch the worker
        // to another session or to null halfway through.
        final UnitorUsbSession usbSession = session;
        final EnumSet<FilterType> uiSet = filtersFor(port, input);
        final boolean previous = uiSet.contains(type);

        if (usbSession == null) {
            // The menu item has already toggled itself on click. Without a session it is reset to
            // the previous state and re-enabled.
            if (sourceItem != null) {
                sourceItem.setSelected(previous);
                sourceItem.setEnabled(true);
            }
            appendLog(type.label + " HW · USB not connected");
            return;
        }

        // Each box holds eight ports and answers with one 64-byte setup block, so port 11 reads
        // box 8. Inputs use data bytes 0–7 and outputs use bytes 8–15: port 11 IN is byte 2 and
        // port 11 OUT is byte 10.
        final int box = ((port - 1) / 8) * 8;
        final int dataOffset = (input ? 0 : 8) + ((port - 1) % 8);

        new SwingWorker<Boolean, Void>() {
            String detail = "";
            @Override
            protected Boolean doInBackground() {
                try {
                    byte[] original = readComputerSetupBlock(usbSession, box, 1500);
                    // The write sends all 64 bytes back. A short block would be padded with zeros
                    // and would overwrite the other ports' settings, so anything under 0x40 bytes
                    // is rejected before writing.
                    if (original == null || original.length < 0x40) {
                        detail = "kein vollständiger 64-Byte Setupblock gelesen";
                        return false;
                    }

                    // This is a read-modify-write on a copy. Only the one mask bit of this port's
                    // byte changes, and every other byte goes back exactly as it was read.
                    byte[] wanted = Arrays.copyOf(original, original.length);
                    int before = wanted[dataOffset] & 0xff;
                    int after = block ? before | type.mask : before & ~type.mask;
                    wanted[dataOffset] = (byte) after;

                    if (before != after) {
                        usbSession.sendRaw(buildComputerSetupWrite(box, wanted));
                        Thread.sleep(180);
                        detail = String.format("%02X → %02X · write sent", before, after);
                    } else {
                        detail = String.format("bereits %02X · kein Write nötig", before);
                    }

                    byte[] verify = readComputerSetupBlock(usbSession, box, 1500);
                    if (verify == null || verify.length <= dataOffset) {
                        detail += " · VERIFY: keine Antwort";
                        return false;
                    }
                    int verifyValue = verify[dataOffset] & 0xff;
                    // Verification checks only the targeted bit against the wanted state; other
                    // bits in the byte are not compared.
                    boolean ok = ((verifyValue & type.mask) != 0) == block;
                    detail += String.format(" · VERIFY=%02X (%s)", verifyValue, ok ? "OK" : "ERROR");

                    // The apply message is sent only after a write that was verified and that
                    // actually changed the byte. An unchanged byte has nothing to apply.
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
                // done() runs on the event thread, so the UI filter set is changed only here. It
                // is never changed from the background thread. An exception from get() counts as
                // failure.
                boolean ok = false;
                try { ok = get(); } catch (Exception ignored) {}
                if (ok) {
                    if (block) uiSet.add(type); else uiSet.remove(type);
                } else {
                    // On failure the set goes back to its state before the click, which keeps the
                    // header highlight matching what the hardware last confirmed.
                    if (previous) uiSet.add(type); else uiSet.remove(type);
                    appendLog(type.label + " HW NOT verified · " + PortNames.label(port)
                            + (input ? " IN" : " OUT") + " · " + detail);
                    Toolkit.getDefaultToolkit().beep();
                }
                if (sourceItem != null) {
                    sourceItem.setSelected(uiSet.contains(type));
                    sourceItem.setEnabled(true);
                }
                repaintFilterHeaders();
            }
        }.execute();
    }

    private void clearKnownFilterBits(int port, boolean input) {
        final UnitorUsbSession usbSession = session;
        final EnumSet<FilterType> uiSet = filtersFor(port, input);
        if (usbSession == null) {
            appendLog("Clear Filters HW · USB not connected");
            return;
        }
        final int box = ((port - 1) / 8) * 8;
        final int dataOffset = (input ? 0 : 8) + ((port - 1) % 8);

        new SwingWorker<Boolean, Void>() {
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
                    // 0x7F is the union of all seven FilterType masks, 0x01 through 0x40. Only
                    // those bits are cleared and bit 7 is kept.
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
                // The UI set is cleared only after the hardware confirms all seven bits are zero.
                // On failure it stays as it was.
                if (ok) uiSet.clear();
                else {
                    appendLog("Clear Filters HW ERROR · " + detail);
                    Toolkit.getDefaultToolkit().beep();
                }
                repaintFilterHeaders();
            }
        }.execute();
    }

    private byte[] readComputerSetupBlock(UnitorUsbSession session, int box, long timeoutMs) throws Exception {
        // A stale reply left in the cache is dropped before the request is sent, so only an answer
        // that arrives after this request can be returned.
        computerSetupCache.remove(box);
        session.sendRaw(bytes(0xF0, 0x00, 0x20, 0x31, 0x64, 0x14,
                0x00, box, 0x01, 0x00, 0x3F, 0xF7));
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms until the deadline and returns null on timeout. The worker thread
        // removes entries while other code may add them, so the map is a ConcurrentHashMap.
        while (System.currentTimeMillis() < deadline) {
            byte[] block = computerSetupCache.remove(box);
            if (block != null) return block;
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Each data byte is sent as two 4-bit values, high half first, because SysEx data bytes must
     * stay below 0x80. For example, 0xA5 is sent as 0x0A, 0x05. Exactly 64 pairs are always
     * written: shorter input is padded with zero pairs and longer input is cut. The message is 11
     * header bytes, 128 data bytes and F7, which makes 140 bytes.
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

    private void repaintFilterHeaders() {
        if (matrixTable != null && matrixTable.getTableHeader() != null) {
            matrixTable.getTableHeader().repaint();
        }
        if (matrixRowHeader != null) {
            matrixRowHeader.repaint();
        }
    }

    private boolean hasUiFilters(int port, boolean input) {
        // A port with no map entry counts as having no filters.
        EnumSet<FilterType> set = (input ? inputFilters : outputFilters).get(port);
        return set != null && !set.isEmpty();
    }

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

    private final class MatrixModel extends AbstractTableModel {
        private final int[] ports;
        MatrixModel(int[] ports) { this.ports = ports; }
        int portAtRow(int row) { return ports[row]; }
        int portAtColumn(int column) { return ports[column]; }

        @Override public int getRowCount() { return ports.length; }
        @Override public int getColumnCount() { return ports.length; }
        @Override public Class<?> getColumnClass(int column) { return Boolean.class; }
        @Override public String getColumnName(int column) { return Integer.toString(ports[column]); }

        @Override
        public Object getValueAt(int row, int column) {
            int input = ports[row];
            int output = ports[column];
            // A port never routes to itself, so diagonal cells always read false and cannot be
            // edited.
            return input != output && hasActiveAllRoute(input, output);
        }

        @Override
        public boolean isCellEditable(int row, int column) { return ports[row] != ports[column]; }

        @Override
        public void setValueAt(Object value, int row, int column) {
            setMatrixRoute(ports[row], ports[column], Boolean.TRUE.equals(value));
        }
    }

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
            super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            int port = matrixModel.portAtColumn(column);
            setText(headerHtml(port));
            setToolTipText(filterTooltip(port, false));
            // Output columns with filters marked in the UI get a pale yellow header. Otherwise the
            // header returns to the normal background, because the renderer is reused.
            setBackground(hasUiFilters(port, false)
                    ? new Color(255, 245, 200)
                    : UIManager.getColor("TableHeader.background"));
            return this;
        }
    }

    private final class RowHeaderRenderer extends JLabel implements ListCellRenderer<String> {
        RowHeaderRenderer() {
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.CENTER);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setBackground(UIManager.getColor("TableHeader.background"));
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String value,
                                                      int index, boolean selected, boolean focus) {
            setText(value);
            int[] ports = matrixModel.ports;
            if (index >= 0 && index < ports.length) {
                int port = ports[index];
                setToolTipText(filterTooltip(port, true));
                // Same highlight as the column header, but for input filters on the row side.
                setBackground(hasUiFilters(port, true)
                        ? new Color(255, 245, 200)
                        : UIManager.getColor("TableHeader.background"));
            }
            return this;
        }
    }

    private final class MatrixBooleanRenderer extends JCheckBox implements TableCellRenderer {
        MatrixBooleanRenderer() { setHorizontalAlignment(SwingConstants.CENTER); setOpaque(true); }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                                                       boolean focus, int row, int column) {
            // One checkbox paints every cell, so enabled state and background are set on every
            // call. Otherwise the diagonal's disabled look would carry over to other cells.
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

    private String headerHtml(int port) {
        return "<html><div style='text-align:center'>" + port + "<br>" + PortNames.label(port)
                + "<br>" + escapeHtml(portConfig.shortName(port)) + "</div></html>";
    }

    private String choiceLabel(int port) {
        String name = portConfig.name(port);
        // A configured name of "-" means no name, and the suffix is left out.
        return port + " · " + PortNames.label(port) + ("-".equals(name) ? "" : " · " + name);
    }

    private String portLabel(int port, boolean input) {
        // Port 0 stands for any input.
        return port == 0 ? "ANY IN" : choiceLabel(port);
    }

    private String deviceLabel(int port) {
        return port + " · " + PortNames.label(port) + " · " + portConfig.name(port);
    }

    private static String escapeHtml(String text) {
        // "&" is replaced first, so the entities produced by the later replacements are not
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void showFilterOverview(boolean input) {
        String[] columns = {"Port", "MTC", "SysEx", "Act.Sens.", "Tune", "Realtime/SPP", "Reset", "Song Select"};
        // Row index is port − 1 for ports 1–40. Columns 1–7 follow FilterType declaration order,
        // so the column titles must keep that order.
        Object[][] rows = new Object[40][columns.length];
        for (int port = 1; port <= 40; port++) {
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
        // Column 5 is "Realtime/SPP" and needs the wider width.
        for (int c = 1; c < overview.getColumnCount(); c++) overview.getColumnModel().getColumn(c).setPreferredWidth(c == 5 ? 110 : 82);

        JScrollPane scroll = new JScrollPane(overview);
        scroll.setPreferredSize(new Dimension(820, 620));
        JOptionPane.showMessageDialog(this, scroll,
                (input ? "IN" : "OUT") + " · Hardware Filters · All 40 Ports · ● = blocked",
                JOptionPane.PLAIN_MESSAGE);
    }

    private final class MatrixCorner extends JComponent {
        MatrixCorner() {
            setPreferredSize(new Dimension(88, 72));
            setToolTipText("Right-click: IN or OUT filter overview");
            addMouseListener(new MouseAdapter() {
                private void popup(MouseEvent e) {
                    if (!e.isPopupTrigger()) return;
                    // Top-right triangle = OUT, bottom-left triangle = IN.
                    double diagonal = (double) e.getX() * Math.max(1, getHeight()) / Math.max(1, getWidth());
                    showFilterOverview(e.getY() > diagonal);
                }
                // Checked on both press and release because platforms differ on which event is the
                // popup trigger.
                @Override public void mousePressed(MouseEvent e) { popup(e); }
                @Override public void mouseReleased(MouseEvent e) { popup(e); }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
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

    private JPanel buildDevicesPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(12, 12, 12, 12));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 4));
        top.add(new JLabel("Plugin:"));
        devicePlugin.setPreferredSize(new Dimension(260, 30));
        top.add(devicePlugin);
        top.add(deviceOutputLabel);
        // Ports are added before the devicePort listener is attached, so filling the list does not
        // persist a selection.
        for (int port = 1; port <= 40; port++) {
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

    private void handlePluginSelectionChanged() {
        // While suppressPluginSelection is set, selection events return without rebuilding
        // controls or restoring the output.
        if (suppressPluginSelection) return;
        rebuildPluginControls();
        restorePluginOutput();
    }

    private void requestApplicationClose() {
        disconnectUsb(true);
    }

}

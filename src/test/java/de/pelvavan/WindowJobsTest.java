/*
 * Drives the main window end to end through AppHarness. Tests write output_names.json, routing
 * files or preset setup blocks into a per-test temporary directory, start the program on it, then
 * act through buttons, combo boxes, popup menus and synthetic mouse events. They check the lines
 * the harness records as sent (txLines) against exact expected strings. Incoming data is fed with
 * h.rx, and because results appear asynchronously, tests wait with waitFor or awaitTx before
 * asserting. Two tests bypass the harness: one loads the program through a separate class loader
 * with no device attached, the other runs CloseDriver in a child JVM to see what is sent when the
 * window closes.
 */
package de.pelvavan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.pelvavan.AppHarness.dialog;
import static de.pelvavan.AppHarness.findAnywhere;
import static de.pelvavan.AppHarness.later;
import static de.pelvavan.AppHarness.onEdt;
import static de.pelvavan.AppHarness.rows;
import static de.pelvavan.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1 to 13 of the main window, each through the real window on the stand-in Unitor8. */
class WindowJobsTest {
    /**
     * The exact single line expected on disconnect, and the line that must come last in the child
     * JVM's record in the close test.
     */
    static final String PATCH_MODE = "F0 00 20 31 64 10 00 7F 40 F7";
    /**
     * Sent twice on each connect, both at start and on reconnect.
     */
    static final String INIT = "F0 00 20 31 64 0B 00 00 F7";
    /**
     * Closes every filter change; the filter tests wait for it with awaitTx after the read, the
     * write and the verifying read.
     */
    static final String APPLY = "F0 00 20 31 64 0F 00 7F F7";
    /**
     * Background a row or column header must show while its port has a hardware filter set; it is
     * compared with equals, so the RGB values must match exactly.
     */
    static final Color FILTERED = new Color(255, 245, 200);

    /**
     * Fresh for each test, so names, routings and preset blocks never carry over; it is the
     * directory handed to AppHarness.start and presetSetupBlock.
     */
    @TempDir Path dir;

    /**
     * Port-number-to-name map read at start; for example {"3": "K2000"} makes port 3 appear as "3
     * · A3 · K2000" in tooltips and route rows.
     */
    private void names(String json) throws Exception { Files.writeString(dir.resolve("output_names.json"), json); }

    /**
     * Creates the routings folder first because Files.writeString does not create parent
     * directories; a file named autoload.json here is loaded at start.
     */
    private void routing(String file, String json) throws Exception {
        Files.createDirectories(dir.resolve("routings"));
        Files.writeString(dir.resolve("routings").resolve(file), json);
    }

    /**
     * Reads the window's private routeTable field through the harness instead of searching the
     * component tree.
     */
    private static JTable routeTable(AppHarness h) { return (JTable) h.field("routeTable"); }

    /**
     * Finds the monitor by its shape: the table with seven columns whose first model column is
     * named Time.
     */
    private static JTable monitor(AppHarness h) { return h.find(JTable.class, t -> t.getColumnCount() == 7 && "Time".equals(t.getModel().getColumnName(0))); }

    @SuppressWarnings("unchecked")
    private static void choose(AppHarness h, String combo, int index) {
        // Runs on the event dispatch thread so the combo fires its listeners as a user's pick
        // would; callers pass indices, not port numbers.
        onEdt(() -> { ((JComboBox<Object>) h.field(combo)).setSelectedIndex(index); return null; });
    }

    /**
     * Builds a button-3 press with the popupTrigger flag set to true, so the target's listener
     * reacts as to a right click; x and y choose the spot, which matters for the matrix corner.
     */
    private static void popupTrigger(Component target, int x, int y) {
        // Later, since the corner's overview is a modal dialog.
        later(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3)));
    }

    private static void clickMenu(String text) {
        // findAnywhere searches beyond the main frame, where the open popup's item is looked up by
        // its exact text.
        JMenuItem item = findAnywhere(JMenuItem.class, i -> text.equals(i.getText()));
        // Hides the popup after the click, as a real click on a menu item closes it, so the next
        // popupTrigger starts from a closed menu.
        onEdt(() -> { item.doClick(); item.getParent().setVisible(false); return null; });
    }

    /**
     * Builds the expected write of one 64-byte setup block for a box: fixed header with the box
     * number, each byte as two values with the high nibble first, then F7. For example, 0x82
     * becomes " 08 02" and 0x7F becomes " 07 0F".
     */
    private static String hexBlock(int box, byte[] block) {
        StringBuilder s = new StringBuilder(String.format("F0 00 20 31 64 13 00 %02X 01 00 3F", box));
        // The mask after the shift matters for bytes of 0x80 and above: (byte) 0x80 is negative
        // and shifts to -8, and & 0x0F turns that back into 08.
        for (byte b : block) s.append(String.format(" %02X %02X", (b >> 4) & 0x0F, b & 0x0F));
        return s.append(" F7").toString();
    }

    private static Component columnHeader(JTable matrix, int column) {
        // Asks the column's own header renderer for its component with row -1, as JTable does for
        // headers, so the test reads the background and tooltip the header would paint with.
        return onEdt(() -> {
            TableCellRenderer r = matrix.getColumnModel().getColumn(column).getHeaderRenderer();
            return r.getTableCellRendererComponent(matrix, matrix.getColumnName(column), false, false, -1, column);
        });
    }

    @SuppressWarnings("unchecked")
    private static Component rowHeader(AppHarness h, int row) {
        JList<String> list = (JList<String>) h.field("matrixRowHeader");
        // Renders the row header cell unselected and without focus, so the background read is the
        // filter colour and not a selection colour.
        return onEdt(() -> list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(row), row, false, false));
    }

    @Test
    void startOpensTheTitledWindowConnectsReadsFiltersAndLoadsAutoload() throws Exception {
        // Only a file with this name is loaded without user action; its one route must appear once
        // the window is up.
        routing("autoload.json", "{\"routes\": [{\"in\": 3, \"out\": 5}]}");
        try (AppHarness h = AppHarness.start(dir)) {
            // The title must carry a version starting with v and a digit, then a build stamp of
            // year-month-day hour:minute.
            assertTrue(((JFrame) h.app).getTitle().matches("Unitor MIDI Control · v\\d\\S* · Build \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"),
                    ((JFrame) h.app).getTitle());
            // At start exactly these lines go out: INIT twice, then one block read each for boxes
            // 0x00, 0x08, 0x10, 0x18 and 0x20, which hexBlock puts at the same position in its
            // write header.
            assertEquals(List.of(INIT, INIT, "F0 00 20 31 64 14 00 00 01 00 3F F7", "F0 00 20 31 64 14 00 08 01 00 3F F7",
                    "F0 00 20 31 64 14 00 10 01 00 3F F7", "F0 00 20 31 64 14 00 18 01 00 3F F7",
                    "F0 00 20 31 64 14 00 20 01 00 3F F7"), h.txLines());
            // The route table fills after the window is shown, so the test waits instead of
            // asserting at once.
            waitFor(() -> routeTable(h).getRowCount() == 1, "autoload routing");
            // Rows read active | source | target; unnamed ports show only the number and the A
            // label.
            assertEquals(List.of("true | 3 · A3 | 5 · A5"), rows(routeTable(h)));
        }
    }

    /** The program on the real usb4java, with no interface attached. */
    @Test
    void withoutTheInterfaceTheAutomaticConnectOnlyLogsAndConnectShowsUsbError() throws Exception {
        // Points the launcher path property into the temporary directory, the same value the child
        // JVM of the close test gets with -D.
        System.setProperty("jpackage.app-path", dir.resolve("launcher").toString());
        // Class path for a fresh loader: the location holding the program's classes, plus every
        // jar with a manifest on the system class path except those of the surefire runner.
        List<URL> urls = new ArrayList<>();
        urls.add(PelvaVanApp.class.getProtectionDomain().getCodeSource().getLocation());
        for (URL manifest : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            String s = manifest.toString();
            // Turns a manifest URL into its jar URL by cutting "jar:" in front and everything from
            // "!/" on. For example, jar:file:/m/x.jar!/META-INF/MANIFEST.MF becomes file:/m/x.jar.
            if (s.startsWith("jar:file:") && !s.contains("surefire")) urls.add(new URL(s.substring(4, s.indexOf("!/"))));
        }
        // The platform loader is the parent, not the system one, so the program and its libraries
        // are loaded anew from these URLs and not shared with the classes the other tests use.
        try (URLClassLoader real = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            Class<?> app = real.loadClass("de.pelvavan.PelvaVanApp");
            // Called by reflection because this class object differs from the PelvaVanApp the test
            // was compiled against. The cast to Object makes invoke pass the empty array as the
            // one argument instead of spreading it.
            app.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            // The one-element array lets lambdas read the window; comparing the exact class object
            // picks only the window from this loader.
            Window[] window = {AppHarness.window(w -> w.getClass() == app, "window on the real usb4java")};
            // The field is looked up on the freshly loaded class, since PelvaVanApp.class from the
            // test's own loader is a different class.
            JLabel status = (JLabel) AppHarness.field(window[0], app, "status");
            // The automatic connect at start fails without a device and reports this in the status
            // label.
            waitFor(() -> "USB connection failed".equals(status.getText()), "failed connect");
            JTextArea log = AppHarness.find((JFrame) window[0], JTextArea.class, a -> true);
            assertTrue(log.getText().contains("USB ERROR: Unitor8 MkII (086A:0001) nicht gefunden"), log.getText());
            // After the automatic attempt no dialog may be showing; that failure only goes to the
            // log.
            for (Window w : Window.getWindows()) assertFalse(w instanceof JDialog && w.isShowing());
            javax.swing.AbstractButton connect = AppHarness.find((JFrame) window[0], javax.swing.AbstractButton.class, b -> "Connect".equals(b.getText()));
            // Queued with later because the error dialog that follows is modal and would hold up
            // an onEdt call until it closes.
            later(connect::doClick);
            JDialog error = dialog("USB Error");
            // A manual Connect, unlike the automatic one, reports the failure in a message dialog
            // titled USB Error.
            assertTrue(AppHarness.find(error, JOptionPane.class, p -> true).getMessage().toString().contains("nicht gefunden"));
            // Closes the window as the window system would; afterwards the window must no longer
            // be displayable.
            onEdt(() -> { error.dispose(); window[0].dispatchEvent(new java.awt.event.WindowEvent(window[0], java.awt.event.WindowEvent.WINDOW_CLOSING)); return null; });
            assertFalse(window[0].isDisplayable());
        }
    }

    @Test
    void disconnectRestoresPatchModeAndConnectOpensAgain() throws Exception {
        try (AppHarness h = AppHarness.start(dir)) {
            // Lines sent up to here belong to the start; only those after n are checked.
            int n = h.txLines().size();
            h.click("Disconnect");
            waitFor(() -> h.status().equals("Disconnected · Patch Mode restored"), "disconnect");
            // Disconnect sends exactly one line, PATCH_MODE.
            assertEquals(List.of(PATCH_MODE), h.txLines().subList(n, h.txLines().size()));
            assertTrue(h.log().contains("Patch Mode restored · USB disconnected"));
            h.click("Connect");
            waitFor(() -> h.status().startsWith("Connected"), "connect");
            // Reconnect repeats the two INIT lines right after the PATCH_MODE line at index n.
            assertEquals(List.of(INIT, INIT), h.txLines().subList(n + 1, n + 3));
        }
    }

    @Test
    void closingTheWindowRestoresPatchModeAndEndsTheProgram() throws Exception {
        Path tx = dir.resolve("tx.log");
        // Runs CloseDriver in its own JVM with the same class path, so the program ending ends
        // only that JVM. The test reads the file passed as unitor.standin.tx as the sent lines;
        // console output goes to out.log and is shown when the exit code check fails.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djpackage.app-path=" + dir.resolve("launcher"),
                "-Dunitor.standin.tx=" + tx, CloseDriver.class.getName())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        // The child must end by itself within 60 seconds after CloseDriver closes the window.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the program did not end");
        assertEquals(0, p.exitValue(), Files.readString(dir.resolve("out.log")));
        List<String> lines = Files.readAllLines(tx);
        // Only the last line is checked: whatever else is sent on close, PATCH_MODE must come
        // last.
        assertEquals(PATCH_MODE, lines.get(lines.size() - 1));
    }

    @Test
    void panicSendsAllSoundAndAllNotesOffOnEveryChannelToTheBroadcastPort() throws Exception {
        try (AppHarness h = AppHarness.start(dir)) {
            int n = h.txLines().size();
            h.click("Panic");
            List<String> expected = new ArrayList<>();
            // Two lines per channel, 0 to 15, in this order, 32 in all; %X puts the channel into
            // the status byte's low nibble, so channel 10 gives BA.
            for (int ch = 0; ch < 16; ch++) {
                expected.add(String.format("F5 00 B%X 78 00 FF", ch));
                expected.add(String.format("F5 00 B%X 7B 00 FF", ch));
            }
            // Waits for at least 32 new lines; the equality below also fails if more were sent.
            waitFor(() -> h.txLines().size() >= n + 32, "panic");
            assertEquals(expected, h.txLines().subList(n, h.txLines().size()));
        }
    }

    @Test
    void monitorShowsEveryIncomingMessageKeeps2000RowsAndClears() throws Exception {
        // Only port 3 gets a name, so rows from port 40 show an empty name column.
        names("{\"3\": \"K2000\"}");
        try (AppHarness h = AppHarness.start(dir)) {
            JTable table = monitor(h);
            // One message of each kind checked below, each behind its own F5 port prefix; 0x28 is
            // port 40.
            for (String line : new String[]{"F5 03 90 3C 64", "F5 03 B1 07 64", "F5 03 C2 05", "F5 28 D0 22", "F5 28 A0 3C 10",
                    "F5 28 E0 00 40", "F5 28 F0 7E 01 F7", "F5 28 F2 10 20"}) h.rx(line);
            waitFor(() -> table.getModel().getRowCount() == 8, "8 monitor rows");
            List<String> rows = rows(table);
            // 3C 64 shows as note 60 and velocity 100, the hex values in decimal; status 90 is on
            // channel nibble 0, shown as 1.
            assertTrue(rows.get(0).endsWith(" | 3 | A3 | K2000 | Note On | 1 | Note 60 · Velocity 100"), rows.get(0));
            assertTrue(rows.get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*"), rows.get(0));
            assertTrue(rows.get(1).endsWith(" | K2000 | Control Change | 2 | CC 7 = 100"));
            assertTrue(rows.get(2).endsWith(" | Program Change | 3 | Program 5 (0x05)"));
            // Port 0x28 shows as 40 with E8 in the label column and an empty name.
            assertTrue(rows.get(3).endsWith(" | 40 | E8 |  | Channel Pressure | 1 | Pressure 34"), rows.get(3));
            assertTrue(rows.get(4).endsWith(" | Poly Aftertouch | 1 | Note 60 · Pressure 16"));
            // Pitch bend combines data2 << 7 | data1: 0x40 << 7 = 8192; the signed value subtracts
            // 8192, giving 0.
            assertTrue(rows.get(5).endsWith(" | Pitch Bend | 1 | Value 8192 · signed 0"));
            assertTrue(rows.get(6).endsWith(" | SysEx |  | F0 7E 01 F7"), rows.get(6));
            assertTrue(rows.get(7).endsWith(" | Song Position |  | F2 10 20"));
            // One USB message with 2100 note pairs after a single status byte. With the 8 rows
            // above, that makes 2108 rows if each pair becomes one, so the oldest 108 must go.
            h.rx("F5 05 90" + " 3C 64".repeat(2100));
            // Column 1 is the port; once row 0 comes from port 5, all eight earlier port 3 and
            // port 40 rows have been dropped from the top, keeping the newest 2000.
            waitFor(() -> table.getModel().getRowCount() == 2000 && table.getModel().getValueAt(0, 1).equals(5), "2000 rows");
            h.click("Clear Monitor");
            // Clear Monitor empties the model completely.
            assertEquals(0, table.getModel().getRowCount());
        }
    }

    @Test
    void realtimeIndicatorsFlashAndLatchTransport() throws Exception {
        try (AppHarness h = AppHarness.start(dir)) {
            JLabel sense = h.find(JLabel.class, l -> "Active Sensing FE".equals(l.getToolTipText()));
            JLabel start = h.find(JLabel.class, l -> "Start FA".equals(l.getToolTipText()));
            JLabel cont = h.find(JLabel.class, l -> "Continue FB".equals(l.getToolTipText()));
            JLabel stop = h.find(JLabel.class, l -> "Stop FC".equals(l.getToolTipText()));
            // Start latches green and stays lit until another transport message arrives.
            h.rx("F5 01 FA");
            waitFor(() -> start.getForeground().equals(new Color(0, 170, 0)), "Start latched");
            // Continue turns yellow and sets Start back to dark gray, so one transport indicator
            // is lit at a time.
            h.rx("F5 01 FB");
            waitFor(() -> cont.getForeground().equals(new Color(210, 170, 0)), "Continue latched");
            assertEquals(Color.DARK_GRAY, onEdt(start::getForeground));
            h.rx("F5 01 FC");
            // Stop turns red and darkens Continue.
            waitFor(() -> stop.getForeground().equals(Color.RED) && cont.getForeground().equals(Color.DARK_GRAY), "Stop latched");
            h.rx("F5 01 FE");
            // Active Sensing only flashes: orange first, then dark again with no further input,
            // while Stop stays latched.
            waitFor(() -> sense.getForeground().equals(new Color(255, 140, 0)), "Active Sensing flash");
            waitFor(() -> sense.getForeground().equals(Color.DARK_GRAY), "Active Sensing dark again");
            assertEquals(Color.RED, onEdt(stop::getForeground));
            // The indicator lies inside the top bar at the default window size.
            Component top = stop.getParent().getParent().getParent();
            // Converts the label's bounds from its parent's coordinates into those of the top bar
            // three levels up, so the check holds however the label's panels are nested.
            Rectangle shown = onEdt(() -> javax.swing.SwingUtilities.convertRectangle(stop.getParent(), stop.getBounds(), top));
            assertTrue(new Rectangle(top.getSize()).contains(shown), shown + " outside " + top.getSize());
        }
    }

    @Test
    void rawDataGoesToTheLogAndClearLogEmptiesIt() throws Exception {
        try (AppHarness h = AppHarness.start(dir)) {
            h.rx("F5 03 90 3C 64");
            waitFor(() -> monitor(h).getRowCount() == 1, "monitor row");
            // Raw logging is off by default: the message reaches the monitor but not the log.
            assertFalse(h.log().contains("RX USB"));
            h.click("Show USB Raw Data");
            h.rx("F5 03 80 3C 00");
            // With raw data on, each USB packet is logged with its byte count in brackets and its
            // bytes in hex.
            waitFor(() -> h.log().contains("RX USB [5]  F5 03 80 3C 00"), "raw data logged");
            h.click("Clear Log");
            // Clear Log leaves the text exactly empty.
            assertEquals("", h.log());
        }
    }

    @Test
    void routingListRoutesChannelMessagesOfActiveRoutes() throws Exception {
        try (AppHarness h = AppHarness.start(dir)) {
            JTable routes = routeTable(h);
            // Source index 3 is port 3 and target index 4 is port 5, as the rows below show.
            choose(h, "routeSource", 3);
            choose(h, "routeTarget", 4);
            h.click("Add Route");
            // Source 5 with target still 5 would route a port to itself; no row is added for it.
            choose(h, "routeSource", 5);
            h.click("Add Route");
            // Source index 0 is ANY IN and target index 6 is port 7.
            choose(h, "routeSource", 0);
            choose(h, "routeTarget", 6);
            h.click("Add Route");
            assertEquals(List.of("true | 3 · A3 | 5 · A5", "true | ANY IN | 7 · A7"), rows(routes));
            int n = h.txLines().size();
            h.rx("F5 03 90 3C 64");
            // A note on port 3 goes out once per matching route, in route order, each with FF
            // appended: to 5 by the port 3 route and to 7 by ANY IN.
            assertEquals(List.of("F5 05 90 3C 64 FF", "F5 07 90 3C 64 FF"), h.awaitTx(n, "F5 07 90 3C 64 FF"));
            // Turns the first route off through its checkbox column without removing it.
            onEdt(() -> { routes.setValueAt(Boolean.FALSE, 0, 0); return null; });
            // The program change still matches ANY IN; the SysEx is no channel message and is not
            // routed, so exactly one line follows.
            h.rx("F5 03 C0 02");
            h.rx("F5 03 F0 7E F7");
            assertEquals(List.of("F5 07 C0 02 FF"), h.awaitTx(n + 2, "F5 07 C0 02 FF"));
            onEdt(() -> { routes.setRowSelectionInterval(1, 1); return null; });
            // Removes the ANY IN route, leaving only the inactive one.
            h.click("Remove Selected Route");
            assertEquals(List.of("false | 3 · A3 | 5 · A5"), rows(routes));
            // With no active route nothing may be sent: the fourth monitor row shows the message
            // arrived, while the count stays at n + 3.
            h.rx("F5 03 C0 03");
            waitFor(() -> monitor(h).getRowCount() == 4, "monitor rows");
            assertEquals(n + 3, h.txLines().size());
        }
    }

    @Test
    void matrixClicksAddAndRemoveRoutesAndShowsOccupiedPorts() throws Exception {
        // Three named ports: the matrix starts with only these, so there are 3 columns, and rows 0
        // and 1 are ports 3 and 5.
        names("{\"3\": \"K2000\", \"5\": \"Wave\", \"26\": \"JD\"}");
        try (AppHarness h = AppHarness.start(dir)) {
            JTable matrix = (JTable) h.field("matrixTable");
            assertEquals(3, matrix.getColumnCount());
            Rectangle cell = onEdt(() -> matrix.getCellRect(0, 1, true));
            // A move event inside cell (0, 1) returns the tooltip shown there: source row port 3
            // to target column port 5.
            MouseEvent hover = new MouseEvent(matrix, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 5, cell.y + 5, 0, false);
            assertEquals("3 · A3 · K2000 → 5 · A5 · Wave", onEdt(() -> matrix.getToolTipText(hover)));
            // Cell (1, 1) is port 5 to itself; its tooltip says so and the cell cannot be edited.
            Rectangle diagonal = onEdt(() -> matrix.getCellRect(1, 1, true));
            assertEquals("5 · A5 · Wave · Self-route disabled", onEdt(() -> matrix.getToolTipText(
                    new MouseEvent(matrix, MouseEvent.MOUSE_MOVED, 0, 0, diagonal.x + 5, diagonal.y + 5, 0, false))));
            assertFalse(onEdt(() -> matrix.isCellEditable(1, 1)));
            // Press, release and click at the cell's centre, on the EDT, as a real left click
            // produces them; the click event carries no button-down modifier.
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                onEdt(() -> { matrix.dispatchEvent(new MouseEvent(matrix, id, System.currentTimeMillis(),
                        id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.BUTTON1_DOWN_MASK, cell.x + cell.width / 2,
                        cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1)); return null; });
            }
            waitFor(() -> routeTable(h).getRowCount() == 1, "route from the matrix");
            assertEquals(List.of("true | 3 · A3 · K2000 | 5 · A5 · Wave"), rows(routeTable(h)));
            // The cell reads true now that the route exists.
            assertEquals(Boolean.TRUE, onEdt(() -> matrix.getValueAt(0, 1)));
            int n = h.txLines().size();
            h.rx("F5 03 90 3C 64");
            h.awaitTx(n, "F5 05 90 3C 64 FF");
            // Setting the cell false removes the route at once, so the table is empty without any
            // wait.
            onEdt(() -> { matrix.setValueAt(Boolean.FALSE, 0, 1); return null; });
            assertEquals(0, routeTable(h).getRowCount());
            h.click("Show Occupied Ports Only");
            // Turns the occupied-only view off, after which all 40 ports are columns.
            assertEquals(40, ((JTable) h.field("matrixTable")).getColumnCount());
        }
    }

    @Test
    void saveAndLoadRoutingFilesRefusingAMalformedOne() throws Exception {
        // bad.json must be refused with an error dialog and leave the current routes as they are;
        // other.json holds one inactive ANY IN route to port 7.
        routing("bad.json", "{\"routes\": [{\"in\": 2, \"out\": 9}, {\"in\": 4, \"out\": 4}]}");
        routing("other.json", "{\"routes\": [{\"in\": 0, \"out\": 7, \"active\": false}]}");
        try (AppHarness h = AppHarness.start(dir)) {
            choose(h, "routeSource", 3);
            choose(h, "routeTarget", 4);
            h.click("Add Route");
            // Clicked later because the save dialog is modal.
            later(((javax.swing.AbstractButton) h.field("saveRouting"))::doClick);
            JFileChooser save = AppHarness.find(dialog("Save Routing"), JFileChooser.class, c -> true);
            // The name is chosen without an extension; the saved file gets .json and a name field
            // equal to this base name.
            onEdt(() -> { save.setSelectedFile(dir.resolve("routings").resolve("live").toFile()); save.approveSelection(); return null; });
            waitFor(() -> Files.exists(dir.resolve("routings").resolve("live.json")), "saved routing");
            // Compared as parsed JSON, so whitespace and key order do not matter, but every field
            // and value does.
            assertEquals(com.google.gson.JsonParser.parseString("{\"name\": \"live\", \"routes\": [{\"in\": 3, \"out\": 5, \"active\": true}]}"),
                    com.google.gson.JsonParser.parseString(Files.readString(dir.resolve("routings").resolve("live.json"))));
            for (String file : new String[]{"bad.json", "other.json"}) {
                later(h.button("Load Routing…")::doClick);
                JFileChooser load = AppHarness.find(dialog("Load Routing"), JFileChooser.class, c -> true);
                onEdt(() -> { load.setSelectedFile(dir.resolve("routings").resolve(file).toFile()); load.approveSelection(); return null; });
                if (file.equals("bad.json")) {
                    JDialog error = dialog("Load Routing Error");
                    onEdt(() -> { error.dispose(); return null; });
                    assertEquals(List.of("true | 3 · A3 | 5 · A5"), rows(routeTable(h)));
                }
            }
            // The second load succeeds and names its file in the status.
            waitFor(() -> h.status().equals("Routing loaded · other.json"), "loaded routing");
            assertEquals(List.of("false | ANY IN | 7 · A7"), rows(routeTable(h)));
        }
    }

    /** Output port 3 is byte 10 of box 0; bit 7 and the other bytes must come back unchanged. */
    @Test
    void tickingAHeaderFilterReadsWritesVerifiesAndAppliesOneBit() throws Exception {
        // Box 0's block as the device reports it: byte 0, byte 63 and bit 7 of byte 10 are set, so
        // any write that loses them fails the comparison.
        byte[] block = new byte[64];
        block[0] = 0x11;
        block[10] = (byte) 0x80;
        block[63] = 0x7F;
        AppHarness.presetSetupBlock(dir, 0, block);
        names("{\"3\": \"K2000\"}");
        try (AppHarness h = AppHarness.start(dir)) {
            JTable matrix = (JTable) h.field("matrixTable");
            int n = h.txLines().size();
            // Right-clicking the header over column 0, port 3, opens that port's OUT filter menu.
            popupTrigger(matrix.getTableHeader(), 20, 20);
            clickMenu("SysEx · 0x02");
            // One change reads the block, writes it with one bit changed, reads it again, and
            // applies: four lines ending in APPLY.
            List<String> tx = h.awaitTx(n, APPLY);
            // SysEx · 0x02 sets bit 0x02 of byte 10: 0x80 | 0x02 = 0x82, with every other byte as
            // read.
            block[10] = (byte) 0x82;
            assertEquals(List.of("F0 00 20 31 64 14 00 00 01 00 3F F7", hexBlock(0, block), "F0 00 20 31 64 14 00 00 01 00 3F F7", APPLY), tx);
            waitFor(() -> FILTERED.equals(columnHeader(matrix, 0).getBackground()), "pale yellow header");
            assertEquals("K2000 · Filter: SysEx · 0x02", ((JComponent) columnHeader(matrix, 0)).getToolTipText());
            // Only the OUT side carries a filter, so port 3's row header stays unmarked.
            assertFalse(FILTERED.equals(rowHeader(h, 0).getBackground()));

            n = h.txLines().size();
            popupTrigger(matrix.getTableHeader(), 20, 20);
            // Clear resets bits 0x01 to 0x40 of the port's byte but keeps bit 7, giving 0x80
            // again; element 1 of the awaited lines is the write.
            clickMenu("Clear Filters (0x01..0x40)");
            block[10] = (byte) 0x80;
            assertEquals(hexBlock(0, block), h.awaitTx(n, APPLY).get(1));
            waitFor(() -> !FILTERED.equals(columnHeader(matrix, 0).getBackground()), "header without filters");
            assertEquals("K2000 · keine Filter vorgemerkt", ((JComponent) columnHeader(matrix, 0)).getToolTipText());

            // Two filters of one box ticked in quick succession run one after the other: the second write keeps the first bit.
            n = h.txLines().size();
            // The row header menu is port 3's IN side. Both items are looked up and their menus
            // closed, so the two clicks can run back to back in one EDT task.
            popupTrigger((JList<?>) h.field("matrixRowHeader"), 20, 20);
            JMenuItem mtc = findAnywhere(JMenuItem.class, i -> "MTC · 0x01".equals(i.getText()));
            onEdt(() -> { mtc.getParent().setVisible(false); return null; });
            popupTrigger(matrix.getTableHeader(), 20, 20);
            JMenuItem sysEx = findAnywhere(JMenuItem.class, i -> "SysEx · 0x02".equals(i.getText()));
            // doClick(0) skips the pressed-look pause, so both changes start within the same
            // event.
            onEdt(() -> { sysEx.getParent().setVisible(false); mtc.doClick(0); sysEx.doClick(0); return null; });
            int before = n;
            // Eight lines: two full read, write, verify and apply cycles.
            waitFor(() -> h.txLines().size() >= before + 8, "both filter writes");
            String read = "F0 00 20 31 64 14 00 00 01 00 3F F7";
            // MTC on port 3's IN side is bit 0x01 of byte 2; the first write carries only that
            // bit.
            block[2] = 0x01;
            String first = hexBlock(0, block);
            // The second write holds both bits: byte 2 still 0x01 and byte 10 at 0x82.
            block[10] = (byte) 0x82;
            assertEquals(List.of(read, first, read, APPLY, read, hexBlock(0, block), read, APPLY), h.txLines().subList(n, h.txLines().size()));
        }
    }

    @Test
    void withoutSessionAFilterItemSpringsBack() throws Exception {
        names("{\"3\": \"K2000\"}");
        try (AppHarness h = AppHarness.start(dir)) {
            h.click("Disconnect");
            waitFor(() -> h.status().startsWith("Disconnected"), "disconnect");
            int n = h.txLines().size();
            popupTrigger((JList<?>) h.field("matrixRowHeader"), 20, 20);
            JCheckBoxMenuItem mtc = findAnywhere(JCheckBoxMenuItem.class, i -> "MTC · 0x01".equals(i.getText()));
            // A click while disconnected must leave the item unticked and enabled and send
            // nothing; only a log line reports it.
            onEdt(() -> { mtc.doClick(); return null; });
            assertFalse(mtc.isSelected());
            assertTrue(mtc.isEnabled());
            assertTrue(h.log().contains("MTC · 0x01 HW · USB not connected"), h.log());
            assertEquals(n, h.txLines().size());
        }
    }

    /** Port 10 is box 8: byte 1 holds its IN filters, byte 9 its OUT filters. */
    @Test
    void filtersReadAtConnectMarkHeadersAndTheOverview() throws Exception {
        byte[] block = new byte[64];
        // 0x42 sets bits 0x02 and 0x40, the SysEx and Song Select IN filters of port 10.
        block[1] = 0x42;
        block[9] = 0x01;
        AppHarness.presetSetupBlock(dir, 8, block);
        names("{\"10\": \"Vocoder\"}");
        try (AppHarness h = AppHarness.start(dir)) {
            JTable matrix = (JTable) h.field("matrixTable");
            // Port 10 is the only named port, so it is row 0 and column 0.
            waitFor(() -> FILTERED.equals(rowHeader(h, 0).getBackground()), "IN filters of port 10");
            assertEquals("Vocoder · Filter: SysEx · 0x02, Song Select · 0x40", ((JComponent) rowHeader(h, 0)).getToolTipText());
            assertEquals("Vocoder · Filter: MTC · 0x01", ((JComponent) columnHeader(matrix, 0)).getToolTipText());

            // The corner is found by its class's simple name, as the window exposes no field for
            // it.
            Component corner = h.find(JComponent.class, c -> c.getClass().getSimpleName().equals("MatrixCorner"));
            // The click position in the corner picks the side: (5, 60) opens the IN overview, (80,
            // 5) the OUT one.
            popupTrigger(corner, 5, 60);
            JDialog in = dialog("IN · Hardware Filters · All 40 Ports · ● = blocked");
            // Row 9 is port 10, as rows start at port 1; the dots sit in the second and seventh
            // filter columns, for 0x02 and 0x40.
            assertEquals(List.of("B2 · Vocoder |  | ● |  |  |  |  | ●"), rows(AppHarness.find(in, JTable.class, t -> true)).subList(9, 10));
            onEdt(() -> { in.dispose(); return null; });
            popupTrigger(corner, 80, 5);
            JDialog out = dialog("OUT · Hardware Filters · All 40 Ports · ● = blocked");
            List<String> outRows = rows(AppHarness.find(out, JTable.class, t -> true));
            // On the OUT side port 10 has only MTC, in the first filter column.
            assertEquals("B2 · Vocoder | ● |  |  |  |  |  | ", outRows.get(9));
            // An unnamed port without filters shows a dash and no dots.
            assertEquals("B1 · - |  |  |  |  |  |  | ", outRows.get(8));
            onEdt(() -> { out.dispose(); return null; });
        }
    }

    /** Runs the program in a JVM of its own, connects, then closes the window as a user does. */
    static final class CloseDriver {
        /**
         * Runs in the child JVM: starts the program as its launcher would, waits for the connect
         * to finish, and sends WINDOW_CLOSING. main returns right after, so ending the JVM is left
         * to the program's own close handling.
         */
        public static void main(String[] args) throws Exception {
            PelvaVanApp.main(args);
            Window[] window = {AppHarness.window(w -> w instanceof PelvaVanApp, "main window")};
            waitFor(() -> ((JLabel) AppHarness.field(window[0], PelvaVanApp.class, "status")).getText().startsWith("Connected"), "connect");
            onEdt(() -> { window[0].dispatchEvent(new java.awt.event.WindowEvent(window[0], java.awt.event.WindowEvent.WINDOW_CLOSING)); return null; });
        }
    }
}

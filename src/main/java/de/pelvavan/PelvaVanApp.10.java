package de.pelvavan;

import de.pelvavan.config.PortConfig;
import de.pelvavan.device.DeviceCommand;
import de.pelvavan.midi.MidiEvent;
import de.pelvavan.midi.UnitorMidiDecoder;
import de.pelvavan.router.MidiRouter;
import de.pelvavan.ui.PortNames;
import de.pelvavan.usb.UnitorUsbSession;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.io.ByteArrayOutputStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public final class PelvaVanApp extends JFrame {
    private final JPanel deviceCommands = new JPanel(new GridBagLayout());
    private volatile boolean pluginBusy = false;
    private volatile K2000FxBinding activeK2000Fx = null;
    private final PortConfig portConfig = PortConfig.load();
    private final JButton connect = new JButton("Connect");
    private final JButton disconnect = new JButton("Disconnect");
    private final JCheckBox rawMonitor = new JCheckBox("Show USB Raw Data", false);
    private final JTextArea log = new JTextArea(8, 90);
    private final JLabel status = new JLabel("Disconnected · 32-byte RX baseline · "
            + BUILD_LABEL + " · Computer Mode · 40×40 Routing");
    private final DefaultTableModel events = new DefaultTableModel(new Object[]{
            "Time", "Port", "Patchbay", "Device", "Event", "Channel", "Data"}, 0) {
        @Override public boolean isCellEditable(int row, int column) { return false; }
    };
    private final JTable table = new JTable(events);
    private volatile UnitorUsbSession session;
    /**
     * Only router messages containing ERROR or WARN, in any case, reach the log; a null message is
     * treated as empty and dropped.
     */
    private final MidiRouter router = new MidiRouter(message -> {
        String upper = message == null ? "" : message.toUpperCase();
        if (upper.contains("ERROR") || upper.contains("WARN")) SwingUtilities.invokeLater(() -> appendLog(message));
    });
    private final UnitorMidiDecoder decoder = new UnitorMidiDecoder(router::routeRaw,
            this::onMidiEvent, () -> true, this::onRealtime,
            this::onSystemMessage);
    private final ComputerSetupReplyCollector setupCollector =
            new ComputerSetupReplyCollector(this::onComputerSetupReply);

    private record ComputerSetupReply(int boxAddress, byte[] raw, byte[] decoded) { }

    private static final class ComputerSetupReplyCollector {
        private final Consumer<ComputerSetupReply> sink;
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();
        private boolean inSysex;

        ComputerSetupReplyCollector(Consumer<ComputerSetupReply> sink) { this.sink = sink; }

        /**
         * Synchronized because packets arrive on the USB receive thread while the frame buffer and
         * inSysex flag persist between calls.
         */
        synchronized void accept(byte[] data) {
            byte[] input = data;
            for (byte b : input) {
                int value = b & 0xFF;
                // Bytes outside a frame are ignored until an F0 starts one; an F0 inside a frame
                // is kept as data, and only F7 ends it.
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

        private static ComputerSetupReply parse(byte[] frame) {
            // Frames shorter than twelve bytes cannot hold the seven-byte header, the box address,
            // the reply type, the two further header bytes and the closing F7, so they are
            // dropped.
            if (frame.length < 12) return null;
            int[] header = {0xF0, 0, 0x20, 0x31, 0x64, 0x79, 0};
            for (int i = 0; i < header.length; i++) if ((frame[i] & 0xFF) != header[i]) return null;
            // Only the low seven bits are kept as the box address.
            int boxAddress = frame[7] & 0x7F;
            if ((frame[8] & 0xFF) != 1) return null;
            int start = 11;
            int end = frame.length - 1;
            // With fewer than two payload bytes the reply still reaches the sink, but with an
            // empty decoded array.
            if (end - start < 2) return new ComputerSetupReply(boxAddress, frame, new byte[0]);
            // Payload is sent as nibble pairs, high nibble first
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Payload runs from index 11 up to the byte before F7, two bytes per decoded byte; for
            // example 0x03 0x0A gives 0x3A, and an odd trailing nibble is dropped.
            for (int j = start; j + 1 < end; j += 2)
                stream.write(((frame[j] & 0x0F) << 4) | (frame[j + 1] & 0x0F));
            return new ComputerSetupReply(boxAddress, frame, stream.toByteArray());
        }
    }

    private void connectUsb() { connectUsb(false); }

    private void connectUsb(boolean automatic) {
        if (session != null) return;
        connect.setEnabled(false);
        // Both the decoder and the transport latch are cleared before a new session so leftovers
        // from an earlier connection are not mixed into fresh data.
        decoder.reset();
        resetTransportLatch();
        status.setText("Connecting to Unitor8 ...");
        new SwingWorker<UnitorUsbSession, Void>() {
            @Override protected UnitorUsbSession doInBackground() throws Exception {
                // This callback runs off the Swing thread, so every UI update inside it goes
                // through invokeLater.
                UnitorUsbSession session = new UnitorUsbSession(packet -> {
                    if (rawMonitor.isSelected()) SwingUtilities.invokeLater(() ->
                            appendLog("RX USB [" + packet.length + "]  " + hex(packet)));
                    // Every packet goes to the setup collector before the decoder.
                    setupCollector.accept(packet);
                    decoder.acceptUsbPacket(packet);
                }, message -> SwingUtilities.invokeLater(() -> {
                    appendLog(message);
                    if (message.startsWith("USB RX stopped")) status.setText(message);
                }));
                // A session that fails to open is closed before the error is rethrown, so no
                // half-open device is left behind.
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
                    // Automatic startup connections fail quietly into the log; only a manual
                    // connect shows a dialog.
                    connect.setEnabled(true); if (!automatic) JOptionPane.showMessageDialog(PelvaVanApp.this,
                    cause.getMessage(), "USB Error", JOptionPane.ERROR_MESSAGE); }
            }
        }.execute();
    }

    private void disconnectUsb(boolean closeWindow) {
        UnitorUsbSession activeSession = session;
        if (activeSession == null) { if (closeWindow) dispose(); return; }
        // The session field is cleared before the background restore so other actions see no
        // session and send nothing more.
        session = null; router.setSession(null); setDeviceControlsEnabled(false); disconnect.setEnabled(false);
        connect.setEnabled(false); status.setText("Restoring Patch Mode ...");
        new SwingWorker<Void, Void>() {
            Exception restoreError;
            @Override protected Void doInBackground() {
                // The 150 ms pause after restoring Patch Mode precedes the close, which always
                // runs, even if the restore fails.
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
        // Without a session the toggle is cleared so the button group does not show a state that
        // was never sent.
        if (activeSession == null) { group.clearSelection(); return; }
        int port = selectedDevicePort(); byte[] msg = on ? command.onMessage() : command.offMessage();
        setDeviceControlsEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                // Controls stay disabled for at least 80 ms after each command.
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

    private void sendPanic() {
        UnitorUsbSession activeSession = session;
        if (activeSession == null) { appendLog("Panic · USB not connected"); return; }
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                // All Sound Off and All Notes Off on every channel
                for (int i = 0; i < 16; i++) {
                    // Control change 120 and 123 on each of the 16 channels, 32 messages in all.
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

    private void onMidiEvent(MidiEvent event) {
        // Events outside ports 1 to 40 are not shown.
        if (event.port() < 1 || event.port() > 40) return;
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
            // The table keeps at most 2000 rows, dropping the oldest first, and scrolls to the
            // newest.
            int lastRow = events.getRowCount() - 1;
            if (lastRow >= 0) table.scrollRectToVisible(table.getCellRect(lastRow, 0, true));
        });
    }

    private void setDeviceControlsEnabled(boolean enabled) {
        setPluginComponentsEnabled(deviceCommands, enabled);
        applyK2000FxControlState(enabled);
    }

    private void applyK2000FxControlState(boolean enabled) {
        // The volatile field is read once so every check below uses the same binding.
        K2000FxBinding activeK2000Fx = this.activeK2000Fx;
        if (activeK2000Fx == null) return;
        boolean transactionPending = activeK2000Fx.pendingEnable
                || activeK2000Fx.awaitingInfo
                || activeK2000Fx.awaitingDump
                || activeK2000Fx.awaitingAck;
        // Selectors stay locked while any enable, info, dump or acknowledge step is pending; the
        // wet/dry spinner also needs FX enabled.
        boolean selectorEnabled = enabled && !transactionPending;
        activeK2000Fx.mode.setEnabled(selectorEnabled);
        activeK2000Fx.channel.setEnabled(selectorEnabled);
        activeK2000Fx.sysexId.setEnabled(selectorEnabled);
        activeK2000Fx.read.setEnabled(selectorEnabled);
        if (activeK2000Fx.wetDryCcSpinner != null)
            activeK2000Fx.wetDryCcSpinner.setEnabled(enabled && !transactionPending && activeK2000Fx.fxEnabled);
    }

    private void setPluginComponentsEnabled(java.awt.Container container, boolean enabled) {
        for (Component component : container.getComponents()) {
            if (component instanceof JComponent jc) {
                // Components flagged deviceControlAlways follow pluginBusy and presetIdle ones its
                // inverse, whatever enabled is; containers are searched recursively.
                if (Boolean.TRUE.equals(jc.getClientProperty("deviceControl"))) jc.setEnabled(enabled);
                if (Boolean.TRUE.equals(jc.getClientProperty("deviceControlAlways"))) jc.setEnabled(pluginBusy);
                if (Boolean.TRUE.equals(jc.getClientProperty("presetIdle"))) jc.setEnabled(!pluginBusy);
            }
            if (component instanceof java.awt.Container child) setPluginComponentsEnabled(child, enabled);
        }
    }

    private void appendLog(String text) {
        String stamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
        log.append("[" + stamp + "] " + text + "\n");
        log.setCaretPosition(log.getDocument().getLength());
    }

    /**
     * Produces space-separated uppercase pairs, for example "F0 00 20".
     */
    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) { if (builder.length() > 0) builder.append(' ');
            builder.append(String.format("%02X", b & 0xFF)); }
        return builder.toString();
    }

    public static void main(String[] args) {
        // If the system look and feel cannot be set, the default one is used.
        SwingUtilities.invokeLater(() -> { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
            catch (Exception ignored) { }
            PelvaVanApp app = new PelvaVanApp(); app.setVisible(true);
            app.connectUsb(true); });
    }
}

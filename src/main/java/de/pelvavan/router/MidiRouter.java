/*
 * Forwards raw MIDI bytes to ports of a USB session according to enabled source-to-target rules,
 * and queues single messages sent from the UI. Both paths read the current session only when
 * sending, so setSession can swap or clear it while traffic flows. With no session, routed input
 * is dropped silently, while UI sends are logged as discarded. routeRaw runs on the caller's
 * thread; sendDirect hands work to one background thread that close stops.
 */
package de.pelvavan.router;

import de.pelvavan.usb.UnitorUsbSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MidiRouter implements AutoCloseable {
    /**
     * Copy-on-write list, so routeRaw can iterate while enable or disable run on another thread.
     */
    private final List<RouteRule> enabledRules = new CopyOnWriteArrayList<>();
    private final ExecutorService uiTxQueue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Unitor-UI-MIDI-TX");
        t.setDaemon(true);
        return t;
    });
    private volatile UnitorUsbSession session;
    private final Consumer<String> log;

    public MidiRouter(Consumer<String> log) {
        this.log = log;
    }

    public void setSession(UnitorUsbSession session) {
        this.session = session;
    }

    public void enable(RouteRule rule) {
        // Records compare by name and both ports, so a rule equal in all three is added only once.
        if (!enabledRules.contains(rule)) {
            enabledRules.add(rule);
        }
    }

    public void disable(RouteRule rule) {
        enabledRules.remove(rule);
    }

    // A rule with source port 0 matches every source port.
    public void routeRaw(int sourcePort, byte[] rawMidi) {
        if (rawMidi == null || rawMidi.length == 0) {
            return;
        }
        UnitorUsbSession current = session;
        if (current == null) {
            return;
        }
        for (RouteRule rule : enabledRules) {
            if (rule.sourcePort() != 0 && rule.sourcePort() != sourcePort) {
                continue;
            }
            // A send failure for one rule is dropped so the remaining rules still receive the
            // message.
            try {
                current.sendMidiToGlobalPort(rule.targetPort(), rawMidi);
            } catch (Exception ignored) {
            }
        }
    }

    public void sendDirect(int targetPort, byte[] midi, String label) {
        // The clone lets the caller reuse its array right after this call, before the queued send
        // runs.
        byte[] copy = midi.clone();
        uiTxQueue.submit(() -> {
            UnitorUsbSession current = session;
            if (current == null) {
                if (log != null) {
                    log.accept(label + " · TX verworfen: USB nicht verbunden");
                }
                return;
            }
            try {
                current.sendMidiToGlobalPort(targetPort, copy);
                if (log != null) {
                    log.accept(label + " · Port " + targetPort + " · " + hex(copy));
                }
            } catch (Exception ex) {
                if (log != null) {
                    log.accept(label + " · TX FEHLER · " + ex.getMessage());
                }
            }
        });
    }

    @Override
    public void close() {
        // Discards queued sends and interrupts the one in progress; later submits are rejected by
        // the executor.
        uiTxQueue.shutdownNow();
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            if (!s.isEmpty()) {
                s.append(' ');
            }
            // Masking gives 0..255, so a byte of -112 prints as 90; {0x90, 0x3C} becomes "90 3C".
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }
}

/*
 * Runs the application's main window inside the test JVM and gives end-to-end tests ways to drive
 * and read it. start points the launcher path and the USB session's TX and RX file properties into
 * one temporary folder. Tests then read outgoing messages as hex lines of tx.log and feed incoming
 * ones by appending lines to rx.txt. find and rows walk the Swing tree through onEdt, while
 * window, dialog and findAnywhere retry through waitFor until a match shows. Reflection helpers
 * read private fields of PelvaVanApp and call its private methods, and close disposes dialogs and
 * closes the main window.
 */
package de.pelvavan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the real window as main does, on the stand-in Unitor8, with its folders in one temporary folder. */
final class AppHarness implements AutoCloseable {
    final Path dir;
    /**
     * Both files sit in the same folder whose paths start writes into the TX and RX system
     * properties.
     */
    final Path tx;
    final Path rx;
    final Window app;

    private AppHarness(Path dir, Window app) {
        this.dir = dir;
        this.tx = dir.resolve("tx.log");
        this.rx = dir.resolve("rx.txt");
        this.app = app;
    }

    /** Points the program's folders and the stand-in's files at dir, then runs main and waits for the connect. */
    static AppHarness start(Path dir) throws Exception {
        System.setProperty("jpackage.app-path", dir.resolve("launcher").toString());
        System.setProperty("unitor.standin.tx", dir.resolve("tx.log").toString());
        System.setProperty("unitor.standin.rx", dir.resolve("rx.txt").toString());
        // APPEND with an empty string creates rx.txt when it is missing and leaves an existing one
        // untouched.
        Files.writeString(dir.resolve("rx.txt"), "", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // Windows left from earlier tests in this JVM are remembered, so the lookup below picks
        // the newly opened main window and not an older one.
        List<Window> before = Arrays.asList(Window.getWindows());
        PelvaVanApp.main(new String[0]);
        AppHarness h = new AppHarness(dir, window(w -> w instanceof PelvaVanApp && !before.contains(w), "main window"));
        try {
            // The filter read at connect sends five requests 180 ms apart.
            waitFor(() -> h.field("session") != null
                    && h.txLines().stream().filter(l -> l.startsWith("F0 00 20 31 64 14")).count() >= 5, "automatic connect");
        } catch (Throwable e) {
            // A failed connect still closes the window, so it does not stay open into later tests.
            h.close();
            throw e;
        }
        return h;
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // The condition runs on the event dispatch thread, so it may read Swing state
            // directly; a condition that throws ends the wait with an IllegalStateException
            // instead of being retried.
            if (onEdt(condition::getAsBoolean)) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        fail("timed out waiting for " + what);
    }

    static <T> T onEdt(Callable<T> call) {
        // invokeAndWait must not be called from the event dispatch thread itself, so a call made
        // there runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            try { return call.call(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        try {
            // Exceptions from the call are carried out of the event thread and rethrown wrapped in
            // IllegalStateException; an Error such as find's AssertionError escapes invokeAndWait
            // and is wrapped the same way by the catch below.
            SwingUtilities.invokeAndWait(() -> { try { result.set(call.call()); } catch (Exception e) { error.set(e); } });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (error.get() != null) throw new IllegalStateException(error.get());
        return result.get();
    }

    /**
     * Queues the task without waiting, for clicks that open a modal dialog: run through onEdt,
     * such a click would block the test until the dialog closed.
     */
    static void later(Runnable r) { SwingUtilities.invokeLater(r); }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        return onEdt(() -> {
            List<T> all = new ArrayList<>();
            collect(root, type, all);
            // Components are tested in the depth-first order collect found them and the first
            // match wins; nothing waits here, so a missing component fails at once.
            for (T c : all) if (match.test(c)) return c;
            throw new AssertionError("no " + type.getSimpleName() + " found");
        });
    }

    static <T extends Component> void collect(Container root, Class<T> type, List<T> out) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            // Every Swing component is a Container, so the walk also descends into buttons and
            // other leaves, not only panels.
            if (c instanceof Container child) collect(child, type, out);
        }
    }

    <T extends Component> T find(Class<T> type, Predicate<T> match) { return find((Container) app, type, match); }

    AbstractButton button(String text) { return find(AbstractButton.class, b -> text.equals(b.getText())); }

    void click(String text) { AbstractButton b = button(text); onEdt(() -> { b.doClick(); return null; }); }

    String status() { return onEdt(() -> ((JLabel) field("status")).getText()); }

    /**
     * The first text area in the main window's tree is taken as the log.
     */
    String log() { return find(JTextArea.class, a -> true).getText(); }

    /** The showing dialog with this title, once it is there. */
    static JDialog dialog(String title) {
        return (JDialog) window(w -> w instanceof JDialog d && title.equals(d.getTitle()), "dialog " + title);
    }

    /** The showing window that matches, once it is there. */
    static Window window(Predicate<Window> match, String what) {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor(() -> {
            // When several showing windows match, the last one in getWindows order is kept.
            for (Window w : Window.getWindows()) if (w.isShowing() && match.test(w)) found.set(w);
            return found.get() != null;
        }, what);
        return found.get();
    }

    /** The rows of a table's model, cells joined by " | ". */
    static List<String> rows(javax.swing.JTable table) {
        return onEdt(() -> {
            List<String> out = new ArrayList<>();
            for (int r = 0; r < table.getModel().getRowCount(); r++) {
                StringBuilder row = new StringBuilder();
                // The first cell gets no separator and a null cell prints as null, so values 3 and
                // null give "3 | null".
                for (int c = 0; c < table.getModel().getColumnCount(); c++) row.append(c == 0 ? "" : " | ").append(table.getModel().getValueAt(r, c));
                out.add(row.toString());
            }
            return out;
        });
    }

    static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        // Masking with 0xFF gives the unsigned value of a negative byte, so {0x0F, (byte) 0xF0}
        // becomes "0F F0"; an empty array gives an empty string.
        for (byte b : data) s.append(s.length() > 0 ? " " : "").append(String.format("%02X", b & 0xFF));
        return s.toString();
    }

    List<String> txLines() {
        try {
            // Before anything has been written the file may not exist, which counts as no lines.
            return Files.exists(tx) ? Files.readAllLines(tx) : List.of();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the TX file holds this line after the first skip lines, and gives the lines after skip. */
    List<String> awaitTx(int skip, String line) {
        // The line may sit anywhere after skip, and the returned list also holds the lines around
        // it; callers pass an earlier txLines().size() as skip so that only lines from the current
        // step count.
        waitFor(() -> { List<String> l = txLines(); return l.size() > skip && l.subList(skip, l.size()).contains(line); }, "TX " + line);
        List<String> l = txLines();
        return l.subList(skip, l.size());
    }

    /** Appends a line of hex bytes to the stand-in's RX file, as if it arrived from the interface. */
    void rx(String line) throws Exception {
        // Each call adds exactly one newline-terminated line, written as US-ASCII.
        Files.writeString(rx, line + "\n", StandardCharsets.US_ASCII, StandardOpenOption.APPEND);
    }

    Object field(String name) { return field(app, PelvaVanApp.class, name); }

    static Object field(Object target, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            // setAccessible opens private fields; only fields declared on the given class itself
            // are found, not inherited ones.
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a private helper of PelvaVanApp; target null for a static one. */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod needs the declared parameter types exactly, so an int parameter must
        // be given as int.class, not Integer.class.
        Method m = PelvaVanApp.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A checked or runtime exception from the helper is rethrown as itself, so tests can
            // assert on its type and message; an Error stays wrapped in InvocationTargetException.
            if (e.getCause() instanceof Exception ex) throw ex;
            throw e;
        }
    }

    /** Stores a setup block in the stand-in Unitor8 through a session of its own, before the window starts. */
    static void presetSetupBlock(Path dir, int box, byte[] block) throws Exception {
        // Only the TX property is changed, to preset-tx.log; start later sets it back to tx.log.
        System.setProperty("unitor.standin.tx", dir.resolve("preset-tx.log").toString());
        try (de.pelvavan.usb.UnitorUsbSession session = new de.pelvavan.usb.UnitorUsbSession(null)) {
            session.open();
            // The block is framed by the program's own static buildComputerSetupWrite, reached
            // through call with a null target; the try closes the session before the window
            // starts.
            session.sendRaw((byte[]) call(null, "buildComputerSetupWrite", new Class<?>[]{int.class, byte[].class}, box, block));
        }
    }

    /** A component in any window, popups included. */
    static <T extends Component> T findAnywhere(Class<T> type, Predicate<T> match) {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                List<T> all = new ArrayList<>();
                collect(w, type, all);
                // Both the window and the component must be showing, and among several matches the
                // last one found is kept.
                for (T c : all) if (c.isShowing() && match.test(c)) found.set(c);
            }
            return found.get() != null;
        }, type.getSimpleName());
        return found.get();
    }

    /** Closes the window as its close button does and waits until it is gone. */
    @Override
    public void close() {
        // Every showing dialog in the JVM is disposed first, whichever window owns it.
        for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) onEdt(() -> { w.dispose(); return null; });
        // WINDOW_CLOSING runs the main window's own close handling; the wait below holds until
        // that handling has disposed it.
        onEdt(() -> { app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING)); return null; });
        waitFor(() -> !app.isDisplayable(), "window closed");
    }
}

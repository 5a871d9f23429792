package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Runs the program for the tests in the working directory (target/test-run) and uses its windows as
 * a user does: finds components by their texts, clicks them and waits for what they show.
 */
final class Gui {
    /** The repository root. */
    static final Path ROOT = Paths.get(System.getProperty("basedir", "../.."));

    /**
     * Only static helpers.
     */
    private Gui() {
    }

    /**
     * Copies etc/ into the working directory with the given settings changed, makes logs/ and an
     * empty home directory for the agreement file.
     *
     * @param settings key=value pairs
     */
    static void prepare(String... settings) throws IOException {
        Path etc = Paths.get("etc");
        try (Stream<Path> files = Files.walk(ROOT.resolve("etc"))) {
            for (Path source : (Iterable<Path>) files::iterator) {
                // The path is resolved through its text, so the copy works even if the two paths
                // use different file systems.
                Path target = etc.resolve(ROOT.resolve("etc").relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream("etc/demo.properties")) {
            properties.load(in);
        }
        for (String setting : settings) {
            // Only the first '=' splits, so a value may contain '='.
            properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        try (FileOutputStream out = new FileOutputStream("etc/demo.properties")) {
            properties.store(out, null);
        }
        // The log starts empty, so checks on its text see only this run.
        deleteTree(Paths.get("logs"));
        Files.createDirectories(Paths.get("logs"));
        deleteTree(Paths.get("data"));
        File home = new File("home").getAbsoluteFile();
        deleteTree(home.toPath());
        home.mkdirs();
        // The agreement file goes to an empty home, so the disclaimer must be agreed again in each
        // run.
        System.setProperty("user.home", home.getPath());
    }

    /**
     * Stops the program's timer, reader and connection and closes its windows, so that the next
     * test can start it again in this JVM.
     */
    static void stop(BCGDemoGUI gui) throws Exception {
        // Runs on the event thread and waits, so the program is stopped before the next test
        // starts it.
        onEdt(() -> {
            BCGDemoGUI.getRefreshTimer(gui).stop();
            if (BCGDemoGUI.getReaderThread(gui) != null) {
                BCGDemoGUI.getReaderThread(gui).requestStop();
                BCGDemoGUI.setReaderThread(gui, null);
            }
            if (BCGDemoGUI.getBcgConnection(gui) != null) {
                BCGDemoGUI.getBcgConnection(gui).getTransport().disconnect();
            }
            for (Window window : Window.getWindows()) {
                // Every window goes, so visible() cannot find a dialog from an earlier test.
                window.dispose();
            }
            BCGDemoGUI.setBcgMode(true);
            return null;
        });
    }

    /**
     * @return the label of the main window with this text, or null
     */
    static JLabel label(BCGDemoGUI gui, String text) {
        // Returns null while the label is missing, so it can serve as a waitFor condition.
        return find(gui.getContentPane(), JLabel.class, text);
    }

    /**
     * @return the text of the program's log files
     */
    static String log() throws IOException {
        StringBuilder text = new StringBuilder();
        // Fails if logs/ does not exist; prepare() creates it.
        for (File file : new File("logs").listFiles()) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse order deletes the files under a directory before the directory.
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * Starts the program as its main does and waits for the connection dialog.
     */
    static BCGDemoGUI start() throws Exception {
        // main returns before its windows are up, so both are waited for.
        BCGDemoGUI.main(new String[0]);
        waitFor(() -> visible(ConnectionDialog.class));
        return waitFor(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof BCGDemoGUI && frame.isVisible()) {
                    return (BCGDemoGUI) frame;
                }
            }
            return null;
        });
    }

    /**
     * Ticks the disclaimer box, chooses the tab and presses Start.
     */
    static void connect(String tab) throws Exception {
        ConnectionDialog dialog = waitFor(() -> visible(ConnectionDialog.class));
        AbstractButton agree = find(dialog, AbstractButton.class, "I agree");
        if (!agree.isSelected()) {
            click(agree);
        }
        onEdt(() -> {
            // Selected on the event thread, as Swing requires.
            dialog.connectionTabs.setSelectedIndex(dialog.connectionTabs.indexOfTab(tab));
            return null;
        });
        AbstractButton start = find(dialog, AbstractButton.class, "Start");
        // Start can stay disabled for a while after the box is ticked, so it is waited for.
        waitFor(() -> start.isEnabled());
        click(start);
    }

    /**
     * @return the first showing window of the type, or null
     */
    static <T extends Window> T visible(Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    /**
     * Finds a component of the type whose text (button, label or text field) is the given one, or
     * any component of the type when the text is null.
     */
    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (T component : findAll(container, type)) {
            // A null text matches the first component of the type.
            if (text == null || text.equals(textOf(component))) {
                return component;
            }
        }
        return null;
    }

    /**
     * @return the components of the type in the container, in layout order
     */
    static <T extends Component> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                // Searches depth first, so a component comes before the components inside it.
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }

    static String textOf(Component component) {
        if (component instanceof AbstractButton) {
            return ((AbstractButton) component).getText();
        } else if (component instanceof JLabel) {
            return ((JLabel) component).getText();
        } else if (component instanceof JTextComponent) {
            return ((JTextComponent) component).getText();
        }
        return null;
    }

    /**
     * @param path menu texts, such as "Tools", "Calibration", "Phase 1"
     */
    static JMenuItem menuItem(BCGDemoGUI gui, String... path) {
        JMenuItem item = null;
        // The first top-level menu with the text is taken.
        for (int i = 0; i < gui.getJMenuBar().getMenuCount() && item == null; i++) {
            if (gui.getJMenuBar().getMenu(i).getText().equals(path[0])) {
                item = gui.getJMenuBar().getMenu(i);
            }
        }
        for (int p = 1; p < path.length && item != null; p++) {
            JMenu menu = (JMenu) item;
            item = null;
            for (int i = 0; i < menu.getItemCount(); i++) {
                // getItem gives null for separators; when several items share a text, the last one
                // is taken.
                if (menu.getItem(i) != null && menu.getItem(i).getText().equals(path[p])) {
                    item = menu.getItem(i);
                }
            }
        }
        return item;
    }

    /**
     * Clicks later on the event thread, as a click that opens a modal dialog must not be waited for.
     */
    static void click(AbstractButton button) {
        // doClick on a modal dialog's button would block until the dialog closes.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for the next message dialog (not a progress monitor), presses its button and returns its
     * message.
     */
    static String closeMessage() throws Exception {
        JDialog dialog = waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && find((JDialog) window, JOptionPane.class, null) != null
                        && find((JDialog) window, JOptionPane.class, null).getMessage() instanceof String) {
                    return (JDialog) window;
                }
            }
            return null;
        });
        JOptionPane pane = find(dialog, JOptionPane.class, null);
        String message = String.valueOf(pane.getMessage());
        // The first button of the pane is pressed.
        click(find(pane, AbstractButton.class, null));
        // Waits for the close, so the next step sees the dialog gone.
        waitFor(() -> !dialog.isShowing());
        return message;
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        // An exception of the task is passed out as it is, not wrapped by invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * Waits up to 30 seconds for a non-null, non-false value.
     */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        return waitFor(condition, 30000);
    }

    static <T> T waitFor(Callable<T> condition, long millis) throws Exception {
        // The condition is checked at least once more after the deadline before the wait fails.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            T value = condition.call();
            // A Boolean false counts as not ready; any other non-null value ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Polls every 100 ms.
            Thread.sleep(100);
        }
    }
}

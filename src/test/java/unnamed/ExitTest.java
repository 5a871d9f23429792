package unnamed;

import static org.junit.Assert.assertEquals;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * Exit in the connection dialog and File &gt; Quit end the program. The program ends
 * its JVM, so each case runs it in a JVM of its own, driven by this class's main.
 */
public class ExitTest {

    @Test
    public void exitButtonEndsTheProgram() throws Exception {
        assertEquals(0, run("exit"));
    }

    @Test
    public void quitAsksThenEndsTheProgram() throws Exception {
        assertEquals(0, run("quit"));
    }

    private static int run(String action) throws Exception {
        Gui.prepare();
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-Duser.home=" + System.getProperty("user.home"), "-Dbasedir=" + Gui.ROOT,
                "-cp", System.getProperty("java.class.path"), ExitTest.class.getName(), action)
                .inheritIO().start();
        // A hung child is killed and reported as -1, which fails the assertion.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return -1;
        }
        return process.exitValue();
    }

    /**
     * Starts the program and ends it with the given action; exits with 3 when the program does
     * not end it.
     */
    public static void main(String[] args) {
        try {
            BCGDemoGUI gui = Gui.start();
            ConnectionDialog dialog = Gui.visible(ConnectionDialog.class);
            if (args[0].equals("exit")) {
                Gui.click(Gui.find(dialog, AbstractButton.class, "I agree"));
                Gui.click(Gui.find(dialog, AbstractButton.class, "Exit"));
            } else {
                // Quit is only in the main window, so the dialog is passed first.
                Gui.connect(" WIFI ");
                Gui.waitFor(() -> !dialog.isShowing());
                Gui.click(Gui.menuItem(gui, "File", "Quit"));
                if (!Gui.closeMessage().equals("Do you want to quit?")) {
                    System.exit(4);
                }
            }
            // The program should end this JVM during the wait; reaching the exit below means it
            // did not.
            Thread.sleep(30000);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        // Also reached after any error, so a failure is never reported as 0.
        System.exit(3);
    }
}

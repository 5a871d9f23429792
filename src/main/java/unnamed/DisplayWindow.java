package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window that lists the steps of a longer operation and their results.
 */
public final class DisplayWindow extends JDialog {
    private final JTextArea stepArea;
    private final BCGDemoGUI gui;

    /**
     * @param gui the main GUI
     * @param title window title
     * @param text text above the steps
     */
    public DisplayWindow(BCGDemoGUI gui, String title, String text) {
        super(BCGDemoGUI.getFrame(gui), title, false);
        this.gui = gui;
        setIconImage(BCGDemoGUI.getAppIcon());

        Font font = new Font("serif", Font.PLAIN, 18);
        JLabel textLabel = new JLabel(text);
        textLabel.setFont(font);
        textLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        stepArea = new JTextArea(8, 45);
        stepArea.setFont(font);
        stepArea.setEditable(false);

        add(textLabel, BorderLayout.NORTH);
        add(new JScrollPane(stepArea), BorderLayout.CENTER);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * Lays out the window and places it over the main window.
     */
    public final void open() {
        pack();
        setLocationRelativeTo(BCGDemoGUI.getFrame(gui));
    }

    /**
     * @param text step that starts
     */
    public final void appendStep(String text) {
        stepArea.append(text);
    }

    /**
     * @param text result that ends the line
     */
    public final void appendResult(String text) {
        stepArea.append(text + "\n");
    }
}

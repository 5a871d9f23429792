/*
 * Builds a modal window of labelled number fields for a node's six parameters, with Read, Write,
 * Reset and Close buttons that are each wired to a listener that receives this dialog. The
 * listeners call getParameters to turn the field texts into an InfoEvent and then call into the
 * shared BCGDemoGUI. setParameters fills the fields from an InfoEvent. The tentative stroke volume
 * row is placed in the layout only when the GUI reports the binary protocol, so the dialog shows
 * five or six rows.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ParametersDialog extends JDialog
{
    private JButton readButton;
    private JButton writeButton;
    private JButton resetButton;
    private JButton closeButton;

    /**
     * getParameters parses each field's text back with Integer.parseInt, so each field must hold a
     * plain decimal int.
     */
    private JTextField microGField;
    private JTextField varLevel1Field;
    private JTextField varLevel2Field;
    private JTextField strokeVolField;
    private JTextField tentativeStrokeVolField;
    private JTextField signalRangeField;

    /**
     * Package-visible so that the button listeners and DelayedRefreshTask can reach the GUI
     * through dialog.gui.
     */
    final BCGDemoGUI gui;

    /**
     * parameters may be null, which leaves every field empty; nothing is shown until setVisible is
     * called, for example through showDialog.
     */
    public ParametersDialog(BCGDemoGUI gui, InfoEvent parameters)
    {
        // The third argument makes the dialog modal from construction.
        super(BCGDemoGUI.getFrame(gui), BCGDemoGUI.getBundle(gui).getString("Parameters_menu_text"), true);

        this.gui = gui;

        this.setTitle(BCGDemoGUI.getBundle(gui).getString("Parameters_menu_text"));
        setIconImage(BCGDemoGUI.getAppIcon());

        // One 18-point serif font is shared by every label, field and button.
        Font fieldFont = new Font("serif", Font.PLAIN, 18);

        JPanel mainPanel = new JPanel();
        JPanel paramsPanel = new JPanel();

        JLabel paramLabel1 = new JLabel("to micro g");
        paramLabel1.setFont(fieldFont);

        JLabel paramLabel2 = new JLabel("var level 1");
        paramLabel2.setFont(fieldFont);

        JLabel paramLabel3 = new JLabel("var level 2");
        paramLabel3.setFont(fieldFont);

        JLabel paramLabel4 = new JLabel("stroke vol");
        paramLabel4.setFont(fieldFont);

        JLabel paramLabel5 = new JLabel("tentative stroke vol");
        paramLabel5.setFont(fieldFont);

        JLabel paramLabel6 = new JLabel("signal range");
        paramLabel6.setFont(fieldFont);

        this.microGField = new JTextField();
        this.microGField.setFont(fieldFont);
        this.varLevel1Field = new JTextField();
        this.varLevel1Field.setFont(fieldFont);
        this.varLevel2Field = new JTextField();
        this.varLevel2Field.setFont(fieldFont);
        this.strokeVolField = new JTextField();
        this.strokeVolField.setFont(fieldFont);
        this.tentativeStrokeVolField = new JTextField();
        this.tentativeStrokeVolField.setFont(fieldFont);
        this.signalRangeField = new JTextField();
        this.signalRangeField.setFont(fieldFont);

        // Set up the parameters panel.
        GroupLayout layout = new GroupLayout(paramsPanel);
        // Gaps are added automatically between components and at the panel edges, on top of the
        // explicit 15- and 5-pixel gaps below.
        paramsPanel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // Horizontally the panel has two columns side by side: labels on the left, then a 15-pixel
        // gap, then fields on the right.
        GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();
        GroupLayout.ParallelGroup hGroup1 = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        // Only the first label is fixed at 150 pixels wide, but a parallel group takes the width
        // of its widest member, so the whole label column is at least 150 pixels wide.
        hGroup1.addComponent(paramLabel1, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE);
        hGroup1.addComponent(paramLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        hGroup1.addComponent(paramLabel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        hGroup1.addComponent(paramLabel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        // This check must agree with the two matching checks below, because GroupLayout throws
        // IllegalStateException at layout time when a component is in only one dimension's groups.
        // When the check is false, the label and field are never added to the panel at all.
        if (BCGDemoGUI.isBinaryProtocol(gui))
        {
            hGroup1.addComponent(paramLabel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        }

        hGroup1.addComponent(paramLabel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        hGroup.addGroup(hGroup1);
        hGroup.addGap(15);

        GroupLayout.ParallelGroup hGroup2 = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        // Every field is fixed at 100 pixels wide.
        hGroup2.addComponent(this.microGField, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        hGroup2.addComponent(this.varLevel1Field, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        hGroup2.addComponent(this.varLevel2Field, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        hGroup2.addComponent(this.strokeVolField, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);

        if (BCGDemoGUI.isBinaryProtocol(gui))
        {
            hGroup2.addComponent(this.tentativeStrokeVolField, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        }

        hGroup2.addComponent(this.signalRangeField, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);

        hGroup.addGroup(hGroup2);

        layout.setHorizontalGroup(hGroup);

        // Vertically each row pairs a label with its field on a shared baseline, with 5 pixels
        // between rows; with the binary protocol that gives six rows and five such gaps, and
        // without it five rows and four gaps.
        GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();

        GroupLayout.ParallelGroup vGroup1 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        vGroup1.addComponent(paramLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        vGroup1.addComponent(this.microGField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        vGroup.addGroup(vGroup1);
        vGroup.addGap(5);

        GroupLayout.ParallelGroup vGroup2 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        vGroup2.addComponent(paramLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        vGroup2.addComponent(this.varLevel1Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        vGroup.addGroup(vGroup2);
        vGroup.addGap(5);

        GroupLayout.ParallelGroup vGroup3 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        vGroup3.addComponent(paramLabel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        vGroup3.addComponent(this.varLevel2Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        vGroup.addGroup(vGroup3);
        vGroup.addGap(5);

        GroupLayout.ParallelGroup vGroup4 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        vGroup4.addComponent(paramLabel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        vGroup4.addComponent(this.strokeVolField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        vGroup.addGroup(vGroup4);
        vGroup.addGap(5);

        if (BCGDemoGUI.isBinaryProtocol(gui))
        {
            GroupLayout.ParallelGroup vGroup5 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
            vGroup5.addComponent(paramLabel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
            vGroup5.addComponent(this.tentativeStrokeVolField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

            vGroup.addGroup(vGroup5);
            vGroup.addGap(5);
        }

        GroupLayout.ParallelGroup vGroup6 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        vGroup6.addComponent(paramLabel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        vGroup6.addComponent(this.signalRangeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        vGroup.addGroup(vGroup6);

        layout.setVerticalGroup(vGroup);

        // The buttons sit in one row under the panel's default FlowLayout, each with a 100 by 40
        // preferred size.
        JPanel buttonPanel = new JPanel();

        this.readButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Read_button_text"));
        readButton.setFont(fieldFont);
        readButton.setPreferredSize(new Dimension(100, 40));
        buttonPanel.add(readButton);

        // Create invisible box to add some space between elements
        buttonPanel.add(Box.createRigidArea(new Dimension(15, 0)));

        this.writeButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Write_button_text"));
        writeButton.setFont(fieldFont);
        writeButton.setPreferredSize(new Dimension(100, 40));
        buttonPanel.add(writeButton);

        // Create invisible box to add some space between elements
        buttonPanel.add(Box.createRigidArea(new Dimension(15, 0)));

        this.resetButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Reset_button_text"));
        resetButton.setFont(fieldFont);
        resetButton.setPreferredSize(new Dimension(100, 40));
        buttonPanel.add(resetButton);

        // Create invisible box to add some space between elements
        buttonPanel.add(Box.createRigidArea(new Dimension(15, 0)));

        this.closeButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Close_button_text"));
        closeButton.setFont(fieldFont);
        closeButton.setPreferredSize(new Dimension(100, 40));
        buttonPanel.add(closeButton);

        // The outer panel stacks the parameters panel above the button panel, both centred
        // horizontally.
        GroupLayout layout2 = new GroupLayout(mainPanel);
        mainPanel.setLayout(layout2);
        layout2.setAutoCreateGaps(true);
        layout2.setAutoCreateContainerGaps(true);

        GroupLayout.SequentialGroup hGroup4 = layout2.createSequentialGroup();
        GroupLayout.ParallelGroup hGroup5 = layout2.createParallelGroup(GroupLayout.Alignment.CENTER);
        hGroup5.addComponent(paramsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        hGroup5.addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        hGroup4.addGroup(hGroup5);

        layout2.setHorizontalGroup(hGroup4);

        // hGroup6 and hGroup7 belong to this vertical sequence, one for each stacked panel, with 5
        // pixels between them.
        GroupLayout.SequentialGroup vGroup1b = layout2.createSequentialGroup();
        GroupLayout.ParallelGroup hGroup6 = layout2.createParallelGroup(GroupLayout.Alignment.BASELINE);
        hGroup6.addComponent(paramsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        vGroup1b.addGroup(hGroup6);
        vGroup1b.addGap(5);

        GroupLayout.ParallelGroup hGroup7 = layout2.createParallelGroup(GroupLayout.Alignment.BASELINE);
        hGroup7.addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        vGroup1b.addGroup(hGroup7);

        layout2.setVerticalGroup(vGroup1b);

        add(mainPanel);

        // The window's own close button does nothing, so closing goes only through the Close
        // button, whose listener also clears the GUI's reference to this dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        // While the dialog is visible, input to every other window of the application is blocked.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // pack sizes the window from the layouts before it is centred over the main frame, because
        // centring uses the window's current size.
        pack();

        setLocationRelativeTo(BCGDemoGUI.getFrame(gui));

        // Set button listeners
        this.readButton.addActionListener(new ReadParametersListener(this, gui));
        this.writeButton.addActionListener(new WriteParametersListener(this, gui));
        this.resetButton.addActionListener(new ResetParametersListener(this, gui));
        this.closeButton.addActionListener(new CloseDialogListener(this, gui));

        this.readButton.requestFocus();

        if (parameters != null)
        {
            setParameters(parameters);
        }
    }

    /**
     * Parses every field into a new InfoEvent. The first text that is not a decimal int, including
     * an empty field, shows an error dialog and makes the method return null, so callers must
     * check for null. For example, microG "12" with varLevel1 "abc" stops at varLevel1.
     */
    final InfoEvent getParameters()
    {
        try
        {
            InfoEvent parameters = new InfoEvent();

            parameters.toMicroG = Integer.parseInt(this.microGField.getText());
            parameters.varLevel1 = Integer.parseInt(this.varLevel1Field.getText());
            parameters.varLevel2 = Integer.parseInt(this.varLevel2Field.getText());
            parameters.strokeVol = Integer.parseInt(this.strokeVolField.getText());
            // Without the binary protocol the field is hidden and stays empty until the node's parameters fill it
            String tentativeStrokeVol = this.tentativeStrokeVolField.getText();
            // With the binary protocol an empty field throws and the method returns null. Without
            // it, an empty field gives 0, while text such as "7" is still parsed to 7.
            parameters.tentativeStrokeVol = BCGDemoGUI.isBinaryProtocol(this.gui) || !tentativeStrokeVol.isEmpty() ? Integer.parseInt(tentativeStrokeVol) : 0;
            parameters.signalRange = Integer.parseInt(this.signalRangeField.getText());

            return parameters;
        }
        catch (final NumberFormatException numberFormatException)
        {
            this.gui.showErrorDialog(BCGDemoGUI.getTitleTextOf(this.gui), "Error: " + numberFormatException.getLocalizedMessage());

            return null;
        }
    }

    /**
     * Because the dialog is modal, setVisible blocks the caller until the dialog is hidden or
     * disposed; the method then always returns null.
     */
    public final String showDialog()
    {
        setVisible(true);

        return null;
    }

    /**
     * Writes each value as decimal text, so parameters must not be null. The tentative stroke
     * volume is written even when its field is not in the layout, which is how the hidden field
     * gets text that getParameters can parse.
     */
    public final void setParameters(InfoEvent parameters)
    {
        try
        {
            this.microGField.setText("" + parameters.toMicroG);
            this.varLevel1Field.setText("" + parameters.varLevel1);
            this.varLevel2Field.setText("" + parameters.varLevel2);
            this.strokeVolField.setText("" + parameters.strokeVol);
            this.tentativeStrokeVolField.setText("" + parameters.tentativeStrokeVol);
            this.signalRangeField.setText("" + parameters.signalRange);
        }
        catch (final NumberFormatException e)
        {
            this.gui.showErrorDialog(BCGDemoGUI.getTitleTextOf(this.gui), "Error: " + e.getLocalizedMessage());
        }
    }
}

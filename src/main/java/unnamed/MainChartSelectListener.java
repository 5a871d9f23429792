/*
 * Reacts to a new choice in the VitalsPanel main combo box. It empties series 0 of the main chart,
 * refills it with 60 zero points, refreshing after each, then sets the range index and, if
 * enabled, the axis title from the selected index.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainChartSelectListener implements ActionListener {
    private VitalsPanel vpanel;

    MainChartSelectListener(VitalsPanel vpanel, BCGDemoGUI frame) {
        this.vpanel = vpanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        vpanel.mainChart.clearSeries(0);
        for (int i = 0; i < 60; i++) {
            vpanel.mainChart.addValue(0,0.0d);
            vpanel.mainChart.refresh();
        }
        int index = vpanel.mainCombo.getSelectedIndex();
        vpanel.mainChart.setRangeIndex(index);
        if (vpanel.showAxisTitle) {
            vpanel.mainChart.setAxisTitle(vpanel.seriesNames[index]);
        }
    }
}

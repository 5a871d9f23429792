/*
 * Reacts to a new choice in the VitalsPanel secondary combo box. It empties series 0 of the
 * secondary chart, adds 60 zero points with a refresh after each, then points the chart's range
 * index and, when showAxisTitle is set, its axis title at the selected index.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SecondaryChartSelectListener implements ActionListener {
    private VitalsPanel vpanel;

    SecondaryChartSelectListener(VitalsPanel vpanel, BCGDemoGUI frame) {
        this.vpanel = vpanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        vpanel.secondaryChart.clearSeries(0);
        for (int i = 0; i < 60; i++) {
            vpanel.secondaryChart.addValue(0,0.0d);
            vpanel.secondaryChart.refresh();
        }
        int index = vpanel.secondaryCombo.getSelectedIndex();
        vpanel.secondaryChart.setRangeIndex(index);
        if (vpanel.showAxisTitle) {
            vpanel.secondaryChart.setAxisTitle(vpanel.seriesNames[index]);
        }
    }
}

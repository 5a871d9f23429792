package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
 * Chart of the raw sensor samples, one channel or two.
 */
public final class RawDataChart extends WaveformChart {
    private volatile boolean chartActive = false;

    /**
     * @param size preferred size
     * @param font font of the texts
     * @param background background color
     * @param ranges value ranges, "Automatic" or "min,max"
     * @param rangeIndex range in use
     * @param title chart title
     * @param antiAlias draw with anti-aliasing
     * @param maxSamples number of samples shown per channel
     * @param paintLatency longest delay of a repaint in milliseconds
     */
    public RawDataChart(Dimension size, Font font, Color background, String[] ranges, int rangeIndex, String title,
            boolean antiAlias, int maxSamples, int paintLatency) {
        super(size, font, background, 2, ranges, rangeIndex, "Samples", title, antiAlias, maxSamples, paintLatency);
    }

    /**
     * @param active whether new samples are drawn
     */
    public final void setChartActive(boolean active) {
        this.chartActive = active;
    }

    @Override
    public final void refresh() {
        if (chartActive) {
            super.refresh();
        }
    }

    /**
     * Draws the samples added so far.
     */
    public final void update() {
        refresh();
    }

    /**
     * Removes all samples.
     */
    public final void reset() {
        clear();
    }
}

package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Chart of the latest values of one or more series, scrolling from right to
 * left. The value range is chosen from a list: "Automatic" follows the data,
 * "min,max" is fixed.
 */
public class WaveformChart extends JPanel {
    private static final Color[] SERIES_COLORS = {new Color(0, 90, 200), new Color(200, 30, 30)};
    private static final int MARGIN = 50;

    private final double[][] values;
    private final int[] counts;
    private final int[] heads;
    private final String[] ranges;
    private final String graphInfo;
    private final boolean antiAlias;
    private final int paintInterval;
    private int rangeIndex;
    private String axisTitle;

    /**
     * @param size preferred size
     * @param font font of the texts
     * @param background background color
     * @param seriesCount number of series
     * @param ranges value ranges, "Automatic" or "min,max"
     * @param rangeIndex range in use
     * @param graphInfo text under the chart
     * @param axisTitle title of the value axis
     * @param antiAlias draw with anti-aliasing
     * @param points number of values shown per series
     * @param paintInterval longest delay of a repaint in milliseconds
     */
    public WaveformChart(Dimension size, Font font, Color background, int seriesCount, String[] ranges,
            int rangeIndex, String graphInfo, String axisTitle, boolean antiAlias, int points, int paintInterval) {
        this.values = new double[seriesCount][points];
        this.counts = new int[seriesCount];
        this.heads = new int[seriesCount];
        this.ranges = ranges;
        this.rangeIndex = rangeIndex;
        this.graphInfo = graphInfo;
        this.axisTitle = axisTitle;
        this.antiAlias = antiAlias;
        this.paintInterval = paintInterval;
        setPreferredSize(size);
        setFont(font);
        setBackground(background);
    }

    /**
     * Appends a value to a series, dropping the oldest one when it is full.
     */
    public final synchronized void addValue(int series, double value) {
        double[] data = values[series];
        data[heads[series]] = value;
        heads[series] = (heads[series] + 1) % data.length;
        if (counts[series] < data.length) {
            counts[series]++;
        }
    }

    public final synchronized void clearSeries(int series) {
        counts[series] = 0;
        heads[series] = 0;
    }

    public final void clear() {
        for (int i = 0; i < values.length; i++) {
            clearSeries(i);
        }
        refresh();
    }

    /**
     * Repaints the chart within the paint interval.
     */
    public void refresh() {
        repaint(paintInterval);
    }

    public final synchronized void setRangeIndex(int index) {
        this.rangeIndex = index;
        refresh();
    }

    public final synchronized void setAxisTitle(String title) {
        this.axisTitle = title;
        refresh();
    }

    @Override
    protected synchronized void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        if (antiAlias) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        FontMetrics metrics = g.getFontMetrics();
        int left = MARGIN;
        int top = metrics.getHeight() + 4;
        int width = getWidth() - left - 10;
        int height = getHeight() - top - 2 * metrics.getHeight() - 4;
        if (width <= 0 || height <= 0) {
            return;
        }

        double[] range = valueRange();

        // grid and labels
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i <= 6; i++) {
            int x = left + i * width / 6;
            g.drawLine(x, top, x, top + height);
        }
        for (int i = 0; i <= 4; i++) {
            int y = top + i * height / 4;
            g.drawLine(left, y, left + width, y);
        }
        g.setColor(Color.BLACK);
        g.drawRect(left, top, width, height);
        g.drawString(label(range[1]), 2, top + metrics.getAscent() / 2);
        g.drawString(label(range[0]), 2, top + height + metrics.getAscent() / 2);
        g.drawString(axisTitle, left, metrics.getAscent());
        g.drawString(graphInfo, left + (width - metrics.stringWidth(graphInfo)) / 2,
                top + height + metrics.getHeight() + metrics.getAscent());

        // series, newest value at the right edge
        g.setStroke(new BasicStroke(2f));
        for (int s = 0; s < values.length; s++) {
            g.setColor(SERIES_COLORS[s % SERIES_COLORS.length]);
            int length = values[s].length;
            int previousX = 0;
            int previousY = 0;
            for (int i = 0; i < counts[s]; i++) {
                int x = left + width - (counts[s] - 1 - i) * width / Math.max(1, length - 1);
                double scaled = (valueAt(s, i) - range[0]) / (range[1] - range[0]);
                int y = top + height - (int) Math.round(Math.max(0d, Math.min(1d, scaled)) * height);
                if (i > 0) {
                    g.drawLine(previousX, previousY, x, y);
                }
                previousX = x;
                previousY = y;
            }
        }
    }

    /**
     * @return the lower and upper limit of the value axis
     */
    private double[] valueRange() {
        String[] limits = ranges[rangeIndex].split(",");
        if (limits.length == 2) {
            return new double[] {Double.parseDouble(limits[0].trim()), Double.parseDouble(limits[1].trim())};
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int s = 0; s < values.length; s++) {
            for (int i = 0; i < counts[s]; i++) {
                min = Math.min(min, valueAt(s, i));
                max = Math.max(max, valueAt(s, i));
            }
        }
        if (min > max) {
            return new double[] {0d, 1d};
        }
        double pad = Math.max(1d, (max - min) * 0.05d);
        return new double[] {min - pad, max + pad};
    }

    /**
     * @return the i-th oldest value of the series
     */
    private double valueAt(int series, int i) {
        double[] data = values[series];
        return data[(heads[series] - counts[series] + i + data.length) % data.length];
    }

    private static String label(double value) {
        return String.valueOf(Math.round(value));
    }
}

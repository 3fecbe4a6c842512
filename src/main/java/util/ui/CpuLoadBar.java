package util.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A monitor of the current CPU load as provided by the {@code java.lang.management} package, if available.
 */
public class CpuLoadBar extends JPanel {

    private static final int UPDATE_PERIOD = 100;  // [ms]
    private static final int BAR_WIDTH = 10;       // [px]
    private static final int MARGIN = 4;           // [px]

    private static final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
    private static final Color LOAD_BAR_BACKGROUND = Color.WHITE;

    private final int cores = Runtime.getRuntime().availableProcessors();
    private final Color foreground, internalLineColor;
    private final int top, side, bottom;             // orientation, visual field configuration
    private double load;                             // instantaneous CPU load (0 <= load <= 1)
    /** Polls the load while the bar is shown in a window. */
    private final Timer updateTimer = new Timer(UPDATE_PERIOD, ev -> periodicUpdate());


    /**
     * Constructs a {@code CpuLoadBar} with a gray foreground and 20 px margins all around.
     */
    public CpuLoadBar() {
        this(20, 20, 20, Color.GRAY);
    }

    /**
     * Constructs a {@code CpuLoadBar} with the specified margins and foreground color.
     *
     * @param top        the top margin, in pixels
     * @param side       the side margins, in pixels
     * @param bottom     the bottom margin, in pixels
     * @param foreground the positive foreground color
     */
    public CpuLoadBar(int top, int side, int bottom, Color foreground) {
        // Fixed width: margins, the bar, and a space of 28 px for tick labels; fixed height of a
        // 200 px bar area plus top and bottom margins.
        Dimension fixedSize = new Dimension(3 * MARGIN + BAR_WIDTH + 28 + 2 * side, 200 + top + bottom);
        setPreferredSize(fixedSize);
        setMinimumSize(fixedSize);
        setOpaque(true);
        // The font is squashed to 80% height so that tick labels fit between closely spaced ticks.
        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10).deriveFont(AffineTransform.getScaleInstance(1, 0.8)));
        this.top = top;
        this.side = side;
        this.bottom = bottom;
        this.foreground = foreground;
        this.internalLineColor = ColorUtil.interpolateColor(.5, foreground, LOAD_BAR_BACKGROUND);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        updateTimer.start();
    }

    @Override
    public void removeNotify() {
        updateTimer.stop();
        super.removeNotify();
    }

    private void periodicUpdate() {
        // getCpuLoad exists only on the com.sun extension; on other JVMs the bar stays at zero
        // load.
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean extendedBean = (com.sun.management.OperatingSystemMXBean) bean;
            double cpuLoad = extendedBean.getCpuLoad(); // negative if unavailable
            // Repaints only on a real change, ignoring the negative value returned when no load is
            // available.
            if (cpuLoad >= 0 && cpuLoad != load) {
                load = cpuLoad;
                repaint();
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g1) {
        final Graphics2D g = ((Graphics2D) g1);
        FontMetrics fm = g.getFontMetrics();

        super.paintComponent(g);

        // determine dimensions
        int width = 2 * MARGIN + BAR_WIDTH + 8 + fm.stringWidth(Integer.toString(cores));
        int height = getHeight() - top - bottom;
        g.translate(0.5 * (getWidth() - width), top);

        // draw unit bar
        int barHeight = height - 2 * MARGIN;
        g.setColor(LOAD_BAR_BACKGROUND);
        // The filled part grows from the bottom, e.g. load 0.25 of a 192 px bar fills 48 px.
        int h = (int) Math.round(load * barHeight);
        g.fillRect(MARGIN, MARGIN, BAR_WIDTH, barHeight - h);
        g.setColor(foreground);
        g.fillRect(MARGIN, MARGIN + barHeight - h, BAR_WIDTH, h);
        for (int n = 0; n < cores; n++) {
            // One tick per core from the top, labelled cores down to 1, so the label reads the
            // number of fully busy cores.
            int y = MARGIN + (int) Math.round(1.0 * n * barHeight / cores);
            g.setColor(foreground);
            g.drawLine(MARGIN + BAR_WIDTH, y, MARGIN + BAR_WIDTH + 4, y);
            g.setColor(internalLineColor);
            g.drawLine(MARGIN, y, MARGIN + BAR_WIDTH, y);
            float ys = SwingAccess.verticallyAlignedStringY(y, fm);
            g.setColor(Color.DARK_GRAY);
            g.drawString(String.format("%d", cores - n), MARGIN + BAR_WIDTH + 8, ys);
        }
        g.setColor(foreground);
        g.drawRect(MARGIN, MARGIN, BAR_WIDTH, barHeight);
    }

}

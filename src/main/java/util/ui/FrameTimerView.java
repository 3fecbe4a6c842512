/*
 * Shows rendering-time statistics in a Swing window, configured once at class load from a system
 * property. A missing property or 0 gives period 0, which shows nothing; a positive integer is the
 * sample window in milliseconds and enables the frame-time histogram and the per-thread CPU load
 * panel; any other negative value, including -1 for text that is not an integer, gives a minimal
 * mode with only the fps line. display creates the window on its first call and adds one
 * StatisticsPanel per titled timer. A Swing timer repaints every registered panel every 50 ms, and
 * in full mode a second timer samples thread CPU load every 200 ms. grid, constraints and
 * statisticsPanels are static state shared by all calls.
 */
package util.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class FrameTimerView {

    /*
     * To get statistics for rendering times, set the given system property
     * to an (integer) number of milliseconds.
     */
    private static final String GRAPHICS_INSTRUMENTATION_KEY = "se.lth.cs.instrument_graphics";
    private static final int GRAPHICS_INSTRUMENTATION_NONE = 0;
    private static final int GRAPHICS_INSTRUMENTATION_MINIMAL = -1;

    /**
     * Returns 0 when the property is unset, the parsed value when it is an integer, and -1
     * otherwise. For example "2000" gives 2000 and "on" gives -1.
     */
    private static final int getConfig() {
        String graphicsInstConfig = System.getProperty(GRAPHICS_INSTRUMENTATION_KEY);
        if (graphicsInstConfig == null) {
            return GRAPHICS_INSTRUMENTATION_NONE;
        }
        try {
            return Integer.parseInt(graphicsInstConfig);
        } catch (NumberFormatException e) {
            return GRAPHICS_INSTRUMENTATION_MINIMAL;
        }
    }

    public static final int GRAPHICS_INSTRUMENTATION_PERIOD = getConfig();
    /**
     * True for 0 and every positive period, and false for -1 and any other negative value. An
     * unset property gives 0, so this is true in that case too.
     */
    public static final boolean NEEDS_CPU_THREAD_TIME = GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_MINIMAL;

    /*
     * The histogram shows frame times from 0 to MAX_MILLIS milliseconds. So:
     *
     *   BARS_PER_MILLIS = number of bars per millisecond
     *   BAR_WIDTH       = width of each bar, in pixels. BAR_WIDTH=3 gives two pixels for the
     *                       drawing of a bar, plus one pixel white space between bars.
     */
    private static final int MAX_MILLIS = 18; // highest millisecond count bar
    /**
     * 18 ms at 10 bars per millisecond gives 180 bars of 0.1 ms each. At 3 px per bar the
     * histogram is 540 px wide, which fits in the 570 px full-mode panel.
     */
    private static final int BARS_PER_MILLIS = 10;
    private static final int BAR_WIDTH = 3;

    private static final int WINDOW_DEFAULT_WIDTH = 300;
    private static final int WINDOW_DEFAULT_HEIGHT = 500;

    /** Delay between updating the frame timer view (and repainting, in ms) */
    private static final int FRAMETIMES_REFRESH_PERIOD = 50; // ms
    /**
     * Each thread load value is an average over this interval.
     */
    private static final int LOAD_REFRESH_PERIOD = 200; // ms

    /** Size of each display panel (larger in non-minimal mode). */
    static final Dimension PANEL_SIZE = (GRAPHICS_INSTRUMENTATION_PERIOD>GRAPHICS_INSTRUMENTATION_MINIMAL) ? new Dimension(570,300) : new Dimension(200,100);
    /**
     * Holds every panel that display creates, so the repaint timer can reach it. Panels are never
     * removed.
     */
    private static final List<StatisticsPanel> statisticsPanels = new ArrayList<>();

    /**
     * Stays null until the first display call that shows something, so it also marks whether the
     * window exists.
     */
    private static Container grid; // grid for displaying one or more frame timers
    /**
     * Shared across display calls and changed by them. In full mode the thread load panel takes
     * row 1, and each timer panel moves gridy down one row.
     */
    private static final GridBagConstraints constraints = new GridBagConstraints();

    /** Creates window + panel to display FrameTimer graphs. */
    private static JPanel createFrame() {
        JFrame window = new JFrame("Graphics measurements");
        // A grid layout is used only for positive periods. Minimal mode uses a left-aligned flow
        // layout, so panels sit side by side. This local shadows the static field and is returned
        // so display can store it.
        JPanel grid = new JPanel(GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_NONE ? new GridBagLayout() : new FlowLayout(FlowLayout.LEADING));
        window.add(grid, BorderLayout.CENTER);
        /*
         * The grid will contain a thread load panel (if enabled) and one or several FrameTimer display panels.
         */
        constraints.gridy = 1;
        constraints.gridx = 1;
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = 1;
        if (GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_NONE) {
          /* The CPU load measurement covers *all* threads of the JVM,
           * and is not shown in minimal-data mode.
           */
            final ThreadLoadPanel threadLoadPanel = new ThreadLoadPanel();
            JPanel tlpBorder = new JPanel(new BorderLayout());
            tlpBorder.add(threadLoadPanel);
            tlpBorder.setBorder(BorderFactory.createTitledBorder("Thread load (100% = one core busy)"));
            grid.add(tlpBorder, constraints);
            // javax.swing.Timer fires on the event dispatch thread, so addSample and its repaint
            // run there.
            Timer t = new Timer(LOAD_REFRESH_PERIOD, event -> threadLoadPanel.addSample());
            t.start();
            // Minimal mode sets no preferred size, so pack sizes the window to its panels.
            window.setPreferredSize(new Dimension(WINDOW_DEFAULT_WIDTH, WINDOW_DEFAULT_HEIGHT));
        }
        // Statistics are recomputed inside paintComponent, so this repaint interval is also the
        // refresh rate of the figures shown.
        Timer t = new Timer(FRAMETIMES_REFRESH_PERIOD, event -> {
            for (StatisticsPanel statPanel : statisticsPanels ){
                statPanel.repaint();
            }
        });
        t.start();
        // Closing this window ends the whole application.
        window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        window.pack();
        window.setLocation(0,0);
        window.setVisible(true);
        return grid;
    }

    /*
     * Display the timer's statistics, using the generic title 'title' if provided.
     */
    static void display(String title, FrameTimer timer){
        // With period 0 (property unset or set to 0) this returns without creating any window.
        if (GRAPHICS_INSTRUMENTATION_PERIOD != GRAPHICS_INSTRUMENTATION_NONE) {
            if (grid == null) {
                grid = createFrame();
            }
            // A null title means the timer is not shown at all, so the null checks below are
            // always false.
            if (title != null) {
                JPanel border = new JPanel(new BorderLayout());
                if (GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_MINIMAL) {
                    constraints.gridwidth =1;
                    constraints.weighty = 1.0;
                    constraints.weightx = 1.0;
                    constraints.anchor = GridBagConstraints.CENTER;
                    constraints.ipady = 0;
                    // The first timer lands on row 2, below the thread load panel on row 1.
                    constraints.gridy++;
                    StatisticsPanel statPanel = new StatisticsPanel(timer);
                    statisticsPanels.add(statPanel);
                    // For title "Game", period 2000 gives "Game: last 2s (...)". Period 1500 is
                    // not a whole number of seconds, so it gives "Game: last 1500ms (...)".
                    border.setBorder(BorderFactory.createTitledBorder(
                            (title==null ? "" : title+": ")
                                    +"last "+(GRAPHICS_INSTRUMENTATION_PERIOD % 1000 == 0 ? "" + (GRAPHICS_INSTRUMENTATION_PERIOD /1000)+"s" :  ""+GRAPHICS_INSTRUMENTATION_PERIOD+"ms")
                                    +" (black=median, red=top 5%)"));
                    border.add(statPanel, BorderLayout.CENTER);
                    grid.add(border, constraints);
                } else {
                    StatisticsPanel statPanel = new StatisticsPanel(timer);
                    statisticsPanels.add(statPanel);
                    if (title != null) {
                        border.setBorder(BorderFactory.createTitledBorder(title));
                    }
                    border.add(statPanel, BorderLayout.CENTER);
                    grid.add(border);
                    // The window is re-packed so it grows to fit each newly added panel.
                    SwingUtilities.getWindowAncestor(grid).pack();
                }
            }
        }
    }

    private static final Color DISTRIBUTION_COLOR = new Color(0.90f,0.90f, 0.9f);
    private static final Font FPS_FONT = new Font("SansSerif", Font.PLAIN, 20);

    /** Panel for displaying representing a sequence of frame times/display rate and quality. */
    static class StatisticsPanel extends JPanel {

        /**
         * The bottom 16 px hold the millisecond labels, so bars and grid lines stop above this
         * strip.
         */
        private static final int SCALE_DISPLAY_HEIGHT = 16; // vertical space for horizontal axis scale

        private final List<FrameTimer.Sample> samples = new LinkedList<>();
        private final FrameTimer timer;

        /**
         * Painting works in PANEL_SIZE coordinates, and these factors are applied first to map
         * that onto the panel's actual size.
         */
        double xscale = 1.0;
        double yscale = 1.0;

        StatisticsPanel(FrameTimer timer) {
            // With no layout manager, the button gets no size or position from a layout.
            super(null);
            setPreferredSize(PANEL_SIZE);
            setBackground(Color.white);
            setOpaque(true);
            this.timer = timer;

            JButton b = new JButton("drop frames");
            b.addActionListener(event -> timer.simulateFramesDropped());
            add(b);

            // The resize handler receives both the panel and its button.
            addComponentListener(new StatisticsPanelResizeHandler(this, b));
        }

        @Override
        public void paintComponent(Graphics g) {
            // The time is read once so every sample is compared against the same cutoff of now
            // minus the period.
            final long now = System.currentTimeMillis();

            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            // The transform is restored at the end so the scaling does not carry over to later
            // painting with the same Graphics.
            AffineTransform saved = g2.getTransform();
            g2.scale(xscale,yscale);
            samples.removeIf(sample -> sample.t < now - GRAPHICS_INSTRUMENTATION_PERIOD);
            if (timer != null) {
                if (GRAPHICS_INSTRUMENTATION_PERIOD > GRAPHICS_INSTRUMENTATION_NONE) {
                    FrameTimer.Statistics stats = timer.collectFrameStatistics(MAX_MILLIS, BARS_PER_MILLIS);

                    g2.setColor(Color.lightGray);
                    for (int ms = 1; ms <= MAX_MILLIS; ms++) {
                        // There is one grid line per millisecond at x = ms * 30, so 5 ms is at x =
                        // 150. The variable is named y but holds an x position.
                        final int y = ms * BAR_WIDTH * BARS_PER_MILLIS;
                        g2.drawLine(y, 0, y, PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - 1);
                    }

                    // Skipping the bars when max is 0 avoids dividing by zero below.
                    if (stats.max > 0) {
                        for (int bar = 0; bar < stats.counts.length; bar++) {
                            int barx = BAR_WIDTH * bar;
                            // The tallest bar fills the space above the scale strip. In full mode
                            // that space is 300 - 16 = 284 px, so a count of 5 with max 10 gives a
                            // 142 px bar.
                            int baryNeg = (int) Math.round(stats.counts[bar] * (PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT) / (double) stats.max);
                            // The median bar is black, bars below the 95th-percentile bar are
                            // grey, and bars from it upward are red. When the 95th-percentile bar
                            // equals the median bar, every non-median bar is grey.
                            if (bar == stats.median) g2.setColor(Color.black);
                            else if (bar < stats.percentile95 || stats.percentile95 == stats.median) g2.setColor(DISTRIBUTION_COLOR);
                            else g2.setColor(Color.RED);
                            // Bars are 2 px wide, leaving a 1 px gap within each 3 px slot.
                            g2.fillRect(barx, PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - baryNeg, 2, baryNeg);
                        }
                    }

                    // Scale
                    g2.setColor(Color.black);

                    FontMetrics fm = g.getFontMetrics();
                    for (int ms = 1; ms <= MAX_MILLIS; ms += 1) {
                        final int y = ms * BAR_WIDTH * BARS_PER_MILLIS;
                        String str = Integer.toString(ms);
                        int textWidth = fm.stringWidth(str);
                        // Each label is centred horizontally on its grid line and vertically in
                        // the 16 px strip.
                        g2.drawString(str, y - textWidth / 2, SwingAccess.verticallyAlignedStringY(PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT/2, fm));
                    }
                }

                // The fps line is drawn in both modes. Its right end sits 20 px from the panel's
                // right edge, and its baseline is one line height from the top.
                int fps = timer.getMeasuredRate();
                if (fps>=0) {
                    int maxFps = timer.getSelectedRate();
                    FrameTimer.Quality quality = timer.currentQuality();
                    // Locale.US keeps number formatting independent of the user's locale.
                    String str = String.format(Locale.US, "%d / %d fps [%s]", fps, maxFps, quality);
                    g2.setFont(FPS_FONT);
                    FontMetrics fm = g.getFontMetrics();
                    g2.drawString(str, PANEL_SIZE.width - fm.stringWidth(str) - 20, fm.getHeight());
                }
            }
            g2.setTransform(saved);

        }
    }

    /** Panel showing the CPU load of the busiest threads. */
    static class ThreadLoadPanel extends JPanel {

        private static final int NBR_THREADS = 5;
        private static final int LABEL_HEIGHT = 30;
        /**
         * Each of the five rows is (300 - 30) / 5 = 54 px high with the full-mode panel size.
         */
        private static final int THREAD_DY = (PANEL_SIZE.height-LABEL_HEIGHT) / NBR_THREADS;
        private static final Font FONT = new Font("SansSerif", Font.PLAIN, 20);

        double xscale = 1.0;
        double yscale = 1.0;

        /**
         * Stays at -1 until the first call. That first call only records the time and each
         * thread's CPU time; loads appear from the second call.
         */
        private long timeOfLastSample = -1;
        /**
         * Maps each thread id to its cumulative CPU time in nanoseconds at the previous sample.
         */
        private final Map<Long, Long> lastSample = new HashMap<>();
        private final Map<Long, Double> loads = new HashMap<>();
        /**
         * This is a live view of loads, so paintComponent always sees the latest sample.
         */
        private final Set<Map.Entry<Long, Double>> entrySet = loads.entrySet();
        private static final ThreadMXBean bean = ManagementFactory.getThreadMXBean();

        public ThreadLoadPanel() {
            super();
            setPreferredSize(PANEL_SIZE);
            setBackground(Color.white);
            setOpaque(true);
            addComponentListener(new ComponentAdapter() {

                @Override
                public void componentResized(ComponentEvent e) {
                    // The factors let painting in PANEL_SIZE coordinates fill whatever size the
                    // panel has.
                    xscale = (double) ThreadLoadPanel.this.getWidth() / PANEL_SIZE.width;
                    yscale = (double) ThreadLoadPanel.this.getHeight() / PANEL_SIZE.height;
                    repaint();
                }
            });
        }

        public void addSample() {
            long sampleTime = System.currentTimeMillis();
            if (timeOfLastSample >= 0) {
                // The interval is held as a double so the load division below is not integer
                // division.
                double elapsed = sampleTime - timeOfLastSample;
                loads.clear();  // ended threads drop out
                for (long id : bean.getAllThreadIds()) {
                    long time = bean.getThreadCpuTime(id);
                    Long lastTime = lastSample.get(id);
                    if (lastTime != null) {
                        long cpuTime = time - lastTime;
                        // CPU time is in nanoseconds and elapsed in milliseconds, so 1e-6 gives
                        // the fraction of one core. For example, 100 ms of CPU in a 200 ms
                        // interval gives 0.5 (50%). A thread appears only from its second sample,
                        // and only live threads are in the map.
                        loads.put(id, 1e-6 * cpuTime / elapsed);
                    }
                    lastSample.put(id, time);
                }
                // The panel repaints only after a sample that could produce loads.
                repaint();
            }
            timeOfLastSample = sampleTime;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.scale(xscale, yscale);
            g2.setFont(FONT);
            FontMetrics fm = g.getFontMetrics();
            // This baseline offset centres the text vertically within a row, and is added to each
            // row's top.
            float y = SwingAccess.verticallyAlignedStringY(THREAD_DY/2,fm);
            // Keeps at most five threads above 1% of a core, busiest first.
            List<Map.Entry<Long, Double>> threadsWithMeasurements = entrySet.stream()
                .sorted((a,b) -> Double.compare(b.getValue(), a.getValue()))
                .filter(e -> e.getValue() > 0.010)
                .limit(NBR_THREADS)
                .collect(Collectors.toList());
            for (int i = 0; i < threadsWithMeasurements.size(); i++) {
                // getThreadInfo returns null for a thread that is no longer alive, so that row is
                // left empty.
                ThreadInfo threadInfo = bean.getThreadInfo(threadsWithMeasurements.get(i).getKey());
                if (threadInfo != null) {
                    // A load of 0.37 gives 37, which is a bar 37 * 570 / 100 = 210 px wide in full
                    // mode.
                    int percent = (int) Math.round(100 * threadsWithMeasurements.get(i).getValue());
                    g2.setColor(Color.lightGray);
                    g2.fillRect(0, i * THREAD_DY, percent * PANEL_SIZE.width / 100, THREAD_DY);
                    g2.setColor(Color.black);
                    g2.drawString(threadInfo.getThreadName(), 0, i * THREAD_DY + y);
                }
            }
            // Vertical lines at 10% to 90% of the width, with percentage labels centred in the 30
            // px strip at the bottom. For example, 50% is at x = 285.
            for (int percent = 10; percent <= 90; percent+=10) {
                final int x = percent * PANEL_SIZE.width / 100;
                g2.setColor(Color.lightGray);
                g2.drawLine(x, 0, x, PANEL_SIZE.height-LABEL_HEIGHT);
                String str = String.format("%d%%", percent);
                float yy = SwingAccess.verticallyAlignedStringY(0.5f * LABEL_HEIGHT,fm);
                int w = fm.stringWidth(str);
                g2.setColor(Color.black);
                g2.drawString(str, x - 0.5f * w, PANEL_SIZE.height-LABEL_HEIGHT+yy);
            }


        }
    }
}

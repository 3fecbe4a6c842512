package util.ui;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import util.Logging;
import util.Observable;
import util.ThreadUtil;

/**
 * A timer that invokes an action at a target frame rate on a dedicated thread, and monitors the measured frame
 * rate. If the measured rate repeatedly falls too far below the target rate, the target rate is lowered.
 *
 * @see GraphicsSettings#LOWERED_FRAME_RATE_REQUESTED
 */
public class FrameTimer extends Observable {


    //---------
    // Nested types
    //---------

    /**
     * Visual quality, given by the maximum frame rate. Value {@code FULL} implies normal operation.
     */
    public static enum Quality {FULL, HALF, MINIMUM}


    /**
     * A target frame rate change event. Value {@code RATE_SET_BY_USER} implies one initiated by the user.
     */
    private static enum CauseForChange {RATE_SET_BY_USER, RATE_DECREASED_FROM_DROPPED_FRAMES}


    /**
     * Interface providing {@code on()} and {@code off()} methods for tracing the control flow in a profiler.
     */
    public interface Probe {
        void on();

        void off();
    }


    //---------
    // Constants
    //---------

    static final int DEFAULT_FRAME_RATE = 60;              // [Hz], nominal frame rate for this app (update interval: ~16 ms)
    private static final int LOWER_FRAME_RATE = 15;        // [Hz], nominal frame rate for low-performance environments
    private static final int MINIMUM_FRAME_RATE = 10;      // [Hz]
    private static final int SAMPLING_PERIOD = 1_000;      // [ms]
    private static final int GRACE_PERIOD = 4_000;         // [ms]
    private static final double MAX_FRAME_LOSS_FRACTION = 0.2;
    private static final int MAX_OVERRUNS = 3;


    //---------
    // Nested class: Sample
    //---------

    /**
     * An auxiliary class representing a single timed frame.
     */
    static class Sample {
        /**
         * The wall-clock time when the sample was made, in ms; the window pruning and measured
         * rate rely on it.
         */
        public final long t = System.currentTimeMillis();
        public final double duration;  // [s]
        private static boolean warned = false; // the warning is only logged once

        public Sample(double duration) {
            // Negative CPU time deltas can occur if the frame began on a different thread; they
            // are set to zero.
            if (duration < 0) {
                if (!warned) {
                    Logging.log("strange duration detected: %.8f ms", duration);
                    warned = true;
                }
                duration = 0.0;
            }
            this.duration = duration;
        }

        @Override
        public String toString() {
            // Prints t * 1e3, which is epoch milliseconds times 1000, not seconds.
            return String.format(Locale.US, "(%.2f: %.2f)", t * 1e3, duration * 1e3);
        }
    }


    //---------
    // Properties
    //---------

    // Preference settings
    private final int originalRate;

    // Synchronized properties
    private boolean stopped;
    private int rate;                      // [Hz], current active target frame rate
    private CauseForChange cause;          // cause for recent state change
    private long period;                   // [ns], current frame update period

    // Synchronized properties for new API
    private final Deque<Sample> samples = new LinkedList<>(); // samples within the last sampling period
    private long firstSample = -1;         // UNIX time of first sample [ms]
    private long lastOverrun = -1;         // UNIX time of last detected overrun [ms]
    private int nbrOverruns = 0;           // number of consecutive overruns

    // Other properties
    private long t0;                       // thread CPU time at the start of the current frame [ns]

    // Structural objects for frame generation
    private final Runnable action;         // for timer thread, to be called at a fixed frame rate
    /**
     * Not a daemon thread; it runs until stop() is called.
     */
    private final Thread thread = new Thread(this::timerThread);


    //---------
    // Construction
    //---------

    /**
     * Constructs a {@code FrameTimer}.
     *
     * @param action the action to be invoked at each frame
     */
    public FrameTimer(String title, Runnable action) {
        this(title, GraphicsSettings.LOWERED_FRAME_RATE_REQUESTED ? LOWER_FRAME_RATE : DEFAULT_FRAME_RATE, action);
    }

    /**
     * Constructs a {@code FrameTimer} at the specified original frame rate.
     *
     * @param originalFrameRate the frame rate to use by default
     * @param action            the action to be invoked at each frame
     */
    public FrameTimer(String title, int originalFrameRate, Runnable action) {
        this.action = action;
        this.originalRate = originalFrameRate;
        setRate(originalFrameRate, CauseForChange.RATE_SET_BY_USER);
        // Registers this timer with a view as soon as it is constructed.
        FrameTimerView.display(title, this);
    }


    //---------
    // External interface methods
    //---------

    /**
     * Drops the target frame rate to the specified value, unless this constitutes a raise.
     *
     * @param rate the new frame rate, in Hertz; must be greater than 0
     */
    public synchronized void dropRate(int rate) {
        // Ignored when stopped or when the request isn't strictly lower, so user drops never raise
        // the rate.
        if (rate < this.rate && !stopped)
            setRate(rate, CauseForChange.RATE_SET_BY_USER);
    }


    /**
     * Starts generating frames at the desired rate.
     */
    public void start() {
        thread.start();
    }


    /**
     * Stops the timer thread.
     */
    public synchronized void stop() {
        stopped = true;
        thread.interrupt();
    }


    /**
     * Records the current thread CPU time at the start of a frame; should be followed by a call to
     * {@code endFrame()}.
     */
    public synchronized void beginFrame() {
        t0 = ThreadUtil.getCurrentThreadCpuTime();
    }


    /**
     * Creates a sample from the CPU time that has passed since {@code beginFrame()}, and lowers the target rate if
     * repeated overruns are detected. This method should be called at the end of each graphics update.
     */
    public synchronized void endFrame() {
        // ignore update request if the timer has been stopped
        if (stopped)
            return;

        // Create sample for this frame, keeping only samples within the sampling period
        long awtRefreshTime = System.currentTimeMillis();
        if (firstSample < 0)
            firstSample = awtRefreshTime;
        long currentTime = ThreadUtil.getCurrentThreadCpuTime();
        // CPU time of this thread only, so time spent blocked or waiting doesn't count in the
        // frame duration.
        Sample sample = new Sample((currentTime - t0) * 1e-9);
        samples.add(sample);
        // Keeps only samples from the last second, as measured from this sample.
        samples.removeIf(oldSample -> oldSample.t < sample.t - SAMPLING_PERIOD);

        // Detect overruns
        int rate = getMeasuredRate();
        // The first 5 seconds after the first sample (grace plus one full window) are never
        // judged, to avoid startup hiccups.
        boolean enoughSamplesCollected = awtRefreshTime >= firstSample + GRACE_PERIOD + SAMPLING_PERIOD;
        // Below 80% of the target counts as an overrun, e.g. under 48 fps at 60 Hz.
        if (enoughSamplesCollected && rate >= 0 && rate < this.rate * (1 - MAX_FRAME_LOSS_FRACTION)) {
            // Overruns must arrive 1 to 2 s apart to be consecutive; a gap of 2 s or more restarts
            // the count at 1, and overruns less than 1 s apart are ignored.
            if (lastOverrun < 0 || lastOverrun > 0 && awtRefreshTime >= lastOverrun + 2 * SAMPLING_PERIOD) {
                Logging.log("overrun detected (%d fps)", rate);
                nbrOverruns = 1;
                lastOverrun = awtRefreshTime;
            } else if (awtRefreshTime >= lastOverrun + SAMPLING_PERIOD &&
                    awtRefreshTime < lastOverrun + 2 * SAMPLING_PERIOD) {
                Logging.log("overrun detected (%d fps, dt=%d)", rate, awtRefreshTime - lastOverrun);
                nbrOverruns++;
                lastOverrun = awtRefreshTime;
                // Three consecutive overruns, about 3 s of slow frames, move the rate one step
                // down.
                if (nbrOverruns >= MAX_OVERRUNS) {
                    Logging.log("low frame rate detected (%d fps) -- decreasing rate", rate);
                    decreaseRateDueToDroppedFrames();
                    nbrOverruns = 0;
                }
            }
        }
    }


    /**
     * Collects a histogram of the frame durations of the current samples.
     */
    public Statistics collectFrameStatistics(int maxMillis, int binsPerMillisecond) {
        return new Statistics(maxMillis, binsPerMillisecond);
    }


    /**
     * Inner class with some statistics about a {@code FrameTimer}.
     */
    public class Statistics {

        public final int[] counts;
        public final int median, percentile95, max;

        private Statistics(int maxMillis, int binsPerMillisecond) {
            synchronized (FrameTimer.this) {
                this.counts = new int[maxMillis * binsPerMillisecond];
                int max = 0;
                for (Sample s : samples) {
                    // Durations beyond the last bin are put into the last bin, so the histogram
                    // never overflows.
                    int bin = (int) Math.min(counts.length - 1, s.duration * binsPerMillisecond * 1e3);
                    counts[bin]++;
                    if (counts[bin] > max)
                        max = counts[bin];
                }
                median = percentile(0.5);
                percentile95 = percentile(0.95);
                this.max = max;
            }
        }

        private int percentile(double q) {
            double items = q * samples.size();
            int sum = 0;
            for (int bin = 0; bin < counts.length; bin++) {
                if (sum + counts[bin] > items)
                    return bin;
                sum += counts[bin];
            }
            // Returned only when every bin sum stays at or below the quantile, e.g. with no
            // samples.
            return counts.length;
        }

    }


    public synchronized int getSelectedRate() {
        return this.rate;
    }

    public synchronized int getMeasuredRate() {
        if (samples.size() < 2)
            return -1;
        else
            return (int) Math.round(1000 / (((double) (samples.peekLast().t - samples.peekFirst().t)) / (samples.size() - 1)));
    }

    public synchronized void resetStatistics(boolean full) {
        // Restores the original rate only if it was lowered automatically; rates set by the user
        // stay as they are.
        if (full && rate < originalRate && cause == CauseForChange.RATE_DECREASED_FROM_DROPPED_FRAMES) {
            setRate(originalRate, CauseForChange.RATE_SET_BY_USER);
        }
        firstSample = -1;
        samples.clear();
    }


    /**
     * Returns an estimate of the current visual quality, based on the frame rate and reasons for a potential change.
     */
    public synchronized Quality currentQuality() {
        // A rate chosen by the user always counts as full quality, even when it is low.
        if (rate > 30 || cause == CauseForChange.RATE_SET_BY_USER) {
            return Quality.FULL;
        } else if (rate > MINIMUM_FRAME_RATE) {
            return Quality.HALF;
        } else {
            return Quality.MINIMUM;
        }
    }


    /**
     * Simulates dropped frames by lowering the target frame rate one step.
     */
    public synchronized void simulateFramesDropped() {
        Logging.log("simulating frame loss");
        decreaseRateDueToDroppedFrames();
    }


    //---------
    // Internal methods
    //---------

    // Sorted in descending order; each decrease moves one step down the list
    private static final List<Integer> RATES = Arrays.asList(DEFAULT_FRAME_RATE, 45, 30, LOWER_FRAME_RATE, MINIMUM_FRAME_RATE);

    private int lowerRate() {
        // A rate not in the list, such as a custom user rate, falls straight to the minimum.
        int index = RATES.indexOf(rate);
        if (index >= 0 && index < RATES.size() - 1)
            return RATES.get(index + 1);
        else
            return MINIMUM_FRAME_RATE;
    }

    private void setRate(int rate, CauseForChange cause) {
        Logging.log("setting rate to %d fps", rate);
        synchronized (this) {
            this.rate = rate;
            this.cause = cause;
            // Integer nanoseconds: 60 Hz gives 16,666,666 ns; rate must not be 0.
            this.period = (1_000_000_000 / rate);
        }
        // Listeners are called outside the lock to avoid holding the monitor while they run.
        runStateChangeListeners();
        // Wakes the timer thread so the new period takes effect at once instead of after the
        // current sleep.
        thread.interrupt();
    }

    private void decreaseRateDueToDroppedFrames() {
        if (!stopped)
            setRate(lowerRate(), CauseForChange.RATE_DECREASED_FROM_DROPPED_FRAMES);
    }

    private void timerThread() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        long nextUpdate = System.nanoTime();
        while (true) {
            long remaining;
            synchronized (this) {
                if (stopped)
                    break;
                // The deadline is advanced from the previous deadline rather than from now, so
                // timing errors don't accumulate.
                nextUpdate += period;
                long now = System.nanoTime();
                remaining = nextUpdate - now;
            }

            // Skipping still moves nextUpdate one period forward, so the loop catches up without
            // running the action.
            if (remaining <= 0) {
                // behind schedule: skip this frame
                continue;
            }
            try {
                Thread.sleep(remaining / 1_000_000, (int) (remaining % 1_000_000));
            } catch (InterruptedException ignored) {
                // interrupted by a rate change or stop; the loop re-reads the state
            }
            // Also runs after an interrupt wakes the thread early; a stop is noticed at the next
            // iteration.
            action.run();
        }
    }

}

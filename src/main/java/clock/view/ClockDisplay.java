/*
 * Shows an alarm clock in a Swing window and checks how the application drives it. Key presses
 * edit the digits of two TimeValue models and report set-time, set-alarm and toggle-alarm input to
 * an InputState. The application thread calls displayTime, alarm and setAlarmIndicator.
 * displayTime updates the time digits, estimates the clock rate from a sliding window of call
 * timestamps, and watches for busy-waiting, repeated calls and delays caused by alarm(); only the
 * first such problem is printed to the console. A background thread blinks whichever digit is
 * being edited. A T key press starts a stress test, during which a Swing Timer advances a progress
 * bar and displayTime only checks that each reported time is one of the allowed test values.
 */
package clock.view;

import clock.io.Choice;
import clock.io.ClockOutput;
import clock.model.AlarmIndicatorState;
import clock.model.InputState;
import clock.model.TimeValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import util.ThreadUtil;
import util.ui.NimbusLookAndFeel;
import util.ui.ScaleState;
import util.ui.SwingAccess;
import util.ui.led.LedColon;
import util.ui.led.LedDigit;
import util.ui.led.LedPanel;

/**
 * Class <strong>ClockDisplay</strong> encapsulates the GUI of the alarm clock. It consists
 * of a digital timer display and a key listener for getting the key input.
 */
public class ClockDisplay extends JPanel implements KeyListener, ClockOutput
{
    // Constants for display appearance.

    private static final int LARGE_DIGIT_HEIGHT = 100; // height of a large digit in pixels.
    /**
     * Small digits are half the height of large ones; the alarm and status panels use this height,
     * and so does the test progress bar.
     */
    private static final int SMALL_DIGIT_HEIGHT = 50; // height of a small digit in pixels.

    /**
     * Margin in unscaled pixels; it is applied on the left, right and top, and the alarm row sits
     * so that it also leaves this much space at the bottom.
     */
    private static final int DISPLAY_MARGIN     =  50;  // the margin around the LED display
    /**
     * Unscaled height of this panel; with DISPLAY_WIDTH it forms the reference bounds that
     * componentResized scales to fit the window.
     */
    private static final int DISPLAY_HEIGHT     = 300;  // height of the clock display
    private static final int LABEL_BOX_HEIGHT   =  25;  // height of the label displays

    private static final double CLOCK_SHEAR   =   0.12;
    private static final double CLOCK_PADDING =   0.15;


    /**
     * Length in milliseconds of each half of a blink: the edited digit is off for one cycle, then
     * on for one.
     */
    private static final int DIGIT_BLINK_CYCLE = 500;
    private static final int ALARM_BLIP_CYCLE  = 200;
    /**
     * Period of testProgressTimer in milliseconds, so the progress bar and the test's pass and
     * fail checks run ten times a second.
     */
    private static final int TEST_UPDATE_CYCLE = 100;


    /**
     * Record to store clock rate statistics.
     *
     * @param rate estimated clock rate
     * @param digits number of decimal places to print when printing the rate
     */
    private record Statistics(double rate, int digits) {
    }

    /**
     * The blink thread regularly blinks the digit currently being edited.
     */
    private final Thread blinkThread = new Thread(this::blinkMain);
    /**
     * Frame that holds this panel in a black centering pane, with labelBox along the bottom;
     * closing it exits the program.
     */
    private final JFrame frame = new JFrame("Alarm Clock");
    /**
     * Six digits for hh:mm:ss. Index i is filled from time.getDigit(i), and blinkMain uses the
     * same index to blink the edited digit.
     */
    private final LedDigit[] timeDigits = {new LedDigit(), new LedDigit(),
                                           new LedDigit(), new LedDigit(), new LedDigit(), new LedDigit()};
    private final LedDigit[] alarmDigits = {new LedDigit(), new LedDigit(),
                                            new LedDigit(), new LedDigit(), new LedDigit(), new LedDigit()};

    /**
     * Colons are placed after every second digit, giving the hh:mm:ss layout.
     */
    private final LedPanel timePanel = new LedPanel(LedPanel.Tone.RED, CLOCK_PADDING, CLOCK_SHEAR,
                                                    timeDigits[0], timeDigits[1], new LedColon(),
                                                    timeDigits[2], timeDigits[3], new LedColon(),
                                                    timeDigits[4], timeDigits[5]);
    private final LedPanel alarmPanel = new LedPanel(LedPanel.Tone.RED, CLOCK_PADDING, CLOCK_SHEAR,
                                                    alarmDigits[0], alarmDigits[1], new LedColon(),
                                                    alarmDigits[2], alarmDigits[3], new LedColon(),
                                                    alarmDigits[4], alarmDigits[5]);
    /**
     * Holds only the alarm icon; it is shown while the indicator is on and made to blink by
     * alarm().
     */
    private final LedPanel statusPanel = new LedPanel(LedPanel.Tone.RED, 0, 0, new AlarmIndicator());

    private final ScaleState scaleState = new ScaleState();
    private final TimeValue time = new TimeValue();
    private final TimeValue alarm = new TimeValue();

    /**
     * Alarm-on state; a listener mirrors it onto statusPanel's visibility.
     */
    private final AlarmIndicatorState indicator = new AlarmIndicatorState();

    /**
     * Panel widths come from the digit heights, so the whole layout follows LARGE_DIGIT_HEIGHT and
     * SMALL_DIGIT_HEIGHT.
     */
    private final int TIME_PANEL_WIDTH =  timePanel.calculateWidth(LARGE_DIGIT_HEIGHT);
    private final int ALARM_PANEL_WIDTH =  alarmPanel.calculateWidth(SMALL_DIGIT_HEIGHT);
    private final int STATUS_PANEL_WIDTH = statusPanel.calculateWidth(SMALL_DIGIT_HEIGHT);
    /**
     * The time panel decides the display width; the alarm and status panels fit below it, inside
     * the same margins.
     */
    private final int DISPLAY_WIDTH = (2*DISPLAY_MARGIN) + TIME_PANEL_WIDTH;

    //----------------------------------------------------------------------------------------------------------------

    private static final int STRESS_TEST_SECONDS = 30;

    /**
     * Colour of the progress bar while a test runs; terminateTest switches it to PASS_COLOR or
     * FAIL_COLOR.
     */
    private static final Color INITIAL_PROGRESS_COLOR = new Color(191,98,4);
    private static final Color PASS_COLOR = Color.GREEN;
    private static final Color FAIL_COLOR = LedPanel.Tone.RED.dimmed;

    /**
     * A horizontal bar whose range is 0 to 30000, measured in milliseconds of test time.
     */
    private final JProgressBar testProgress = new JProgressBar(0,0,1000*STRESS_TEST_SECONDS);
    private final JLabel testReport = new JLabel("", SwingConstants.CENTER);
    /**
     * Start of the running test in milliseconds, or -1 when no test is running; updateTestProgress
     * does nothing while it is negative.
     */
    private volatile long testStartTime = -1;
    /**
     * Set on each displayTime call during a test; if it falls 2 seconds behind, the test fails as
     * "not ticking".
     */
    private volatile long lastTickDuringTest = System.currentTimeMillis(); // record time of last clock tick during test
    /**
     * Timer callbacks run on the event dispatch thread, so updateTestProgress can change the
     * progress bar directly.
     */
    private final Timer testProgressTimer = new Timer(TEST_UPDATE_CYCLE, event -> updateTestProgress(false));

    /**
     * Only read and written on the event dispatch thread, inside errorDetected and the invokeLater
     * blocks.
     */
    private boolean errorDetected = false;
    /**
     * Flashes the error label by toggling its enabled state every 500 ms.
     */
    private final Timer errorBlinkTimer = new Timer(500, e -> this.errorLabel.setEnabled(! this.errorLabel.isEnabled()));

    private final JLabel rateLabel = new JLabel(" ");
    /**
     * Shown in place of the rate while clockStatistics returns null, meaning fewer than two
     * samples or just after a reset.
     */
    private final JLabel unavailableLabel = new JLabel("Statistics currently unavailable \u2014 awaiting more calls to displayTime()", SwingConstants.CENTER);
    private final JLabel rateDescriptionLabel = new JLabel("Clock rate:", SwingConstants.RIGHT);
    private final JLabel errorLabel = new JLabel("ERROR DETECTED \u2014 SEE CONSOLE MESSAGE", SwingConstants.CENTER);
    /**
     * Single-row status strip under the clock: the rate label pair, or the unavailable, test
     * report or error label in the same cell.
     */
    private final JPanel labelBox = new JPanel(new GridBagLayout());

    private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 13);
    private static final Font METRIC_FONT = new Font("Monospaced", Font.BOLD, 13);
    /**
     * Tracking adds extra spacing between letters.
     */
    private static final Font TEST_FONT = new Font("SansSerif", Font.PLAIN, 20).deriveFont(Map.of(TextAttribute.TRACKING, 0.05));
    private static final Font ERROR_FONT = LABEL_FONT
            .deriveFont(Map.of(TextAttribute.TRACKING, 0.06))
            .deriveFont(AffineTransform.getScaleInstance(1.2,1.0));

    /**
     * The two labels that show the clock rate; they are hidden and shown together.
     */
    private final Collection<JLabel> metricLabels = List.of(rateDescriptionLabel, rateLabel);
    private final Color labelBoxColor = new Color(56, 48, 40);
    /**
     * Receives all user input and tells this view whether a test is started or running.
     */
    private final InputState state;

    /** becomes true when the up or down arrow key is pressed; reset to false when editing starts */
    private boolean anyDigitChanged = false;

    //----------------------------------------------------------------------------------------------------------------

    private static final int MIN_SAMPLES = 2;
    /**
     * The rate is fitted over at most the 10 most recent seconds; older samples are dropped first.
     */
    private static final int MAX_SAMPLES = 10;

    /**
     * The rate is printed with at most 3 decimals; with fewer samples, dashes fill the remaining
     * places.
     */
    private static final int MAX_DECIMALS = 3;
    /**
     * More than this many displayTime calls showing the same second counts as polling.
     */
    private static final int MAX_TIME_UPDATES_PER_SECOND = 2;  // for error detection

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new clock display.
     */
    private ClockDisplay(InputState state) {
        // Children are placed at fixed unscaled bounds through scaleState, not by a layout
        // manager.
        super(null);    // using absolute layout, but making our own scaleState

        // Stored before anything else, because updateTestVisibility reads state.testStarted()
        // later in this constructor.
        this.state = state;

        for (int i = 0; i < timeDigits.length; i++) {
            final int digit = i; // must be effectively final for use in the lambda

            // For each digit index, the time and alarm models get a listener that pairs a getter
            // for that digit with the setter of the matching LedDigit.
            time .addSwingIntListener(() -> time .getDigit(digit), timeDigits[i]::setDigit);
            alarm.addSwingIntListener(() -> alarm.getDigit(digit), alarmDigits[i]::setDigit);
        }

        // create the panels, using LayoutManager = null:
        add(timePanel);
        // Bounds are given in the unscaled layout. The time panel's top-left corner is at (50, 50)
        // and it is 100 high.
        scaleState.scaleAutomatically(timePanel, DISPLAY_MARGIN, DISPLAY_MARGIN, TIME_PANEL_WIDTH, LARGE_DIGIT_HEIGHT);

        add(alarmPanel);
        // y = 50 + 100 + (300 − 150 − 100) = 200, so the 50-high alarm row ends at 250 and leaves
        // a 50 margin at the bottom of the 300-high display.
        scaleState.scaleAutomatically(alarmPanel, DISPLAY_MARGIN, DISPLAY_MARGIN+LARGE_DIGIT_HEIGHT+ /* empty space */
                        (DISPLAY_HEIGHT- (LARGE_DIGIT_HEIGHT+SMALL_DIGIT_HEIGHT)-2*DISPLAY_MARGIN) /* add remainder */,
                        ALARM_PANEL_WIDTH, SMALL_DIGIT_HEIGHT);

        add(statusPanel);
        // x = 50 + TIME_PANEL_WIDTH − STATUS_PANEL_WIDTH, which lines the icon's right edge up
        // with the right edge of the time panel, on the same row as the alarm time.
        scaleState.scaleAutomatically(statusPanel, DISPLAY_MARGIN+TIME_PANEL_WIDTH-STATUS_PANEL_WIDTH,
                                      DISPLAY_MARGIN+LARGE_DIGIT_HEIGHT+(DISPLAY_HEIGHT-
                                              (LARGE_DIGIT_HEIGHT+SMALL_DIGIT_HEIGHT)-2*DISPLAY_MARGIN),
                                      STATUS_PANEL_WIDTH, SMALL_DIGIT_HEIGHT);

        // Starts hidden; after that, only indicator changes and updateTestVisibility change its
        // visibility.
        statusPanel.setVisible(false);
        indicator.addSwingBooleanListener(indicator::isOn, statusPanel::setVisible);


        testProgress.setFont(TEST_FONT);
        testProgress.setStringPainted(true);
        testProgress.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 3));
        // During a test the bar takes the place of the time panel: y = 100, the same width, 50
        // high.
        scaleState.scaleAutomatically(testProgress, DISPLAY_MARGIN, 2*DISPLAY_MARGIN,
                                      TIME_PANEL_WIDTH, SMALL_DIGIT_HEIGHT);
        scaleState.scaleFontAutomatically(testProgress);
        add(testProgress);

        testReport.setForeground(Color.WHITE);
        testReport.setFont(LABEL_FONT);

        // Reference bounds at scale 1.0; componentResized scales them and centres the result.
        Rectangle bounds = new Rectangle(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

        requestFocus();

        setBackground(Color.BLACK);
        setBounds(bounds);

        //----------------------------------------------------------

        frame.setLayout(new BorderLayout());
        // Closing the window ends the program, including the endless blink thread.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Key events are taken from the frame, so they arrive whichever child has focus.
        frame.addKeyListener(this);

        JPanel centeredPane = new JPanel(null);
        centeredPane.setBounds(bounds);
        centeredPane.setPreferredSize(bounds.getSize());
        centeredPane.setBackground(Color.BLACK);
        centeredPane.add(this);

        frame.add(centeredPane, BorderLayout.CENTER);

        rateDescriptionLabel.setFont(LABEL_FONT);
        rateDescriptionLabel.setForeground(Color.LIGHT_GRAY);

        rateLabel.setFont(METRIC_FONT);
        rateLabel.setForeground(Color.WHITE);

        unavailableLabel.setFont(LABEL_FONT);
        unavailableLabel.setForeground(Color.LIGHT_GRAY);

        errorLabel.setFont(ERROR_FONT);
        errorLabel.setBackground(LedPanel.Tone.RED.dimmed);
        errorLabel.setForeground(Color.WHITE);
        errorLabel.setOpaque(true);

        // Only the height is fixed in practice, because BorderLayout.SOUTH stretches the box to
        // the frame's width.
        labelBox.setPreferredSize(new Dimension(DISPLAY_WIDTH, LABEL_BOX_HEIGHT));  // initial size

        labelBox.setOpaque(true);

        labelBox.setForeground(Color.WHITE);
        labelBox.setBackground(Color.BLACK);

        GridBagConstraints constraints = new GridBagConstraints();
        // Everything sits in row 0; later labels reuse the constraints object after changing only
        // some fields.
        constraints.gridy = 0;

        constraints.gridx = 0;  // column 0
        constraints.anchor = GridBagConstraints.LINE_START;
        // The description gets weight 1.0 and the value 0.1, so the spare width goes mostly to the
        // description, pushing the right-aligned text towards the rate value.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        labelBox.add(rateDescriptionLabel, constraints);

        ++constraints.gridx;    // column 1
        constraints.weightx = 0.1;
        labelBox.add(rateLabel, constraints);

        ++constraints.gridx;    // column 2
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 3, 0, 0);

        // unavailableLabel and testReport share one cell that spans the row; the visibility logic
        // ensures at most one of them shows.
        constraints.gridx = 0;
        constraints.gridwidth = 4;
        constraints.insets = new Insets(0,0,0,0);
        constraints.weighty = 1.0;
        labelBox.add(unavailableLabel, constraints);
        labelBox.add(testReport, constraints);

        // Vertical fill with 16 px of extra width keeps the red error box fitted to its text
        // rather than stretched across the row.
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.ipadx = 16;
        labelBox.add(errorLabel, constraints);


        frame.add(labelBox, BorderLayout.SOUTH);
        // Done before pack(), so the frame is sized with the correct controls visible.
        updateTestVisibility();     // manages visibility of several controls

        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // Both are started only after the frame is visible. The timer does nothing until a test
        // sets testStartTime.
        blinkThread.start();
        testProgressTimer.start();

        // this listener will scale the component when the frame resizes, in such a way that the bounds of
        // the prescribed bounds argument are the maximum possible.

        // this avoids overflow outside of the panel when resizing the JFrame, making the clock hard to see.
        // with this listener, the clock component will instead be centered in the frame.

        centeredPane.addComponentListener(new ComponentAdapter()
        {
            @Override public void componentResized(ComponentEvent e)
            {
                // Takes the smaller width or height ratio so the whole display fits, with 0.1 as
                // the lower limit. Example: for a 700×300 display in a 1400×450 pane, the ratios
                // are 2.0 and 1.5, so the scale is 1.5.
                double scale = Math.max(Math.min((double) centeredPane.getWidth() / bounds.width,
                                                 (double) centeredPane.getHeight() / bounds.height), 0.1f);
                scaleState.setScale(scale);

                // Continuing the example: 1050×450, centred at offsetX = (1400 − 1050) / 2 = 175
                // and offsetY = 0.
                int scaledWidth = (int) Math.round(scale * bounds.width);
                int scaledHeight = (int) Math.round(scale * bounds.height);

                int offsetX = (centeredPane.getWidth() - scaledWidth) / 2;
                int offsetY = (centeredPane.getHeight() - scaledHeight) / 2;

                setBounds(new Rectangle(offsetX, offsetY, scaledWidth, scaledHeight));
            }
        });
    }

    /**
     * Builds the view through SwingAccess.getConfined, passing the constructor as a supplier, and
     * returns the instance it yields.
     */
    public static ClockDisplay createViewFor(InputState model) {
        return SwingAccess.getConfined(() -> new ClockDisplay(model));
    }

    /**
     * Syncs every control to whether a test is started: clock panels or progress bar, and
     * label-box colour. It also resets the bar and report text, and sets testStartTime to now or
     * -1. The rate labels are hidden until the next displayTime call shows them again.
     * resetStatistics makes the next clockStatistics call drop its samples, so test-time ticks
     * don't affect the rate.
     */
    private void updateTestVisibility() {
        boolean testStarted = state.testStarted(); // EDT only
        for (JLabel label : metricLabels) label.setVisible(false);
        unavailableLabel.setVisible(false);

        // The error banner stays hidden during a test but comes back afterwards, because
        // errorDetected is never cleared.
        errorLabel.setVisible(errorDetected && ! testStarted);

        timePanel.setVisible(! testStarted);
        alarmPanel.setVisible(! testStarted);
        // Rechecks the indicator, so an icon that was on before the test reappears when it ends.
        statusPanel.setVisible(indicator.isOn() && ! testStarted);

        // Progress-bar colour is set globally through the look and feel, which is why
        // terminateTest changes it the same way.
        NimbusLookAndFeel.setGlobalProgressBarColor(INITIAL_PROGRESS_COLOR);
        testProgress.setVisible(testStarted);
        testProgress.setString("CONCURRENCY TEST IN PROGRESS");
        testProgress.setValue(0);
        testProgress.setForeground(Color.DARK_GRAY);

        testReport.setVisible(testStarted);
        testReport.setText(" ");

        labelBox.setBackground(testStarted ? Color.BLACK : labelBoxColor);

        testStartTime = testStarted ? System.currentTimeMillis() : -1;
        resetStatistics = true;
    }

    //---------------------------------------------------------------------------------------------------
    //  Thread main
    //---------------------------------------------------------------------------------------------------

    /**
     * Main loop of blink thread. Regularly blinks the digit currently being edited.
     */
    private void blinkMain()
    {
        // Each pass hides the edited digits for one cycle, re-enables them, then waits one more
        // cycle. An interrupt cuts the first wait short and skips the second, so a key press or a
        // new time restarts the blink with the digit visible at once.
        while (true)
        {
            // A negative index means that model isn't being edited. The indices are captured once
            // per pass, so the finally block re-enables the same digits it disabled, even if
            // editing has moved to another digit.
            final int       editedTimeDigit  = time.currentlyEditedDigit();
            final int       editedAlarmDigit = alarm.currentlyEditedDigit();
            boolean interrupted = false;

            try
            {
                if (editedTimeDigit >= 0 || editedAlarmDigit >= 0)
                    SwingUtilities.invokeLater(() ->
                    {
                        if (editedTimeDigit >= 0)
                            timeDigits[editedTimeDigit].setEnabled(false);
                        if (editedAlarmDigit >= 0)
                            alarmDigits[editedAlarmDigit].setEnabled(false);
                    });

                // An interrupt that arrives outside a sleep stays pending and makes the next sleep
                // throw at once, so no key press is missed.
                Thread.sleep(DIGIT_BLINK_CYCLE);
            }
            catch (InterruptedException e)
            {
                // ignore. interrupted=true will tell us this exception was not from sleep() expiring.
                interrupted = true;
            }
            finally
            {
                // Runs whether the sleep finished or was interrupted, so a digit is never left
                // disabled when editing moves or stops.
                if (editedTimeDigit >= 0 || editedAlarmDigit >= 0)
                    SwingUtilities.invokeLater(() ->
                    {
                        if (editedTimeDigit >= 0)
                            timeDigits[editedTimeDigit].setEnabled(true);
                        if (editedAlarmDigit >= 0)
                            alarmDigits[editedAlarmDigit].setEnabled(true);
                    });
            }

            // An interrupt during this second sleep is ignored; the loop simply starts the next
            // blink straight away.
            if (! interrupted)
                //noinspection EmptyCatchBlock
                try { Thread.sleep(DIGIT_BLINK_CYCLE); } catch (InterruptedException ignored) {}
        }
    }

    //---------------------------------------------------------------------------------------------------
    //  Event handling
    //---------------------------------------------------------------------------------------------------

    @Override
    public void keyPressed(KeyEvent e)
    {
        // Each editing key first interrupts the blink thread, so the digit reacts at once instead
        // of staying dark for the rest of a cycle. Arrow keys are passed to both models.
        switch (e.getKeyCode())
        {
        case KeyEvent.VK_UP:
            blinkThread.interrupt();
            // Records that a digit changed, so releasing SHIFT or CTRL/ALT reports the new value.
            anyDigitChanged = true;
            time.increaseDigit();
            alarm.increaseDigit();
            break;

        case KeyEvent.VK_RIGHT:
            blinkThread.interrupt();
            time.rightPressed();
            alarm.rightPressed();
            break;

        case KeyEvent.VK_DOWN:
            blinkThread.interrupt();
            anyDigitChanged = true;
            time.decreaseDigit();
            alarm.decreaseDigit();
            break;

        case KeyEvent.VK_LEFT:
            blinkThread.interrupt();
            time.leftPressed();
            alarm.leftPressed();
            break;

        case KeyEvent.VK_SHIFT:
            blinkThread.interrupt();

            // Pressing SHIFT while the alarm is being edited counts as a toggle-alarm request.
            // Otherwise SHIFT starts time editing and ends any alarm editing.
            if      (alarm.currentlyEditing())
            {
                state.reportToggleAlarmInput();
            }
            else
            {
                time .enableEdit();
                alarm.disableEdit();
                // A fresh edit session starts with no changes, so releasing SHIFT without touching
                // the arrows reports nothing.
                anyDigitChanged = false;
            }

            break;

        case KeyEvent.VK_CONTROL:   // fall through
        case KeyEvent.VK_ALT:
            blinkThread.interrupt();

            // Mirrors the SHIFT case: CTRL or ALT during time editing toggles the alarm, otherwise
            // it starts alarm editing.
            if      (time.currentlyEditing())
            {
                state.reportToggleAlarmInput();
            }
            else
            {
                alarm.enableEdit();
                time .disableEdit();
                anyDigitChanged = false;
            }

            break;

        case KeyEvent.VK_T: // if test is running, cancel (i.e. leave test mode); otherwise, start (i.e. enter test mode)
            // T starts a test when none is started and leaves test mode when one is. Either way,
            // the controls are then redrawn.
            if (state.testStarted())
                state.leaveTestMode();
            else
                state.startTest();
            updateTestVisibility();
            break;

        default:

        }
    }

    @Override public void keyTyped(KeyEvent e) {}

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Releasing the key that started editing ends it and reports the new value, but only if an
        // arrow key changed a digit.
        switch (e.getKeyCode())
        {
        case KeyEvent.VK_SHIFT:
            time.disableEdit();
            if (anyDigitChanged) state.reportInput(Choice.SET_TIME, time.value());
            break;

        case KeyEvent.VK_ALT:   // fall through
        case KeyEvent.VK_CONTROL:
            alarm.disableEdit();
            if (anyDigitChanged) state.reportInput(Choice.SET_ALARM, alarm.value());
            break;
        }
    }

    //---------------------------------------------------------------------------------------------------
    //  ClockOutput interface
    //---------------------------------------------------------------------------------------------------

    private final List<Double> samples = new ArrayList<>();

    /**
     * Seconds since midnight of the last displayed time, or -1 before the first call;
     * clockStatistics uses it to tell whether time advanced.
     */
    private int lastTimeSet = -1;
    /**
     * Written by alarm() and read by clockStatistics, so it is volatile; it lets a delayed
     * displayTime be linked to an alarm() call in between.
     */
    private volatile long lastAlarmTimestamp = -1;
    private volatile long lastAlarmDuration;
    /**
     * Wall-clock time of the previous clockStatistics call, or -1 on the first call, when no gap
     * is measured.
     */
    private long lastTimestamp = -1;
    private int nbrSamplesWithSameTime = 0;
    /**
     * Shared by all four console diagnostics; getAndSet(true) lets only the first to fire in a run
     * print.
     */
    private final AtomicBoolean errorMessageDisplayed = new AtomicBoolean(false);
    /**
     * Set on the event dispatch thread by updateTestVisibility and cleared by the displayTime
     * thread inside clockStatistics.
     */
    private volatile boolean resetStatistics = false;

    /**
     * Starts at -1, so the first increment is the thread's full count plus one; that call counts
     * as a sleeping call.
     */
    private long prevWaitCount = -1;
    /**
     * Consecutive displayTime calls made after the thread waited; alarm() resets it to 0.
     */
    private int nbrSleepingCallsDetected = 0;
    /**
     * Consecutive displayTime calls made without the thread waiting since the previous call; more
     * than 3 in a row means busy-waiting.
     */
    private int nbrNonSleepingCallsDetected = 0;

    @Override
    public void alarm() {
        // Calling alarm() while the icon is hidden prints an error and throws, but only if no
        // other diagnostic has printed yet.
        if (! indicator.isOn() && ! errorMessageDisplayed.getAndSet(true))
        {
            errorDetected();
            System.err.println("** ERROR:");
            System.err.println();
            System.err.println("   Your code called ClockOutput method alarm(), but the alarm");
            System.err.println("   icon is not visible. You need to show it first, by calling");
            System.err.println("   setAlarmIndicator(true).");
            System.err.println();
            throw new IllegalStateException("alarm is disabled: must turn icon on first!");
        }
        // Stored before the blinks, so a displayTime call that follows can check whether alarm()
        // ran since the previous tick.
        long t = (lastAlarmTimestamp = System.currentTimeMillis());

        // Blinks the icon off, on, off and on, 100 ms per step with a random 0–99 ms last step, so
        // alarm() blocks its caller for about 300–400 ms.
        SwingUtilities.invokeLater(() -> statusPanel.setEnabled(false));
        ThreadUtil.sleepUninterruptibly(100);

        SwingUtilities.invokeLater(() -> statusPanel.setEnabled(true));
        ThreadUtil.sleepUninterruptibly(100);

        SwingUtilities.invokeLater(() -> statusPanel.setEnabled(false));
        ThreadUtil.sleepUninterruptibly(100);

        SwingUtilities.invokeLater(() -> statusPanel.setEnabled(true));
        ThreadUtil.sleepUninterruptibly(ThreadLocalRandom.current().nextLong(100));

        // After an alarm, displayTime needs more than three further sleeping calls before it adds
        // jitter again.
        nbrSleepingCallsDetected = 0;
        lastAlarmDuration = System.currentTimeMillis() - t;
    }

    /**
     * Origin for sample timestamps. Subtracting it keeps the sample values small, so the sums of
     * squares in the rate fit don't lose precision to cancellation.
     */
    private static final long START_MILLIS = System.currentTimeMillis();

    private static final int SECONDS_PER_DAY = 86400;
    /**
     * displayTime adds jitter, or reports busy-waiting, only after more than 3 calls in a row of
     * the same kind, so starting at call 4. The repeated-second check also needs at least this
     * many samples.
     */
    private static final int SLEEP_CHECK_THRESHOLD = 3; // starts checking for missing sleep at displayTime() call 4

    /**
     * Can be called from any thread; the flag, the label and the timer are changed only inside
     * invokeLater on the event dispatch thread.
     */
    private void errorDetected() {
        SwingUtilities.invokeLater(() -> {
            errorDetected = true;
            boolean testStarted = state.testStarted(); // EDT only

            this.errorLabel.setVisible(this.errorDetected && ! testStarted);
            // Calling start on a timer that is already running has no further effect, so repeated
            // errors don't speed up the blinking.
            errorBlinkTimer.start();  // one timer, however many errors
        });
    }

    /**
     * Returns the fitted clock rate for the seconds shown so far, or null when there is not yet
     * enough data or the history was just reset. Along the way it issues the delay-after-alarm
     * warning and the repeated-second error.
     */
    private Statistics clockStatistics(int value)
    {
        // Decodes the hhmmss value. For example, 123456 gives 12 h, 34 min and 56 + 60·34 +
        // 3600·12 = 45296 seconds since midnight.
        int hours = value / 10000;
        int minutes = (value / 100) % 100;
        int seconds = value % 100 + 60 * minutes + 3600 * hours;
        int previousSeconds = this.lastTimeSet;

        // The assignment inside this expression stores the new second in lastTimeSet before the
        // comparisons, so previousSeconds holds the previous value. The time counts as advancing
        // when it repeats, moves forward by exactly one second, or wraps from 23:59:59 (86399) to
        // 00:00:00. On the first call previousSeconds is -1, so only 00:00:00 counts as advancing;
        // any other first time resets and returns null.
        boolean timeAdvanced = (this.lastTimeSet = seconds) == previousSeconds || seconds == previousSeconds + 1 || seconds == 0 && previousSeconds == SECONDS_PER_DAY-1;
        // The timestamp is updated on every call, including calls that return null, so the next
        // gap is always measured from the latest call.
        long now = System.currentTimeMillis();
        long last = this.lastTimestamp;
        this.lastTimestamp = now;

        // A jump clears the window, so the fitted rate never spans a time the user has just set.
        if (! timeAdvanced || resetStatistics) // time jumped, or statistics reset requested: start over
        {
            samples.clear();
            resetStatistics = false;
            return null;
        }

        // Skipped on the very first call, when there is no previous timestamp.
        if (last > 0)
        {
            long dt = now - last;
            long alarmCallTime = lastAlarmTimestamp;
            // A gap of more than 1200 ms between ticks, with alarm() called after the previous
            // tick, points to drift compensation that didn't account for alarm()'s run time.
            if (dt > 1200 && alarmCallTime >= last && ! errorMessageDisplayed.getAndSet(true))
            {
                long alarmDuration = lastAlarmDuration;
                errorDetected();
                System.err.println("** WARNING: your call to AlarmClock.displayTime() was severely delayed");
                System.err.println("   (" + dt + " ms after the last call). AlarmClock.alarm() was called between,");
                System.err.println("   and that likely has something to do with it:\n");
                System.err.println("      displayTime() was called at time         t");
                System.err.println("      alarm()       was called at time         t + " + (alarmCallTime-last) + ", took " + alarmDuration + " ms to run");
                System.err.println("      displayTime() was called again at time   t + " + dt + "\n");
                System.err.println("   It seems that your clock drift calculation did not compensate for");
                System.err.println("   the " + alarmDuration + " ms execution time of alarm(). You can probably see the clock");
                System.err.println("   rate and/or update interval change too (temporarily).\n");
                System.err.println("** HINT: look at the loop where you compensate for clock drift, and locate");
                System.err.println("   the calls to displayTime() and alarm(). It is possible that your loop");
                System.err.println("   calls a monitor method, which in turn calls these methods.\n");
                System.err.println("   1. Consider the order of the calls: is displayTime() called before alarm(),");
                System.err.println("      or the other way around? Can this order explain the problem?");
                System.err.println("      (Think about what happens when alarm() takes long time to run.)\n");
                System.err.println("   2. Review the loop where you compensate for clock drift. Think about the");
                System.err.println("      case when alarm() is called the first time, taking about 300-400 ms");
                System.err.println("      to run. Will the next Thread.sleep() call be correspondingly shorter?");
                System.err.println("      If not, then the clock rate will be affected in precisely this way.");
            }
        }

        // Only a new second adds a sample. Repeated calls within the same second reuse the
        // existing window, so they don't bias the fit.
        if (seconds != previousSeconds)
        {
            nbrSamplesWithSameTime = 1; // first sample with this time value
            samples.add((now - START_MILLIS) * 1e-3);
            // The first sample alone can't give a rate, so null is returned until there are two.
            if (samples.size() < MIN_SAMPLES) return null;
            // Keeps a sliding window of the last 10 samples.
            if (samples.size() > MAX_SAMPLES) samples.remove(0);
        }
        else
        {
            ++nbrSamplesWithSameTime;

            // A third call with the same second, once at least 3 samples exist, is reported as
            // polling.
            if (nbrSamplesWithSameTime > MAX_TIME_UPDATES_PER_SECOND && samples.size() >= SLEEP_CHECK_THRESHOLD
                && ! errorMessageDisplayed.getAndSet(true))
            {
                errorDetected();
                System.err.println("** ERROR:\n");
                System.err.println("   ClockOutput.displayTime() is called more than once per second.\n");
                System.err.println("** HINT:\n");
                System.err.println("   use one single Thread.sleep() call to await the next second,");
                System.err.println("   taking care to avoid clock drift. Then call displayTime()");
                System.err.println("   once per second. Do not use polling.");
            }
        }

        // Least-squares slope of tick number x = 1..N against sample time y in seconds, which
        // gives ticks per second. Example: samples 0, 1, 2 with x 1, 2, 3 give Sx=6, Sy=3, Sxy=8
        // and Syy=5, so the rate is (24−18)/(15−9) = 1.0.
        int N = samples.size();
        int S_x   = IntStream.range(1, N+1).sum();
        double S_y   = samples.stream().mapToDouble(a -> a).sum();
        double S_xy  = IntStream.range(0, N).mapToDouble(i -> samples.get(i) * (i + 1)).sum();
        double S_yy  = samples.stream().mapToDouble(a -> a * a).sum();

        // With fewer than two samples the denominator is zero, giving NaN or infinity; displayTime
        // shows that as " -.---".
        double rate  = (N * S_xy - S_x * S_y) / (N * S_yy - S_y * S_y);
        // Precision grows with the data: 2 samples give 1 decimal, 3 give 2, and 4 or more give 3.
        int decimals = Math.min(MAX_DECIMALS, samples.size()-1);

        return new Statistics(rate, decimals);
    }

    //----------------------------------------------------------------------------------------------------------------
    //  Stress test
    //----------------------------------------------------------------------------------------------------------------

    private void updateTestProgress(boolean inconsistencyDetected)
    {
        // this method may be called on the EDT (when updating the test state) and from the Timer.

        if (testStartTime < 0) return;
        // Progress is capped at the 30000 ms maximum so the bar never overshoots.
        int msElapsed = (int) Math.min(System.currentTimeMillis()-testStartTime, 1000L*STRESS_TEST_SECONDS);
        testProgress.setValue(msElapsed);
        testProgress.repaint();

        long now = System.currentTimeMillis();
        long elapsed = now - testStartTime;
        // Measured from the last displayTime call during a test. The elapsed >= 2000 condition
        // gives the application 2 seconds to produce its first tick.
        long timeSinceLastUpdate = now - lastTickDuringTest;

        // Failures are checked before success, so an inconsistency or a stalled clock found at the
        // very end still fails the test.
        if      (inconsistencyDetected)
            terminateTest("FAILED: INCONSISTENCY DETECTED", FAIL_COLOR, Color.WHITE);
        else if (elapsed >= 2000 && timeSinceLastUpdate >= 2000)
            terminateTest("FAILED: CLOCK NOT TICKING", FAIL_COLOR, Color.WHITE);
        else if (msElapsed >= 1000 * STRESS_TEST_SECONDS)
            terminateTest("PASSED: NO ERRORS DETECTED", PASS_COLOR, Color.BLACK);
    }

    /**
     * Colours the bar with the result and fills it. It tells the state the test has ended, and
     * sets testStartTime to -1 so later timer ticks and displayTime checks stop. It also shows how
     * many input events the application processed.
     */
    private void terminateTest(String message, Color tone, Color textColor) {
        NimbusLookAndFeel.setGlobalProgressBarColor(tone);
        testProgress.setString(message);
        testProgress.setValue(testProgress.getMaximum());
        testProgress.setForeground(textColor);

        state.terminateTest();
        testStartTime = -1;
        // Locale.US grouping prints a count such as 12345 as "12,345".
        testReport.setText(String.format(Locale.US, "%,d UserInput events processed by application\n", state.getTestCount()));
    }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Displays a given time on the display.
     * @param hours   the current hours
     * @param minutes the current minutes
     * @param seconds the current seconds
     */
    @Override
    public void displayTime(int hours, int minutes, int seconds) {
        // Out-of-range fields raise the on-screen error and throw, before any state changes.
        if (hours < 0 || hours >= 24) {
            errorDetected();
            throw new IllegalArgumentException("displayTime argument out of range: hours=" + hours);
        }
        if (minutes < 0 || minutes >= 60) {
            errorDetected();
            throw new IllegalArgumentException("displayTime argument out of range: minutes=" + minutes);
        }
        if (seconds < 0 || seconds >= 60) {
            errorDetected();
            throw new IllegalArgumentException("displayTime argument out of range: seconds=" + seconds);
        }

        // The thread's waited count rises when the calling thread sleeps or waits between calls;
        // an unchanged count means it kept running, as in a busy-wait loop.
        long threadWaitCount = ThreadUtil.currentThreadInfo().getWaitedCount();
        long waitCountIncrement  = threadWaitCount - prevWaitCount;
        prevWaitCount = threadWaitCount;


        // Packs the time as decimal hhmmss; for example, 7:05:09 becomes 70509, the form that
        // clockStatistics decodes.
        int value = hours*10000 + minutes*100 + seconds;

        if (! state.testStarted()) {
            time.set(value);
            // Restarts the blink cycle, so the blink thread reads the edited digits again.
            blinkThread.interrupt();

            Statistics stats = clockStatistics(value);
            SwingUtilities.invokeLater(() -> {
                // Visibility is decided on the event dispatch thread, so a test started between
                // the tick and this update still keeps the labels hidden.
                for (JLabel label : metricLabels) label.setVisible(stats != null && ! state.testStarted());
                unavailableLabel.setVisible(stats == null && ! errorDetected && ! state.testStarted());
                if (stats != null) {
                    if (Double.isNaN(stats.rate) || Double.isInfinite(stats.rate))
                        rateLabel.setText(" -.---");
                    else {
                        // Pads with dashes up to three places. For example, 2 decimals and a rate
                        // of 0.998 give the format " %.2f-", which prints " 1.00-".
                        String fmt = " %." + stats.digits + "f" + "-".repeat(MAX_DECIMALS - stats.digits);
                        rateLabel.setText(String.format(Locale.US, fmt, stats.rate));
                    }
                }
            });

            // The thread waited since the previous call, so it is treated as sleeping. After more
            // than 3 such calls in a row, a random 0–29 ms delay shifts the timing the caller
            // sees.
            if (waitCountIncrement > 0)
            {
                nbrNonSleepingCallsDetected = 0;
                if (++nbrSleepingCallsDetected > SLEEP_CHECK_THRESHOLD)  // time jitter
                    {
                    try { Thread.sleep(ThreadLocalRandom.current().nextLong(30)); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    // The jitter sleep is not the caller's own wait, so the count is taken again.
                    prevWaitCount = ThreadUtil.currentThreadInfo().getWaitedCount();
                }
            }
            else
            {
                // The thread never waited since the previous call, 4 times in a row, so
                // busy-waiting is reported.
                if (++nbrNonSleepingCallsDetected > SLEEP_CHECK_THRESHOLD && ! errorMessageDisplayed.getAndSet(true))
                {
                    errorDetected();
                    System.err.println("** ERROR:\n");
                    System.err.println("   the thread that calls AlarmClock.displayTime() seems to be using");
                    System.err.println("   busy-wait (to wait for time to advance to the next second).\n");
                    System.err.println("   This is an inefficient and power-consuming solution:");
                    System.err.println("   the alarm clock's battery will likely be exhausted before morning.\n");
                    System.err.println("** HINT:\n");
                    System.err.println("   use one single Thread.sleep() call to await the next second,");
                    System.err.println("   instead of the busy-wait loop.");
                }
            }

        } else if (state.testRunning()) {
            // check if we're getting tested for resource contention bugs: reports value not in {00:00:00, 00:00:01, 12:34:56, 12:34:57}
            long now = System.currentTimeMillis();
            // Any call during a running test counts as a tick for the "not ticking" check. When a
            // test is started but not running, the call is ignored entirely.
            lastTickDuringTest = now; // at least one clock tick detected

            // After a one-second grace period, any time other than the four listed in the error
            // message fails the test through updateTestProgress on the event dispatch thread.
            if (now - testStartTime >= 1000 // it will take a second for time values to have updated to change values
                && (value != 0 && value != 1 && value != InputState.TEST_TIME && value != InputState.TEST_TIME + 1))
            {
                SwingUtilities.invokeLater(() -> updateTestProgress(true));

                System.err.printf("ERROR: inconsistent time %02d:%02d:%02d reported by application (expected one of 00:00:00, 00:00:01, 12:34:56, 12:34:57)\n", hours, minutes, seconds);
            }

        }
    }

    /**
     * Sets the status of the alarm indicator.
     * @param alarmState   true if the alarm indicator is to be switched on, false otherwise.
     */
    public void setAlarmIndicator(boolean alarmState) {
        // The indicator's listener shows or hides statusPanel to match; alarm() later checks this
        // same state.
        indicator.set(alarmState);
    }
}

/*
 * Runs WashingSimulator as control programs would, through the WashingIO returned by
 * startSimulation and through the buttons of its "Washing Machine" window. The headless property
 * is set in a static block, so it is set before any simulator starts. Each test starts its own
 * simulator at a speed factor. button searches the windows with that title on the event thread,
 * and click presses a button there. Waits poll: await checks every 5 ms for up to 10 s, and the
 * status report from io.toString() is matched as text. wash plays one washing step of a program in
 * real time scaled by the speed.
 */
package wash.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import wash.io.WashingIO;
import wash.io.WashingIO.Spin;
import wash.simulation.view.Hatch;

/** The jobs of the washing machine, run by control programs through {@link WashingSimulator}. */
class WashingSimulatorTest {
    static {
        System.setProperty("se.lth.cs.wash.headless", "true");
    }

    @Test
    void windowOpensAndPhysicsRuns() throws Exception {
        // At speed 1000 a simulated second passes in one real millisecond.
        final WashingIO io = new WashingSimulator(1000).startSimulation();
        assertNotNull(button("3"));
        assertNotNull(button("fill"));
        final String before = io.toString();
        // time() keeps the report up to its first ']', the bracketed time, so a change shows that
        // the simulated clock runs.
        await(() -> !time(io.toString()).equals(time(before)));
        // With no program chosen, the report shows the STOPPED step as completed.
        assertTrue(io.toString().contains("step STOPPED has COMPLETED"), io.toString());
    }

    @Test
    void pressedButtonIsAwaitedAndItsProgramRuns() throws Exception {
        final WashingIO io = new WashingSimulator(1000).startSimulation();
        // awaitButton blocks, so it runs on another thread while the click happens here.
        final CompletableFuture<Integer> pressed = CompletableFuture.supplyAsync(() -> awaitButton(io));
        click("3");
        assertEquals(3, pressed.get(5, TimeUnit.SECONDS));
        // The program of button 3 starts with a drain step that waits while the hatch is open.
        assertTrue(io.toString().contains("step DRAIN is WAITING because:\n  hatch must be closed"), io.toString());
        io.lock(true);
        io.lock(false);
        // the drain step begins once the hatch has closed, and the empty machine then completes it
        await(() -> io.toString().contains("step DRAIN has COMPLETED"));
    }

    @Test
    void actuatorsChangeLevelAndTemperatureAtTheSpeed() throws Exception {
        final WashingIO io = new WashingSimulator(1000).startSimulation();
        io.lock(true);
        io.fill(true);
        final long start = System.nanoTime();
        // Fills to level 10 with the hatch locked.
        await(() -> io.getWaterLevel() >= 10);
        io.fill(false);
        // 10 units at 0.1 per simulated second take 100 s, or 0.1 s at speed 1000
        final double seconds = (System.nanoTime() - start) / 1e9;
        // Allows 0.08 to 1 s around the expected 0.1 s.
        assertTrue(seconds > 0.08 && seconds < 1, "filled in " + seconds + " s");
        io.heat(true);
        await(() -> io.getTemperature() > 30);
        io.heat(false);
        io.drain(true);
        await(() -> io.getWaterLevel() == 0);
        // Water drained at above 29 degrees shows the temperature did not fall with the level.
        assertTrue(io.getTemperature() > 29, "draining does not cool the water");
    }

    @Test
    void program1RunsToCompletion() throws Exception {
        // At speed 400 a simulated minute takes 150 real milliseconds.
        final int speed = 400;
        final WashingIO io = new WashingSimulator(speed).startSimulation();
        final List<String> steps = new ArrayList<>();
        final Thread reporter = new Thread(() -> {
            while (!Thread.interrupted()) {
                final String report = io.toString();
                // The regex drops the bracketed time and captures the step name between "step "
                // and " is" or " has"; (?s) lets the pattern span the extra lines of a waiting
                // reason.
                final String step = report.replaceAll("(?s)^\\[.*?\\]: step (.*?) (is|has) .*", "$1");
                // A step is added only when it differs from the last one recorded, so the list
                // holds changes of step.
                if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step)) {
                    steps.add(step);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        reporter.start();
        final CompletableFuture<Integer> pressed = CompletableFuture.supplyAsync(() -> awaitButton(io));
        click("1");
        assertEquals(1, pressed.get(5, TimeUnit.SECONDS));
        io.lock(true);
        // One 30-minute wash at 40 degrees, then five 2-minute rinses without heat, then a fast
        // spin while draining.
        wash(io, speed, 30, 40);
        for (int i = 0; i < 5; i++) {
            wash(io, speed, 2, 0);
        }
        io.drain(true);
        io.setSpinMode(Spin.FAST);
        // Five simulated minutes: 300000 ms / 400 = 750 real ms.
        Thread.sleep(5 * 60_000 / speed);
        io.setSpinMode(Spin.IDLE);
        io.drain(false);
        io.lock(false);
        await(() -> io.toString().endsWith("step CENTRIFUGE (5 minutes) has COMPLETED (5:00, 100%)"));
        reporter.interrupt();
        reporter.join();
        // The five rinses appear as one entry because repeats of the last step are not added.
        assertEquals(List.of("STOPPED", "WASH 40°C (30 minutes)", "RINSE (2 minutes)", "CENTRIFUGE (5 minutes)"),
                steps);
    }

    @Test
    void failureIsPrintedWithTheTime() throws Exception {
        final WashingIO io = new WashingSimulator(1000).startSimulation();
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Filling with the hatch unlocked leads to the printed overflow failure with the
            // simulated time.
            io.fill(true);
            await(() -> printed.toString().contains("*** FAILURE: OVERFLOWING WHILE FILLING "
                    + "(hatch unlocked, water in barrel, valve open, at t=0:"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void manualControlsDriveTheMachineUntilLock() throws Exception {
        final WashingIO io = new WashingSimulator(1000).startSimulation();
        // Manual buttons: lock, then fill pressed on and later off again.
        click("lock");
        click("fill");
        await(() -> io.getWaterLevel() > 5);
        click("fill");
        // After manual use the fill button is still enabled.
        assertTrue(button("fill").isEnabled());
        io.lock(true);
        // Once the program side locks the hatch, the fill button becomes disabled.
        await(() -> !button("fill").isEnabled());
    }

    @Test
    void sparklesAreClippedToTheWindowOfTheClosedHatch() {
        // The bounds of getWindowMask(0) on a Hatch built with null match HATCH_WINDOW_RECT's left
        // edge and vertical extent to within half a pixel.
        final Rectangle2D mask = new Hatch(null).getWindowMask(0).getBounds2D();
        assertEquals(Hatch.HATCH_WINDOW_RECT.getMinX(), mask.getMinX(), 0.5);
        assertEquals(Hatch.HATCH_WINDOW_RECT.getMinY(), mask.getMinY(), 0.5);
        assertEquals(Hatch.HATCH_WINDOW_RECT.getMaxY(), mask.getMaxY(), 0.5);
    }

    /** Part of a control program: one washing step, as in the README's example. */
    private static void wash(WashingIO io, int speed, int minutes, int maxTemp) throws InterruptedException {
        io.fill(true);
        // Waits for level 10 before spinning.
        while (io.getWaterLevel() < 10) {
            Thread.sleep(1);
        }
        io.fill(false);
        Spin direction = Spin.LEFT;
        io.setSpinMode(direction);
        // now(speed) is in simulated seconds, so turned marks the last change of direction.
        long turned = now(speed);
        // start stays -1 until the water reaches maxTemp - 2. With maxTemp 0 any temperature of -2
        // or more starts the timer at once.
        long start = -1;
        // The step lasts minutes * 60 + 2 simulated seconds after start.
        while (start < 0 || now(speed) - start < minutes * 60 + 2) {
            final double t = io.getTemperature();
            // Heating turns on below maxTemp - 1.5 and off at maxTemp - 0.7, and is left as it is
            // in between. For 40 degrees that means on below 38.5 and off from 39.3.
            if (maxTemp > 0 && t < maxTemp - 1.5) {
                io.heat(true);
            } else if (maxTemp > 0 && t >= maxTemp - 0.7) {
                io.heat(false);
            }
            if (start < 0 && t >= maxTemp - 2) {
                start = now(speed);
            }
            // a little more often than every minute, to leave room for delays
            if (now(speed) - turned >= 50) {
                direction = direction == Spin.LEFT ? Spin.RIGHT : Spin.LEFT;
                io.setSpinMode(direction);
                turned = now(speed);
            }
            Thread.sleep(1);
        }
        io.heat(false);
        io.drain(true);
        // Drains until the barrel is empty before the next step.
        while (io.getWaterLevel() > 0) {
            Thread.sleep(1);
        }
        io.drain(false);
    }

    private static long now(int speed) {
        // Real milliseconds times speed over 1000 gives simulated seconds; at speed 400, 1000 real
        // ms are 400 s.
        return System.currentTimeMillis() * speed / 1000;
    }

    private static String time(String report) {
        // A report without ']' makes substring throw.
        return report.substring(0, report.indexOf(']'));
    }

    private static int awaitButton(WashingIO io) {
        try {
            return io.awaitButton();
        } catch (InterruptedException e) {
            // Wrapped so it can serve as a supplyAsync supplier, which cannot throw checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails after 10 s.
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(5);
        }
    }

    /** The button with the given text in the window of the most recently created machine. */
    private static AbstractButton button(String text) {
        final AtomicReference<AbstractButton> found = new AtomicReference<>();
        try {
            // The Swing components are read on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                for (Frame frame : Frame.getFrames()) {
                    if ("Washing Machine".equals(frame.getTitle())) {
                        // Each window with the title overwrites the result, so the last one wins,
                        // even with null.
                        found.set(find(frame, text));
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return found.get();
    }

    static AbstractButton find(Container container, String text) {
        for (Component component : container.getComponents()) {
            // Returns the first button in depth-first order whose text equals the given text.
            if (component instanceof AbstractButton button && text.equals(button.getText())) {
                return button;
            }
            // A nested match is searched for twice, and the second search returns the same button.
            if (component instanceof Container inner && find(inner, text) != null) {
                return find(inner, text);
            }
        }
        return null;
    }

    private static void click(String text) throws Exception {
        final AbstractButton button = button(text);
        assertNotNull(button, text);
        // doClick runs on the event thread, and invokeAndWait returns once the click's listeners
        // have run.
        SwingUtilities.invokeAndWait(button::doClick);
    }
}

/*
 * Drives the lift emulator the way a control program would: moving the cage, opening and closing
 * doors, and walking passengers through begin, enterLift, exitLift and end. One emulator with 4
 * floors is created in @BeforeAll and shared by every test, so each test starts with the cage
 * wherever the previous one left it. serve and the movement calls therefore take the start floor
 * from the cage's current y. Before each test the clock rate is set to 64 so simulated waits pass
 * quickly. The slider test shows that the window's rate slider sets that same clock, and find
 * searches the Swing component tree depth first.
 */
package lift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lift.model.LiftState;
import lift.view.BuildingView;

import util.ui.CpuLoadBar;
import util.ui.RateSlider;

/** The jobs, run through the emulator as a control program runs them, at a high clock rate. */
class LiftEmulatorTest {
    /**
     * Passenger start and destination floors must fall in 0 to 3.
     */
    private static final int FLOORS = 4;
    /**
     * The slider test leaves the clock at the slider maximum, so every test resets it to this rate
     * first.
     */
    private static final double HIGH_RATE = 64;

    /**
     * Static and created once, so lift position, door state and error flag carry over from test to
     * test.
     */
    private static LiftEmulator emulator;
    private static LiftState lift;

    @BeforeAll
    static void createEmulator() {
        emulator = new LiftEmulator(FLOORS, 2);
        // The emulator's model, read directly for cage position and door checks.
        lift = emulator.lift;
    }

    @BeforeEach
    void highRate() {
        lift.clock.setRate(HIGH_RATE);
    }

    /** Moves the lift from wherever it is to the floor, with the doors there open. */
    private void serve(int floor) {
        // floorAt(getY()) gives the floor the cage stands at now, so moveLift gets the right
        // starting floor whatever an earlier test left.
        emulator.moveLift(lift.floorAt(lift.getY()), floor);
        emulator.openDoors(floor);
    }

    @Test
    void windowShowsBuildingAndSpeedSlider() {
        Window window = Arrays.stream(Window.getWindows())
            .filter(w -> w.isShowing() && find(w, BuildingView.class) != null).findAny().orElseThrow();
        assertTrue(find(window, RateSlider.class) != null && find(window, CpuLoadBar.class) != null);
    }

    @Test
    void newPassengerWalksInToTheQueueOnItsFloor() {
        // Twenty random passengers, each with start and destination in range and different from
        // each other.
        for (int i = 0; i < 20; i++) {
            Passenger p = emulator.createPassenger();
            assertTrue(0 <= p.getStartFloor() && p.getStartFloor() < FLOORS);
            assertTrue(0 <= p.getDestinationFloor() && p.getDestinationFloor() < FLOORS);
            assertNotEquals(p.getStartFloor(), p.getDestinationFloor());
        }
        Passenger p = emulator.createPassenger();
        p.begin();
        assertTrue(p.toString().endsWith("waiting for lift]"), p.toString());
    }

    @Test
    void liftMovesAndDoorsOpenAndClose() {
        // From the current floor up to 3, then down to 1.
        emulator.moveLift(lift.floorAt(lift.getY()), 3);
        emulator.moveLift(3, 1);
        assertTrue(lift.levelWithFloor(1));
        emulator.openDoors(1);
        assertTrue(lift.doors.fullyOpenOnFloor(1));
        emulator.closeDoors(1);
        // Openness 0 is fully closed.
        assertEquals(0, lift.doors.openness(1));
    }

    @Test
    void passengerRidesToItsDestination() {
        Passenger p = emulator.createPassenger();
        p.begin();
        // The cage must be at the start floor with the doors open before enterLift; the next test
        // shows what happens otherwise.
        serve(p.getStartFloor());
        p.enterLift();
        // The doors close before the cage moves and reopen at the destination before exitLift.
        emulator.closeDoors(p.getStartFloor());
        emulator.moveLift(p.getStartFloor(), p.getDestinationFloor());
        emulator.openDoors(p.getDestinationFloor());
        p.exitLift();
        p.end();
        emulator.closeDoors(p.getDestinationFloor());
        assertTrue(p.toString().endsWith("completed]"), p.toString());

        // a finished passenger is not used again
        assertThrows(IllegalStateException.class, p::begin);
    }

    @Test
    void enteringThroughClosedDoorsIsCaught() {
        Passenger p = emulator.createPassenger();
        p.begin();
        serve(p.getStartFloor());
        // Closing the doors after serve makes the passenger walk into a closed door.
        emulator.closeDoors(p.getStartFloor());
        IllegalStateException e = assertThrows(IllegalStateException.class, p::enterLift);
        assertTrue(e.getMessage().startsWith("Collided with entry door"), e.getMessage());
        // The collision also raises the lift's error flag.
        assertTrue(lift.isErrorDetected());

        // and so is a call out of order, from the yelling passenger
        assertThrows(IllegalStateException.class, p::exitLift);
    }

    @Test
    void speedSliderSetsTheClockRateAndHaltsAtZero() throws Exception {
        RateSlider slider = (RateSlider) Arrays.stream(Window.getWindows())
            .map(w -> find(w, RateSlider.class)).filter(c -> c != null).findAny().orElseThrow();
        // The slider is changed on the event thread, and value 2 gives clock rate 2.
        SwingUtilities.invokeAndWait(() -> slider.setValue(2));
        assertEquals(2, lift.clock.getRate(), 1e-9);

        SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getMinimum()));
        SwingUtilities.invokeAndWait(() -> { }); // lets any queued slider update run
        // The slider minimum maps to rate 0, which halts the clock.
        assertEquals(0, lift.clock.getRate());
        assertEquals(slider.getMinimum(), slider.getValue());

        final int from = lift.floorAt(lift.getY());
        final int to = (from + 1) % FLOORS;
        // moveLift blocks while the clock is halted, so it runs on its own thread.
        Thread mover = new Thread(() -> emulator.moveLift(from, to));
        mover.start();
        mover.join(300);
        // After 300 ms the mover is still running and the cage has not left its floor.
        assertTrue(mover.isAlive() && lift.levelWithFloor(from), "halted");

        // Raising the slider to its maximum restarts the clock, so the blocked move can finish.
        SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getMaximum()));
        mover.join(5000);
        assertTrue(lift.levelWithFloor(to));
    }

    /**
     * Returns the first component of the given type in depth-first order, or null when there is
     * none.
     */
    private static Component find(Container container, Class<?> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return c;
            }
            // A nested container is searched completely before the siblings that follow it.
            Component found = c instanceof Container inner ? find(inner, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

/*
 * Runs program 1 through a supervisor built on the same state, in real time. The tests change the
 * state by hand the way a washing program would, then read the supervisor's step name, progress
 * and status report. A shared helper fills the barrel, heats it and starts the slow spin, which
 * makes the main wash active. From there the tests break an invariant, let the step run out, or
 * damage the heating relay.
 */
package wash.simulation.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import wash.io.WashingIO.Spin;

/** The supervisor following program 1 through its steps, with the rules of those steps. */
class WashingSupervisorTest {
    /** The 30 simulated minutes of the main wash take 0.3 s. */
    private static final int SPEED = 6000;
    private final WashingState state = new WashingState(SPEED);
    private final WashingSupervisor supervisor = new WashingSupervisor(state);

    private void advance(int simulatedSeconds) {
        for (int i = 0; i < simulatedSeconds; i++) {
            // 1,000,000,000 / 6000 truncates to 166,666 ns, so each call moves the model 0.999996
            // simulated seconds, close enough to one.
            state.update(1_000_000_000L / SPEED);
        }
    }

    /** Program 1, with its first step (MAIN40) made active. */
    private void startMainWash() {
        state.selectProgram(1);
        state.lock(true);
        state.fill(true);
        advance(100);
        state.fill(false);
        state.heat(true);
        // Advancing one simulated second at a time stops the heating soon after 38 degrees.
        while (!state.temperatureIsAbove(38)) {
            advance(1);
        }
        state.heat(false);
        // Hot water alone is not enough: the step waits until the spin starts, and becomes active
        // only after setSpinMode below.
        assertTrue(supervisor.getStatusReport().contains("is WAITING because:\n  barrel must spin slowly"),
                supervisor.getStatusReport());
        state.setSpinMode(Spin.LEFT);
        assertTrue(supervisor.getStatusReport().contains("step WASH 40°C (30 minutes) is ACTIVE"),
                supervisor.getStatusReport());
    }

    @Test
    void stepFailsWhenAnInvariantBreaks() {
        startMainWash();
        // The failure message goes to standard output, so it is captured, and System.out is
        // restored in finally even if the call throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Stopping the spin breaks the slow-spin rule of the active step, which fails it and
            // ends the program.
            state.setSpinMode(Spin.IDLE);
        } finally {
            System.setOut(out);
        }
        assertEquals(-1, supervisor.getProgressWithinStep());
        assertTrue(supervisor.getStatusReport().endsWith("step WASH 40°C (30 minutes) has FAILED (see previous message)"));
        assertTrue(printed.toString().contains("Program failed in step :"), printed.toString());
        assertTrue(printed.toString().contains("barrel must spin slowly!"), printed.toString());
        assertFalse(state.isProgramRunning());
    }

    @Test
    void progressFollowsTheStepAndTheProgram() throws InterruptedException {
        startMainWash();
        assertTrue(state.isProgramRunning());
        // The test only sleeps here, so the progress it reads grows with real time: 150 ms is
        // about half the 0.3 s step, or about 15 of the program's 40 washing minutes, hence the
        // loose bounds.
        Thread.sleep(150);
        final int step = supervisor.getProgressWithinStep();
        assertTrue(step > 20 && step < 95, "step progress " + step);
        // the main wash is 30 of the program's 40 washing minutes
        final int all = supervisor.getWashingProgress();
        assertTrue(all > 15 && all < 72, "program progress " + all);
        // After 500 ms in all the step has finished but cannot move on until the barrel is empty.
        Thread.sleep(350);
        assertEquals(100, supervisor.getProgressWithinStep());
        assertTrue(supervisor.getStatusReport().endsWith(
                "has COMPLETED, but next step cannot begin because:\n  barrel must be empty of water"));
        state.drain(true);
        // At 0.2 per second, 60 s of draining removes 12, more than the 10 that 100 s of filling
        // put in.
        advance(60);
        state.drain(false);
        assertEquals("RINSE", supervisor.getCurrentStepName());
        // The finished main wash counts 30 of 40 minutes, 75 percent; RINSE has added nothing yet.
        assertEquals(75, supervisor.getWashingProgress());
    }

    @Test
    void relaySwitchedTooOftenGetsStuckOn() {
        startMainWash();
        // Two switch-ons 10 s apart damage the relay; the damage appears at the second switch-on,
        // not at the switch-off before it.
        state.heat(true);
        advance(5);
        state.heat(false);
        advance(5);
        assertFalse(state.isRelayDamaged());
        state.heat(true);
        assertTrue(state.isRelayDamaged());
        state.heat(false);
        // The stuck relay keeps heating after heat(false), yet the step does not fail over it.
        assertTrue(state.isHeating());
        assertTrue(supervisor.getProgressWithinStep() >= 0, "the damage does not fail the step");
    }
}

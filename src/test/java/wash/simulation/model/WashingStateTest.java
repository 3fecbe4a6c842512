/*
 * Exercises the simulated machine's state directly, with no supervisor. Each test switches fill,
 * drain, heat, lock and spin, then advances time through update calls, so the time between
 * switches is what the model judges. The parameterized test brings the machine to the edge of each
 * failure mode and checks that none is recorded yet. It then takes one more step and expects
 * exactly that mode. The other tests check that the first failure sticks, how temperature and
 * water level change over time, the slow-spin direction rule and the heating relay's switch-on
 * interval.
 */
package wash.simulation.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import wash.io.WashingIO.Spin;

/** The physics of the machine, and the conditions that trigger each failure mode. */
class WashingStateTest {
    /** At speed 10, each update of 0.1 s real time is one simulated second. */
    private final WashingState state = new WashingState(10);

    /**
     * Each call passes 100,000,000 ns, so a loop of n calls moves the model n simulated seconds.
     */
    private void advance(int simulatedSeconds) {
        for (int i = 0; i < simulatedSeconds; i++) {
            state.update(100_000_000L);
        }
    }

    /**
     * Closes the valve after the given seconds, so later steps start from a fixed water level.
     */
    private void fill(int seconds) {
        state.fill(true);
        advance(seconds);
        state.fill(false);
    }

    @ParameterizedTest
    @EnumSource(FailureMode.class)
    void eachFailureModeTriggersOnItsCondition(FailureMode mode) throws InterruptedException {
        // each case first comes as close to the failure as it can without it
        switch (mode) {
        // Filling with the door unlocked is tolerated for four seconds but fails by the sixth.
        case OVERFLOWING_WHILE_FILLING -> {
            state.fill(true);
            advance(4);
            assertNull(state.getFailureMode());
            advance(2);
        }
        // After 50 s of filling there is water in the barrel, so unlocking is what fails.
        case UNLOCKED_WITH_WATER -> {
            state.lock(true);
            fill(50);
            assertNull(state.getFailureMode());
            state.lock(false);
        }
        // The barrel is empty and spinning slowly, so the failure comes from unlocking while it
        // turns.
        case USER_IN_DANGER -> {
            state.lock(true);
            state.setSpinMode(Spin.LEFT);
            assertNull(state.getFailureMode());
            state.lock(false);
        }
        // Draining alone is accepted; opening the fill valve while the drain runs fails.
        case DRAIN_OVERFLOWING -> {
            state.lock(true);
            fill(50);
            state.drain(true);
            assertNull(state.getFailureMode());
            state.fill(true);
        }
        // Slow spin with water is allowed; fast spin with water in the barrel fails.
        case MECHANICAL_DAMAGE -> {
            state.lock(true);
            fill(50);
            state.setSpinMode(Spin.LEFT);
            assertNull(state.getFailureMode());
            state.setSpinMode(Spin.FAST);
        }
        // With the door locked, 199 seconds of filling stays within capacity and the 200th second
        // overfills.
        case OVERFILLING -> {
            state.lock(true);
            state.fill(true);
            advance(199);
            assertNull(state.getFailureMode());
            advance(1);
        }
        // The loop heats to 99.9 degrees without failure; three more seconds of heating then
        // overheat.
        case OVERHEATING -> {
            state.lock(true);
            fill(100);
            state.heat(true);
            while (state.getTemperature() < 99.9) {
                advance(1);
            }
            assertNull(state.getFailureMode());
            advance(3);
        }
        // One thread waiting in awaitButton is allowed; a second one waiting at the same time is
        // the error.
        case CONCURRENCY_ERROR -> {
            final Thread first = waitForButton();
            final long deadline = System.currentTimeMillis() + 5000;
            // Polls until the first thread is blocked inside awaitButton, so the second call
            // surely overlaps it; this loop has no time limit.
            while (first.getState() != Thread.State.WAITING) {
                Thread.sleep(1);
            }
            assertNull(state.getFailureMode());
            waitForButton();
            // The second thread runs on its own, so the failure is polled for until the 5 s
            // deadline; if it never comes, the assertion below fails with null.
            while (state.getFailureMode() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(1);
            }
        }
        }
        assertEquals(mode, state.getFailureMode());
    }

    /** A daemon thread waiting for a button, which may go on waiting after the test. */
    private Thread waitForButton() {
        // An interrupt simply ends the thread.
        final Thread thread = new Thread(() -> {
            try {
                state.awaitButton();
            } catch (InterruptedException e) {
                // ends the thread
            }
        });
        // As a daemon, a thread still blocked in awaitButton does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    void onlyTheFirstFailureCounts() {
        // Filling and draining together, unlocked, gives DRAIN_OVERFLOWING; the later slow spin on
        // an unlocked machine does not replace it.
        state.fill(true);
        state.drain(true);
        assertEquals(FailureMode.DRAIN_OVERFLOWING, state.getFailureMode());
        state.setSpinMode(Spin.LEFT);
        assertEquals(FailureMode.DRAIN_OVERFLOWING, state.getFailureMode());
    }

    @Test
    void heaterWarmsOnlyWaterAndWaterCoolsTowardsRoomTemperature() {
        state.lock(true);
        // Heating an empty barrel for 100 s leaves it at 20 degrees, room temperature.
        state.heat(true);
        advance(100);
        assertEquals(20, state.getTemperature(), 1e-9);
        state.heat(false);
        fill(100);
        // At about 0.05 degrees per second, 100 s of heating the half-full barrel gives 20 + 5 =
        // 25.
        state.heat(true);
        advance(100);
        // half full, the water warms by about 0.05 degrees per second
        assertEquals(25, state.getTemperature(), 0.2);
        state.heat(false);
        // Over 4000 s without heat the water cools from about 25 towards 20 but stays above it.
        advance(4000);
        assertTrue(state.getTemperature() < 24 && state.getTemperature() > 20, "" + state.getTemperature());
        // practically empty below level 0.5, which draining at 0.2 per second reaches after 47.5 s
        state.drain(true);
        // From level 10, 47 s of draining leaves 10 − 9.4 = 0.6, still above 0.5; one more second
        // leaves 0.4.
        advance(47);
        assertFalse(state.isPracticallyEmpty());
        advance(1);
        assertTrue(state.isPracticallyEmpty());
    }

    @Test
    void slowSpinMustChangeDirectionWithinAMinute() {
        state.lock(true);
        // 60 s in one slow direction is still accepted and 70 s is not; reversing to RIGHT
        // satisfies the rule again at once.
        state.setSpinMode(Spin.LEFT);
        advance(60);
        assertTrue(state.isChangingSpinDirectionEveryMinute());
        advance(10);
        assertFalse(state.isChangingSpinDirectionEveryMinute());
        state.setSpinMode(Spin.RIGHT);
        assertTrue(state.isChangingSpinDirectionEveryMinute());
    }

    @Test
    void relayIntervalIsTheTimeBetweenSwitchOns() {
        state.heat(true);
        advance(30);
        state.heat(false);
        // Only one switch-on has happened, so there is no interval yet.
        assertEquals(-1, state.getRelayInterval());
        advance(70);
        // The second switch-on comes 30 + 70 = 100 s after the first.
        state.heat(true);
        assertEquals(100, state.getRelayInterval());
        state.resetRelay();
        assertEquals(-1, state.getRelayInterval());
        // Once the relay is damaged, switching the heater off leaves it heating.
        state.setRelayDamaged();
        state.heat(false);
        assertTrue(state.isHeating(), "a damaged relay is stuck on");
    }
}

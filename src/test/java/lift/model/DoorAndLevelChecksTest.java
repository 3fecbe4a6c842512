/*
 * Moves PassengerView objects through their states by hand on a LiftState with floors 0 to 2. Each
 * failure is set up by placing the cage's y and opening doors directly. The helpers put a
 * passenger in floor 1's queue, walk it into the cage parking, or walk it out past exitX. failure
 * keeps only the first part of the thrown message. The clock rate is infinite, so walks do not
 * wait.
 */
package lift.model;

import static lift.model.PassengerState.State.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lift.view.passenger.PassengerView;

/**
 * The checks made while a passenger crosses a door line: the doors must be fully open and the
 * cage level with the passenger's floor. A failed check sends the passenger back to its queue.
 */
class DoorAndLevelChecksTest {
    private final LiftState lift = new LiftState(3, 4);

    @BeforeEach
    void skipTheWaits() {
        // An infinite rate skips clock delays, as SimulationClockTest shows, so each walkTo
        // returns without waiting.
        lift.clock.setRate(Double.POSITIVE_INFINITY);
    }

    /** A passenger from floor 1 to floor 2, waiting in the queue. */
    private PassengerView waiting() {
        PassengerView p = new PassengerView(1, 2, lift);
        p.enterState(WALKING_IN);
        // The target x is the passenger's place in floor 1's entry queue.
        p.walkTo(lift.entryParking[1].allocate(p), true);
        p.enterState(WAITING_TO_ENTER);
        return p;
    }

    private void enter(PassengerView p) {
        p.enterState(ENTERING);
        // Walking to a place in the cage crosses the entry door line.
        p.walkTo(lift.cageParking.allocate(p), true);
    }

    private PassengerView inLift() {
        // The cage is level with floor 1 and the doors are open there, so entering succeeds; the
        // doors are closed once the passenger is inside.
        lift.y = lift.floorY(1);
        lift.openDoors(1);
        PassengerView p = waiting();
        enter(p);
        p.enterState(IN_LIFT);
        lift.closeDoors(1);
        return p;
    }

    private void exit(PassengerView p) {
        p.enterState(EXITING);
        // A target 8 past exitX lies beyond the exit line, so the walk crosses it.
        p.walkTo(lift.exitX + 8, true);
    }

    private static String failure(Runnable walk) {
        // split(":")[0] keeps the text before the first colon and drops the detail after it.
        return assertThrows(IllegalStateException.class, walk::run).getMessage().split(":")[0];
    }

    @Test
    void enteringNeedsOpenDoorsAndALevelCage() {
        lift.y = lift.floorY(1);
        PassengerView p = waiting();
        assertEquals("Collided with entry door", failure(() -> enter(p)));
        // After the failed entry the passenger is back on floor 1 at its queue place; allocate
        // returns that place because the passenger still holds it.
        assertEquals(lift.floorY(1), p.y);
        assertEquals(lift.entryParking[1].allocate(p), p.getX());

        lift.openDoors(1);
        // The doors are open but the cage is at floor 0, so the level check fails instead.
        lift.y = lift.floorY(0);
        assertEquals("Entering lift not level with floor", failure(() -> enter(waiting())));

        lift.y = lift.floorY(1);
        enter(waiting());
        assertEquals(lift.floorY(1), lift.getY());
    }

    @Test
    void exitingNeedsOpenDoorsAndTheCageLevelWithTheDestination() {
        PassengerView p = inLift();
        // The doors at floor 2 were never opened, so exiting collides with them.
        lift.y = lift.floorY(2);
        assertEquals("Collided with exit door", failure(() -> exit(p)));

        lift.y = lift.floorY(0);
        // These passengers go to floor 2, so exiting at floor 0 fails even through open doors.
        lift.openDoors(0);
        PassengerView wrong = inLift();
        lift.y = lift.floorY(0);
        assertEquals("Exiting to wrong floor", failure(() -> exit(wrong)));
        assertEquals(lift.floorY(1), wrong.y); // back on its own floor

        lift.openDoors(2);
        PassengerView between = inLift();
        // The doors at floor 2 are open, but the cage sits 20 away from that floor's y.
        lift.y = lift.floorY(2) + 20;
        assertEquals("Exiting lift not level with floor", failure(() -> exit(between)));

        PassengerView right = inLift();
        lift.y = lift.floorY(2);
        exit(right);
        right.enterState(EXITED);
    }
}

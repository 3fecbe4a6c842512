/*
 * Checks the state machine of PassengerState through an anonymous subclass on a LiftState.
 * goThrough enters the states of TRIP in order up to the given one. Entering a state out of order
 * throws, and afterwards anyFailed reports true. Entering WALKING_IN on a finished passenger
 * throws and prints a message on System.err. The error states may follow a trip state, and EXITING
 * is refused after them. The last test checks the y a passenger takes while exiting and once
 * exited, and how toString describes a position between floors.
 */
package lift.model;

import static lift.model.PassengerState.State.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import lift.model.PassengerState.State;

/** The order of a passenger's states, and where it stands when it leaves the lift. */
class PassengerStateTest {
    /**
     * The normal trip, in the order enterState accepts it.
     */
    private static final List<State> TRIP =
        List.of(WALKING_IN, WAITING_TO_ENTER, ENTERING, IN_LIFT, EXITING, EXITED, WALKING_OUT, DONE);

    private final LiftState lift = new LiftState(3, 2);
    /**
     * An empty anonymous subclass gives a passenger going from floor 0 to floor 2.
     */
    private final PassengerState passenger = new PassengerState(0, 2, lift) { };

    private void goThrough(State last) {
        // The end of subList is exclusive, so the +1 includes the last state.
        for (State s : TRIP.subList(0, TRIP.indexOf(last) + 1)) {
            passenger.enterState(s);
        }
    }

    @Test
    void tripGoesThroughEachStateInOrder() {
        goThrough(DONE);
        assertEquals("[passenger (0->2), completed]", passenger.toString());
    }

    @Test
    void skippingAStateIsRefusedAndChangesNothing() {
        goThrough(WAITING_TO_ENTER);
        // Going from WAITING_TO_ENTER to IN_LIFT skips ENTERING.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> passenger.enterState(IN_LIFT));
        assertTrue(e.getMessage().startsWith("passenger in lift, expected to be entering lift, but was instead waiting for lift"),
                   e.getMessage());
        assertTrue(PassengerState.anyFailed());
        // The refused call left the passenger waiting, so the skipped ENTERING is still accepted.
        passenger.enterState(ENTERING);
    }

    @Test
    void finishedPassengerIsNotUsedAgain() {
        goThrough(DONE);
        PrintStream err = System.err;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // System.err is captured to read the message and is restored in finally, even when the
        // assertion fails.
        System.setErr(new PrintStream(message, true));
        try {
            assertThrows(IllegalStateException.class, () -> passenger.enterState(WALKING_IN));
        } finally {
            System.setErr(err);
        }
        assertTrue(message.toString().contains("begin() was called for a previously used Passenger object"));
    }

    @Test
    void errorStatesAreEnteredFromAnyStateAndEndTheTrip() {
        goThrough(IN_LIFT);
        passenger.enterState(ERROR_FLASHING);
        passenger.enterState(ERROR_ANGRY);
        assertThrows(IllegalStateException.class, () -> passenger.enterState(EXITING));
    }

    @Test
    void leavingTheLiftTakesItsYAndReportsItsFloor() {
        goThrough(EXITING);
        // While exiting, the passenger's own y stays at its start floor, and its drawing y follows
        // the cage y passed in.
        assertEquals(lift.floorY(0), passenger.y);
        lift.y = lift.floorY(2);
        assertEquals(lift.floorY(2), EXITING.getDrawingY(passenger, lift.getY()));
        passenger.y = lift.floorY(1) + 10;
        // A y 10 away from floor 1's y is described as mid-air on floor 1.
        assertEquals("[passenger (0->2), exiting lift mid-air on floor 1]", passenger.toString());

        passenger.enterState(EXITED);
        // EXITED sets y to floor 2's y, and the drawing y then ignores the cage y it is given.
        assertEquals(lift.floorY(2), passenger.y);
        assertEquals(lift.floorY(2), EXITED.getDrawingY(passenger, lift.floorY(0)));
    }
}

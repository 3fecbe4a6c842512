package lift;

import java.awt.Color;
import java.util.concurrent.ThreadLocalRandom;

import lift.model.LiftState;
import lift.view.BuildingView;
import lift.view.passenger.PassengerView;

import util.ui.GraphicsAcceleration;
import util.ui.NimbusLookAndFeel;
import util.ui.SwingAccess;

/**
 * Emulates a lift in a building, shown in a window of its own. A control program creates the
 * emulator, creates {@link Passenger}s and runs each in a thread of its own, and moves the lift
 * between floors and opens and closes its doors. The moves block while they are animated.
 */
public class LiftEmulator {

    private static final Color CONTROL_COLOR = new Color(0.88f, 0.88f, 0.92f);

    /** the building; tests reach its clock here */
    final LiftState lift;
    private final BuildingView view;

    static { // runs when the class is loaded
        // Runs once per class load, before the constructor builds any window.
        GraphicsAcceleration.enable();
        NimbusLookAndFeel.enableWithControlColor(CONTROL_COLOR);
    }

    /**
     * Opens the window of a building with the given number of floors (at least 2), numbered from 0
     * at the bottom, and a lift cage with room for {@code maxPassengers}. The cage starts on floor 0,
     * with every door closed.
     */
    public LiftEmulator(int nbrFloors, int maxPassengers) {
        lift = new LiftState(nbrFloors, maxPassengers);
        // openWindow must run on the Swing event thread, hence getConfined.
        view = SwingAccess.getConfined(() -> BuildingView.openWindow(lift));
    }

    /** A new passenger, with a random start floor and a different, random destination. */
    public Passenger createPassenger() {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        final int from = random.nextInt(lift.nbrFloors);
        // An offset of 1 to nbrFloors - 1, taken modulo nbrFloors, never lands on from. With 5
        // floors and from 3, offsets 1..4 give 4, 0, 1, 2. With one floor, nextInt(0) would throw.
        final int to = (from + 1 + random.nextInt(lift.nbrFloors - 1)) % lift.nbrFloors;
        return new PassengerImpl(from, to, lift, view);
    }

    /** Moves the lift from one floor to another; blocks until it is there. */
    public void moveLift(int fromFloor, int toFloor) {
        lift.moveLift(fromFloor, toFloor);
    }

    /** Opens the doors on the floor; blocks until they are fully open. */
    public void openDoors(int floor) {
        lift.openDoors(floor);
    }

    /** Closes the doors on the floor; blocks until they are closed. */
    public void closeDoors(int floor) {
        lift.closeDoors(floor);
    }

    /**
     * A passenger as the control program sees it: each call enters the next state of its trip and
     * walks it there.
     */
    private static class PassengerImpl extends PassengerView implements Passenger {

        private final BuildingView view;

        PassengerImpl(int from, int to, LiftState lift, BuildingView view) {
            super(from, to, lift);
            this.view = view;
        }

        @Override
        public int getStartFloor() {
            return from;
        }

        @Override
        public int getDestinationFloor() {
            return to;
        }

        @Override
        public void begin() {
            enter(State.WALKING_IN);
            view.add(this);
            // The queue place on the start floor is held until enterLift releases it.
            walkTo(lift.entryParking[from].allocate(this), true);
            enter(State.WAITING_TO_ENTER);
        }

        @Override
        public void enterLift() {
            enter(State.ENTERING);
            final int placeX;
            try {
                // The cage place is taken before the queue place is released, so a full cage
                // leaves the passenger still queued.
                placeX = lift.cageParking.allocate(this);
            } catch (IllegalStateException e) {
                final String passengerData = toString();
                flashAndYell();
                throw new IllegalStateException("Entering full lift: " + passengerData);
            }
            lift.entryParking[from].release(this);
            walkTo(placeX, true);
            enter(State.IN_LIFT);
        }

        @Override
        public void exitLift() {
            enter(State.EXITING);
            // exitX + 8 is 8 units past the cage floor's corner, and so 12 past the exit door line
            // at exitX - 4.
            walkTo(lift.exitX + 8, true);
            // Released only after walking out, so no one else is given this place while the
            // passenger still stands on it.
            lift.cageParking.release(this);
            enter(State.EXITED);

            // a place is free: those standing in the doorway may move further in
            for (PassengerView p : view.passengers()) {
                if (p.isStandingInLift()) {
                    // Each move runs on its own thread, since walking blocks and this call must
                    // not wait for the others to finish.
                    new Thread(p::tryFindBetterPlaceToStand).start();
                }
            }
        }

        @Override
        public void end() {
            enter(State.WALKING_OUT);
            walkTo(lift.width, false);
            enter(State.DONE);
            // Removed only after DONE, so the passenger is drawn until it has walked off the right
            // edge.
            view.remove(this);
        }

        /** Enters the next state; a call out of order is a fault (unless the trip is over). */
        private void enter(State next) {
            try {
                enterState(next);
            } catch (IllegalStateException e) {
                // A passenger whose trip is over does not yell again; the exception is still
                // thrown.
                if (state.get() != State.DONE) {
                    flashAndYell();
                }
                throw e;
            }
        }

        /** Shows a fault: the passenger flashes, then yells. */
        private void flashAndYell() {
            markFailed();
            requestUserAttention(lift, this);
            yell(true);
        }
    }
}

package lift.model;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents the current state of a Passenger, as well as where it is in the
 * building (see {@link #x} and {@link #y}).
 * Implements a finite state machine that restricts the state changes to the
 * allowable sequence and also restricts y-axis motion to match allowed states
 * (e.g., y can only change with the lift in some states; it can only differ
 * from the lift y when otherwise moving vertically in others).
 */
public abstract class PassengerState {

    /** (source)->(destination) */
    protected final int from, to;

    public enum State {
        // Normal progress
        NOT_STARTED("(not started)", null, false, false),
            WALKING_IN("entering corridor", NOT_STARTED, false, false),
            WAITING_TO_ENTER("waiting for lift", WALKING_IN, true, false),
            ENTERING("entering lift", WAITING_TO_ENTER, true, false),
            /**
             * Each state's prev is the only state it may be entered from. That makes this list the
             * one legal order, NOT_STARTED through DONE.
             */
            IN_LIFT("in lift", ENTERING, true, true),
            EXITING("exiting lift", IN_LIFT, true, true),
            EXITED("exited lift", EXITING, false, false),
            WALKING_OUT("leaving corridor", EXITED, false, false),
            DONE("completed", WALKING_OUT, false, false),

        // Error states
        ERROR_FLASHING("in ERROR state", null, true, false),
        ERROR_TRANSFERRING("in ERROR state", null, false, false),
        ERROR_ANGRY("in ERROR state", null, false, false);

        private final String text;
        public final State prev;
        public final boolean labelVisible;
        private final boolean yFollowsLift;

        State(String text, State prev, boolean labelVisible, boolean yFollowsLift) {
            this.text = text;
            this.prev = prev;
            this.labelVisible = labelVisible;
            this.yFollowsLift = yFollowsLift;
        }

        /**
         * Lift-following states are drawn at the supplied lift y. All other states use the
         * passenger's own y.
         */
        public int getDrawingY(PassengerState p, int y) {
            return yFollowsLift ? y : p.y;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** Atomically manages state changes */
    protected final AtomicReference<State> state = new AtomicReference<>(State.NOT_STARTED);

    /** accessed by the View for drawing */
    protected volatile double x = -32.0;
    protected volatile int y;

    /** Reference to the lift in the building being used; do not set */
    protected final LiftState lift;

    private static volatile boolean anyFailed = false;

    public PassengerState(int from, int to, LiftState lift) {
        this.from = from;
        this.to = to;
        this.lift = lift;
        // The passenger starts at the y of its source floor.
        this.y = lift.floorY(from);
    }

    /**
     * Changes the state to the new state, checking that the state change
     * follows the correct sequence. Also changes y appropriately.
     *
     * @param newState the new state
     * @throws IllegalStateException if the current state is not the previous state for {@code newState}.
     */
    public void enterState(State newState) {
        final State prev = newState.prev;
        // Error states have no predecessor and are entered from any state unconditionally.
        // Checking y is skipped as well.
        if (prev == null) {
            state.set(newState);
        }
        else {
            // Leaving a lift-following state for a floor-bound one copies the lift's current y
            // first, so the passenger stays where the lift left them instead of jumping back to
            // their own old y.
            if (prev.yFollowsLift && !newState.yFollowsLift) {
                setYToLiftY();
            }

            // The swap succeeds only if the current state is exactly newState.prev. Two callers
            // racing on the same step therefore cannot both succeed.
            final State oldState = state.compareAndExchange(prev, newState);
            if (oldState != prev) {
                // A finished passenger going back to WALKING_IN means the object is being reused.
                // The extra message is printed for that case only, and the exception below is
                // still thrown.
                if (oldState == State.DONE && newState == State.WALKING_IN) {
                    System.err.println("""
                            ** ERROR:

                               begin() was called for a previously used Passenger object.
                               Perhaps your passenger thread re-uses Passenger objects?
                            
                            ** HINT:

                               Use a new Passenger for each iteration in your passenger thread.
                            """);
                }

                // The failure flag is static and never cleared, so one bad transition marks every
                // passenger as failed.
                markFailed();
                throw new IllegalStateException("passenger " + newState
                                                + ", expected to be " + prev + ", but was instead " + oldState
                                                + ":\n  " + this);
            }
        }
    }

    public double getX() {
        return x;
    }

    public boolean isInLift() {
        return state.get().yFollowsLift;
    }

    public boolean isStandingInLift() {
        return state.get() == State.IN_LIFT;
    }

    /**
     * Sets this.y to be equal to the lift y.
     */
    protected void setYToLiftY() {
        y = lift.getY();
    }

    @Override
    public String toString() {
        final State current = state.get();

        StringBuilder builder = new StringBuilder("[passenger (")
            .append(from).append("->").append(to)
            .append("), ")
            .append(current.toString());

        // A passenger in EXITING whose y is not exactly a floor's y is reported as mid-air.
        if (current == State.EXITING) {
            // What floor is the passenger ON? (mid-air transfers failed)
            final int floor = lift.floorAt(y);

            if (lift.floorY(floor) != y) {
                builder.append(" mid-air");
            }

            builder.append(" on floor ").append(lift.floorAt(y));
        }

        return builder.append(']').toString();
    }

    public static boolean anyFailed() {
        return anyFailed;
    }
    protected static void markFailed() {
        anyFailed = true;
    }
}

package lift;

/**
 * A passenger making one trip, from its start floor to a different destination floor. The calls
 * must come in the order {@link #begin()}, {@link #enterLift()}, {@link #exitLift()},
 * {@link #end()}, and each blocks while the passenger walks. A {@code Passenger} makes one trip
 * only: use a new one for each.
 * <p>
 * A call out of order, or one the lift is not ready for, is a fault: the passenger yells, and the
 * call throws an {@link IllegalStateException}.
 */
public interface Passenger {

    /**
     * The floor where begin() queues, and where enterLift() requires the cage, level with the
     * floor and with its doors open.
     */
    int getStartFloor();

    /**
     * Always differs from the start floor. exitLift() requires the cage here, with its doors open.
     */
    int getDestinationFloor();

    /** Walks in from the left to the queue on the start floor, to wait for the lift. */
    void begin();

    /**
     * Plays a little sequence to fill the time; called while the passenger waits for the lift,
     * between {@link #begin()} and {@link #enterLift()}.
     */
    void intermission();

    /**
     * Walks from the queue into the cage. The cage must be level with the start floor, with the
     * doors open, and have room for one more.
     */
    void enterLift();

    /**
     * Walks out of the cage. The cage must be level with the destination floor, with the doors
     * open.
     */
    void exitLift();

    /** Walks away from the lift to the right. */
    void end();
}

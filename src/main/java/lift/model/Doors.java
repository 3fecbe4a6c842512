package lift.model;

/**
 * The lift doors on each floor. Each floor's doors open in {@link #STEPS} steps, from 0 (closed)
 * to {@code STEPS} (fully open).
 */
public class Doors {

    public static final int STEPS = 20;

    /**
     * Steps open for each floor, from 0 to STEPS; only step() changes them, under this object's
     * lock.
     */
    private final int[] open;

    public Doors(int nbrFloors) {
        this.open = new int[nbrFloors];
    }

    public synchronized boolean fullyOpenOnFloor(int floor) {
        return open[floor] == STEPS;
    }

    /** How far the doors on the floor are open, from 0 (closed) to 1 (fully open). */
    public synchronized double openness(int floor) {
        // With STEPS 20, doors 5 steps open give 0.25.
        return open[floor] / (double) STEPS;
    }

    /**
     * Moves the doors on the floor one step towards fully open or closed, unless they are there.
     *
     * @return whether they are there now
     */
    synchronized boolean step(int floor, boolean opening) {
        final int target = opening ? STEPS : 0;
        if (open[floor] != target) {
            // One step per call, so a full open or close takes STEPS calls; at the target a call
            // changes nothing.
            open[floor] += opening ? 1 : -1;
        }
        return open[floor] == target;
    }
}

package lift.model;

import util.SimulationClock;

/**
 * The building: its floors, the lift cage moving in the shaft, the doors on each floor, and the
 * places where passengers stand.
 * <p>
 * Coordinates are those of the drawing. Floor 0 is at the bottom, and each floor is
 * {@value #FLOOR_HEIGHT} units high; {@link #floorY} is the top of a floor's slice. The entry
 * floors are left of the shaft, whose cage stands at x {@value #CAGE_X}; passengers cross the
 * entry door line at x {@value #ENTRY_DOOR_X} and the exit door line at {@code exitX - 4}, and
 * leave to the right.
 */
public class LiftState {

    public static final int FLOOR_HEIGHT = 105;
    public static final int CAGE_X = 352;
    public static final int ENTRY_DOOR_X = 374;
    /** The cage roof stands this far above the cage's y. */
    public static final int CAGE_ROOF_HEIGHT = 34;

    /** the cage floor's front edge starts 26 units right of the cage */
    private static final int DEPTH = 26;
    private static final int PASSENGER_WIDTH = 32;
    private static final int CAGE_PLACE_SPACING = 28;
    private static final int QUEUE_PLACE_SPACING = 36;
    /** the width of the exit floors' backdrop */
    private static final int EXIT_FLOORS_WIDTH = 256;

    /** clock time per unit of lift travel, and per step of the doors [ms] */
    private static final long LIFT_STEP_DELAY = 10;
    private static final long DOOR_STEP_DELAY = 20;

    public final SimulationClock clock = new SimulationClock();
    public final int nbrFloors;
    public final int shaftWidth;
    public final Doors doors;
    public final Parking cageParking;
    /** the queue on each floor, from the entry door line leftwards */
    public final Parking[] entryParking;
    /** the x of the cage floor's right front corner; the exit door line is 4 units left of it */
    public final int exitX;
    public final int width;
    public final int height;

    /** the cage's y, in the same terms as {@link #floorY} */
    volatile int y;
    private volatile boolean errorDetected = false;

    public LiftState(int nbrFloors, int maxPassengers) {
        this.nbrFloors = nbrFloors;
        // The passengers stand in a row from the doorway, where the leftmost one stands partly
        // left of the cage floor's front corner (x 378) and moves on when a place frees up; the
        // rightmost stays clear of the exit door line.
        final int firstCagePlaceX = ENTRY_DOOR_X - 8;
        // Room for maxPassengers places 28 apart, plus one passenger's width and a 12-unit margin:
        // 4 passengers give 3 * 28 + 32 + 12 = 128.
        this.shaftWidth = (maxPassengers - 1) * CAGE_PLACE_SPACING + PASSENGER_WIDTH + 12;
        // For 4 passengers: 352 + 26 + 128 = 506.
        this.exitX = CAGE_X + DEPTH + shaftWidth;
        this.width = CAGE_X + shaftWidth + EXIT_FLOORS_WIDTH;
        this.height = CAGE_ROOF_HEIGHT + nbrFloors * FLOOR_HEIGHT;

        this.doors = new Doors(nbrFloors);
        // Place 0, the rightmost, is at 366 + (maxPassengers - 1) * 28, and the last place is at
        // 366, in the doorway. The cage therefore fills from the back.
        this.cageParking = new Parking(firstCagePlaceX + (maxPassengers - 1) * CAGE_PLACE_SPACING,
                                       CAGE_PLACE_SPACING, maxPassengers);
        this.entryParking = new Parking[nbrFloors];
        for (int floor = 0; floor < nbrFloors; floor++) {
            // Queue place 0 stands at x 326, 48 left of the entry door line. Later arrivals line
            // up 36 further left, and the queue never fills.
            entryParking[floor] = new Parking(ENTRY_DOOR_X - 16 - PASSENGER_WIDTH,
                                              QUEUE_PLACE_SPACING, Integer.MAX_VALUE);
        }
        this.y = floorY(0);
    }

    /** The y of the floor's slice (the top of its wall). */
    public int floorY(int floor) {
        // Floors count up from the bottom while y grows downwards: with 3 floors, floor 2 is at y
        // 34 and floor 0 at 244.
        return CAGE_ROOF_HEIGHT + (nbrFloors - 1 - floor) * FLOOR_HEIGHT;
    }

    /** The floor whose y is nearest the given y. */
    public int floorAt(int y) {
        // Rounds to the nearest floor, then clamps, so a cage between floors or beyond the shaft
        // still maps to a valid floor.
        final int fromTop = (int) Math.round((y - CAGE_ROOF_HEIGHT) / (double) FLOOR_HEIGHT);
        return Math.max(0, Math.min(nbrFloors - 1, nbrFloors - 1 - fromTop));
    }

    /** The cage's y. */
    public int getY() {
        return y;
    }

    public boolean levelWithFloor(int floor) {
        return y == floorY(floor);
    }

    public boolean levelWithCurrentFloor() {
        // Reads the volatile y once, so both uses see the same value while the cage moves.
        final int y = this.y;
        return y == floorY(floorAt(y));
    }

    public boolean doorsFullyOpenOnCurrentFloor() {
        return doors.fullyOpenOnFloor(floorAt(y));
    }

    /** Records that a passenger has found a fault. */
    public void errorDetected() {
        errorDetected = true;
    }

    public boolean isErrorDetected() {
        return errorDetected;
    }

    /** Moves the cage from one floor to another, one unit at a time; blocks until it is there. */
    public void moveLift(int fromFloor, int toFloor) {
        final int targetY = floorY(toFloor);
        final int dy = Integer.signum(targetY - floorY(fromFloor));
        // The cage is first put at fromFloor's y, whatever its y was. The loop stops one unit
        // short of the target, and the last assignment below lands the cage exactly on it. When
        // fromFloor equals toFloor, the loop does not run.
        for (int y = floorY(fromFloor); y != targetY; y += dy) {
            this.y = y;
            clock.delay(LIFT_STEP_DELAY);
        }
        this.y = targetY;
    }

    /** Opens the doors on the floor; blocks until they are fully open. */
    public void openDoors(int floor) {
        // 20 steps of 20 ms take about 400 ms of clock time to open fully; doors already open
        // return at once.
        while (!doors.step(floor, true)) {
            clock.delay(DOOR_STEP_DELAY);
        }
    }

    /** Closes the doors on the floor; blocks until they are closed. */
    public void closeDoors(int floor) {
        while (!doors.step(floor, false)) {
            clock.delay(DOOR_STEP_DELAY);
        }
    }
}

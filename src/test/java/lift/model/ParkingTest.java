/*
 * Checks Parking, built here with its rightmost place at x 100, places 10 apart and room for 3.
 * allocate gives the free place furthest right. It returns the same place again to an occupant
 * that already holds one, and it throws when every place is taken. reallocateToRight moves an
 * occupant to a place counted from the right, but only when that place is free.
 */
package lift.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The places where passengers stand: in the queue on each floor and in the cage. */
class ParkingTest {
    private final Object a = "a", b = "b", c = "c", d = "d";
    private final Parking parking = new Parking(100, 10, 3);

    @Test
    void placesAreGivenFromTheRightAndKeptUntilReleased() {
        assertEquals(100, parking.allocate(a));
        assertEquals(90, parking.allocate(b));
        assertEquals(100, parking.allocate(a));
        parking.release(a);
        // A second release of the same occupant changes nothing.
        parking.release(a);
        assertEquals(100, parking.allocate(c));
    }

    @Test
    void fullRowTakesNoMore() {
        parking.allocate(a);
        parking.allocate(b);
        parking.allocate(c);
        assertThrows(IllegalStateException.class, () -> parking.allocate(d));
        parking.release(b);
        assertEquals(90, parking.allocate(d));
    }

    @Test
    void occupantMovesRightOnlyToAFreePlace() {
        parking.allocate(a);
        parking.allocate(b);
        parking.allocate(c);
        // Place 0, at x 100, is held by a, so c stays at 80.
        assertEquals(80, parking.reallocateToRight(c, 0));

        parking.release(a);
        // b already holds place 1. After that c moves into the freed place 0 at 100, which leaves
        // 80 as the first free place for d.
        assertEquals(90, parking.reallocateToRight(b, 1));
        assertEquals(100, parking.reallocateToRight(c, 0));
        assertEquals(80, parking.allocate(d));
    }

    @Test
    void queueNeverFillsUp() {
        // Integer.MAX_VALUE places make the queue effectively unbounded, with places stepping 36
        // to the left: 300, 264, 228 and so on.
        Parking queue = new Parking(300, 36, Integer.MAX_VALUE);
        for (int i = 0; i < 20; i++) {
            assertEquals(300 - 36 * i, queue.allocate(i));
        }
    }
}

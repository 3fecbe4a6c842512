package lift.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of places to stand, numbered from the right: place i stands at x = rightmostX - i * spacing.
 * Each place holds at most one occupant, and each occupant at most one place.
 */
public class Parking {

    private final int rightmostX;
    private final int spacing;
    private final int nbrPlaces;

    /** occupant -> place number */
    private final Map<Object, Integer> places = new HashMap<>();

    /**
     * @param nbrPlaces number of places; {@code Integer.MAX_VALUE} for a row that never fills up
     */
    public Parking(int rightmostX, int spacing, int nbrPlaces) {
        this.rightmostX = rightmostX;
        this.spacing = spacing;
        this.nbrPlaces = nbrPlaces;
    }

    /**
     * Gives the occupant the rightmost free place, unless it already holds one.
     *
     * @return the x of the occupant's place
     * @throws IllegalStateException if every place is taken
     */
    public synchronized int allocate(Object occupant) {
        // An occupant that already holds a place keeps it, so repeated calls return the same x.
        Integer place = places.get(occupant);
        if (place == null) {
            // Searches from place 0, the rightmost, so the row fills from right to left.
            place = firstFreePlace(0, nbrPlaces);
            if (place < 0) {
                throw new IllegalStateException("all " + nbrPlaces + " places taken");
            }
            places.put(occupant, place);
        }
        return xOf(place);
    }

    /** Frees the occupant's place, if it holds one. */
    public synchronized void release(Object occupant) {
        places.remove(occupant);
    }

    /**
     * Moves the occupant to the rightmost free place right of its own, going no further right than
     * place {@code rightmostPlace} (0 allows every place).
     *
     * @return the x of the occupant's place, unchanged if no place further right is free
     */
    public synchronized int reallocateToRight(Object occupant, int rightmostPlace) {
        Integer current = places.get(occupant);
        if (current == null) {
            // An occupant with no place gets one, as allocate would give it.
            return allocate(occupant);
        }
        // Tries places rightmostPlace up to, but not including, current: with current 3 and
        // rightmostPlace 0, the first free one of 0, 1, 2 wins.
        int better = firstFreePlace(rightmostPlace, current);
        if (better >= 0) {
            places.put(occupant, better);
            return xOf(better);
        }
        return xOf(current);
    }

    /** The first free place in [from, to), or -1 if there is none. */
    private int firstFreePlace(int from, int to) {
        for (int place = from; place < to; place++) {
            // containsValue scans every occupant, so each place tried costs time linear in the
            // number of occupants.
            if (!places.containsValue(place)) {
                return place;
            }
        }
        return -1;
    }

    private int xOf(int place) {
        // With rightmostX 450 and spacing 28, place 2 stands at x 394.
        return rightmostX - place * spacing;
    }
}

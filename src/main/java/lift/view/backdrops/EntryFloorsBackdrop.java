package lift.view.backdrops;

import java.awt.Graphics2D;

import lift.model.LiftState;

/**
 * The entry floors, left of the shaft. Drawn at x 0, their corridor comes in from beyond the left
 * edge, and their walls end where the shaft begins, 26 pixels left of the right edge.
 */
public class EntryFloorsBackdrop extends Backdrop {

    private final int nbrFloors;

    public EntryFloorsBackdrop(int width, int nbrFloors) {
        // The height is one slice per floor; the roof strip above the top floor is not part of it.
        super(0, width, LiftState.FLOOR_HEIGHT * nbrFloors, true);
        this.nbrFloors = nbrFloors;
    }

    @Override
    protected void render(Graphics2D g) {
        for (int i = 0; i < nbrFloors; ++i) {
            g.setPaint(WALL_PAINT);
            g.fill(wall);

            g.setColor(FLOOR_COLOR);
            g.fill(floor);

            g.setColor(FLOOR_EDGE_COLOR);
            g.fill(floorEdge);

            g.setStroke(ACCENT_LINE_STROKE);
            g.draw(wallEdge);

            // Each pass shifts the same shapes one floor down, so a single set of shapes draws
            // every floor.
            g.translate(0, LiftState.FLOOR_HEIGHT);
        }
    }
}

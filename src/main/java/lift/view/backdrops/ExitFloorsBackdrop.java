/*
 * Paints nbrFloors identical floor slices stacked in a 256-wide image over a SHAFT_FLOOR_COLOR
 * background.
 */
package lift.view.backdrops;

import java.awt.Graphics2D;

import lift.model.LiftState;

public class ExitFloorsBackdrop extends Backdrop {

    private final int nbrFloors;

    public ExitFloorsBackdrop(int x, int nbrFloors) {
        super(x, 256, LiftState.FLOOR_HEIGHT * nbrFloors, false, true, SHAFT_FLOOR_COLOR);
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

            g.setPaint(SHORT_EDGE_PAINT);
            g.fill(shortEdge);

            // The translation accumulates, so each pass draws the same shapes one FLOOR_HEIGHT
            // lower; nbrFloors of 0 draws nothing.
            g.translate(0, LiftState.FLOOR_HEIGHT);
        }
    }
}

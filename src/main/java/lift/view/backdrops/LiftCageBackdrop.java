/*
 * Paints the lift cage: its back wall, floor and edges with a fading shadow below, then a roof
 * made by reusing the floor shapes one floor height higher. It passes byShaft false and no exit
 * flag to Backdrop, so SHAFT_WALL_W is 0 and SHAFT_WIDTH equals the width, shaftWidth + 26.
 */
package lift.view.backdrops;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;

import lift.model.LiftState;

import util.ui.ColorUtil;

public class LiftCageBackdrop extends Backdrop {

	private static final Color ROOF_COLOR = new Color(0x9c, 0x61, 0x14);
    private static final Color ROOF_EDGE_COLOR = ColorUtil.interpolateColor(0.15, ROOF_COLOR, Color.BLACK);
    private static final Color ROOF_EDGE_COLOR_DARK = ColorUtil.interpolateColor(0.3, ROOF_COLOR, Color.BLACK);
    private static final Color ROOF_EDGE_COLOR_DARKER = ColorUtil.interpolateColor(0.7, ROOF_COLOR, Color.BLACK);

    private static final Color SHORT_EDGE_COLOR_DARKER = ColorUtil.interpolateColor(0.50, FLOOR_EDGE_COLOR, Color.BLACK);

    /**
     * Fades vertically from gray at y 71 to its end colour at 71 + 78 = 149.
     */
    private static final Paint CAGE_SHADOW_PAINT = new GradientPaint(0, 71, Color.GRAY, 0, 71 + SHADOW_HEIGHT, ColorUtil.transparent(Color.GRAY));
    private static final Paint CAGE_SHORT_EDGE_PAINT = new LinearGradientPaint(
        0, 0, 26, 0,
       new float[] { 0, 1 },
       new Color[]{ SHORT_EDGE_COLOR_DARKER, SHORT_EDGE_COLOR_DARK });
    private static final Paint CAGE_ROOF_SHORT_EDGE_PAINT = new LinearGradientPaint(
        0, 0, 26, 0,
        new float[] { 0, 1 },
        new Color[] { ROOF_EDGE_COLOR_DARKER, ROOF_EDGE_COLOR_DARK });
    /**
     * The gradient vector runs from (1,0) to (0,1), so REFLECT repeats it as narrow diagonal
     * bands, with colour flat over the first quarter of each.
     */
    private static final Paint ROOF_TEXTURE = new LinearGradientPaint(
        1, 0, 0, 1,
        new float[] { 1f/4, 1 },
        new Color[] { ROOF_COLOR, ColorUtil.interpolateColor(0.2, ROOF_COLOR, Color.BLACK) },
        MultipleGradientPaint.CycleMethod.REFLECT);

    private final Shape shaftShadow;
    private final Shape rightShadow;

	public LiftCageBackdrop(int shaftWidth) {
		super(LiftState.CAGE_X, shaftWidth + 26, 217, false);

        // Both shadows start at y 79, the lower corner of the short edge, and reach SHADOW_HEIGHT
        // down; rightShadow slants 26 pixels right and down like the floor.
        this.shaftShadow = new Rectangle(0, 71 + 8, shaftWidth, SHADOW_HEIGHT);
        this.rightShadow = new Path2D.Double() {{
            moveTo(shaftWidth, 71 + 8);
            lineTo(shaftWidth, 71 + 8 + SHADOW_HEIGHT);
            lineTo(shaftWidth + 26, 71 + 8 + SHADOW_HEIGHT + 26);
            lineTo(shaftWidth + 26, 71 + 8 + 26);
            closePath();
        }};
	}

	@Override
	protected void render(Graphics2D g) {
        g.translate(0, LiftState.CAGE_ROOF_HEIGHT);
        g.setPaint(WALL_PAINT);
        g.fill(wall);

        // Shadows go after the wall but before the floor, so the floor and its edges cover the
        // overlapping top.
        g.setPaint(CAGE_SHADOW_PAINT);
        g.fill(shaftShadow);
        g.fill(rightShadow);

        g.setColor(FLOOR_COLOR);
        g.fill(floor);

        g.setColor(FLOOR_EDGE_COLOR);
        g.fill(floorEdge);

        g.setPaint(CAGE_SHORT_EDGE_PAINT);
        g.fill(shortEdge);

        g.setColor(FLOOR_EDGE_COLOR);
        g.setStroke(ACCENT_LINE_STROKE);
        g.draw(wallEdge);

        // Translations add up, so the origin is now CAGE_ROOF_HEIGHT - FLOOR_HEIGHT and the floor
        // shapes below serve as the roof.
        g.translate(0, - LiftState.FLOOR_HEIGHT);

        g.setPaint(ROOF_TEXTURE);
        g.fill(floor);

        g.setColor(ROOF_EDGE_COLOR);
        g.fill(floorEdge);

        g.setPaint(CAGE_ROOF_SHORT_EDGE_PAINT);
        g.fill(shortEdge);
	}
}

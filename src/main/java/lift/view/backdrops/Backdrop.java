/*
 * Builds the outlines of one floor-height slice of the building in an oblique view, where depth
 * shifts 26 pixels right and 26 down: a back wall, a floor parallelogram, an 8-pixel front edge
 * strip and its short left end. Subclasses fill these shapes with the shared paints in render, and
 * draw places the result at the stored x with the caller's y and scale.
 */
package lift.view.backdrops;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;

import util.ui.CachedScalableImage;
import util.ui.ColorUtil;

public abstract class Backdrop extends CachedScalableImage {

    public static final float ACCENT_LINE_STROKE_WIDTH = 0.5f;
    public static final Stroke ACCENT_LINE_STROKE = new BasicStroke(ACCENT_LINE_STROKE_WIDTH, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

    public static final Color FLOOR_EDGE_COLOR = new Color(0xbf, 0xb8, 0xaf);
    public static final Color SHORT_EDGE_COLOR_BRIGHT = ColorUtil.interpolateColor(0.05, FLOOR_EDGE_COLOR, Color.BLACK);
    public static final Color SHORT_EDGE_COLOR_DARK = ColorUtil.interpolateColor(0.15, FLOOR_EDGE_COLOR, Color.BLACK);
    public static final Color FLOOR_COLOR = ColorUtil.interpolateColor(0.75, FLOOR_EDGE_COLOR, Color.WHITE);
    public static final Color SHAFT_COLOR = new Color(.65f, .65f, .7f);
    public static final Color SHAFT_FLOOR_COLOR = ColorUtil.interpolateColor(0.15, SHAFT_COLOR, Color.WHITE);

    public static final int SHADOW_HEIGHT = 78;

    /**
     * The gradient runs vertically from y -26 to 79, a span of 105, so the white stop falls at y
     * -26 + 78 = 52; REPEAT restarts the gray-to-white run every 105 pixels down.
     */
    protected static final Paint WALL_PAINT = new LinearGradientPaint(
        0, -26, 0, 79,
        new float[] { 0, 78.0f/105.0f },
        new Color[] { Color.LIGHT_GRAY, Color.WHITE },
        MultipleGradientPaint.CycleMethod.REPEAT);

    /**
     * Horizontal gradient over x 0 to 26, which matches the depth of shortEdge when SHAFT_WALL_W
     * is 0.
     */
    protected static final Paint SHORT_EDGE_PAINT = new LinearGradientPaint(
        0, 0, 26, 0,
        new float[] { 0, 1 },
        new Color[] { SHORT_EDGE_COLOR_DARK, SHORT_EDGE_COLOR_BRIGHT });

    protected final Shape wall;
    protected final Shape wallEdge;
    protected final Shape floor;
    protected final Shape floorEdge;
    protected final Shape shortEdge;
    private final int x;

    protected Backdrop(int x, int width, int height, boolean byShaft) {
        this(x, width, height, byShaft, false, null);
    }

    protected Backdrop(int x, int width, int height, boolean byShaft, final boolean isExitFloor, Color bgColor) {
        super(width, height, bgColor);

        this.x = x;
        // Worked values: byShaft gives -27, 1 and width + 27, putting the wall's right side at
        // width - 26; an exit floor gives 0, 1 and width + 27, right side width + 1; neither gives
        // 0, -26 and width, right side width - 26.
        final int SHAFT_WALL_W = byShaft ? -1 - 26 : 0;
        final int WALL_RIGHT_GAP_W = byShaft || isExitFloor ? 1 : -26;
        final int SHAFT_WIDTH = width + WALL_RIGHT_GAP_W + 26;

        this.wall = new Path2D.Double() {{
            moveTo(SHAFT_WALL_W, -26);
            lineTo(SHAFT_WALL_W + 26, 0);
            lineTo(SHAFT_WALL_W + SHAFT_WIDTH - 26, 0);
            lineTo(SHAFT_WALL_W + SHAFT_WIDTH - 26, 72);
            lineTo(SHAFT_WALL_W, 72);
            closePath();
        }};

        // Left open, so it is only stroked: the wall's right edge from y 0 to 71, then a diagonal
        // 26 pixels right and down.
        this.wallEdge = new Path2D.Double() {{
            moveTo(width - 26, 0);
            lineTo(width - 26, 71);
            lineTo(width, 97);
        }};

        this.floor = new Path2D.Double() {{
            moveTo(SHAFT_WALL_W, 71);
            lineTo(SHAFT_WALL_W + 26, 71 + 26);
            lineTo(SHAFT_WALL_W + SHAFT_WIDTH, 71 + 26);
            lineTo(SHAFT_WALL_W + SHAFT_WIDTH - 26, 71);
            closePath();
        }};

        this.floorEdge = new Path2D.Double() {{
            moveTo(SHAFT_WALL_W, 71);
            lineTo(SHAFT_WALL_W, 71 + 8);
            lineTo(SHAFT_WALL_W + 26, 71 + 26 + 8);
            lineTo(SHAFT_WALL_W + width + 26 + 1, 71 + 26 + 8);
            lineTo(SHAFT_WALL_W + width + 26 + 1, 71 + 26);
            lineTo(SHAFT_WALL_W + 26, 71 + 26);
            closePath();
        }};

        this.shortEdge = new Path2D.Double() {{
            moveTo(SHAFT_WALL_W, 71);
            lineTo(SHAFT_WALL_W, 71 + 8);
            lineTo(SHAFT_WALL_W + 26, 71 + 26 + 8);
            lineTo(SHAFT_WALL_W + 26, 71 + 26);
            closePath();
        }};
    }

    public void draw(Graphics2D g, double scale, int y) {
        super.draw(g, x, y, scale);
    }
}

package wash.simulation.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import util.ui.CachedScalableImage;
import util.ui.RoundedGradientParams;

/**
 * The front of the machine: a metal cover with the control panel at the
 * top and a round hole through which the barrel is seen. It is drawn on top
 * of the barrel contents and below the hatch. Once it has been rendered at a
 * new scale, its component is repainted.
 */
public class MachineCover extends CachedScalableImage {
	public static final Color METAL_BRIGHT = new Color(0.96f, 0.97f, 0.98f);
	public static final Color METAL_INTERMEDIATE = new Color(0.82f, 0.84f, 0.87f);
	public static final Color METAL_DARK = new Color(0.52f, 0.55f, 0.60f);

	/** The machine's size, as in WashingView. */
	private static final int WIDTH = 500;
	private static final int HEIGHT = 600;
	private static final RoundRectangle2D FRONT = new RoundRectangle2D.Double(0, 0, WIDTH, HEIGHT, 40, 40);
	/** The panel behind the display and the program buttons. */
	private static final RoundRectangle2D CONTROL_PANEL = new RoundRectangle2D.Double(20, 14, 460, 112, 20, 20);
	/** Width of the rounded rim around the barrel opening. */
	private static final int RIM_WIDTH = 14;

	private final Component toBeRepainted;

	public MachineCover(final Component toBeRepainted) {
		super(WIDTH, HEIGHT);
		this.toBeRepainted = toBeRepainted;
	}

	@Override
	protected void render(final Graphics2D g) {
		final Area front = new Area(FRONT);
		// The barrel opening is cut out so that the barrel contents drawn below show through.
		front.subtract(new Area(Hatch.BARREL_PERIMETER));
		g.setPaint(new GradientPaint(0, 0, METAL_BRIGHT, 0, HEIGHT, METAL_INTERMEDIATE));
		g.fill(front);

		// the rim around the opening, dark at the inner edge and bright at the outer one
		final double cx = Hatch.BARREL_PERIMETER.getCenterX();
		final double cy = Hatch.BARREL_PERIMETER.getCenterY();
		final double innerRadius = Hatch.BARREL_PERIMETER.getWidth() / 2;
		final double outerRadius = innerRadius + RIM_WIDTH;
		final Area rim = new Area(new Ellipse2D.Double(cx - outerRadius, cy - outerRadius,
				2 * outerRadius, 2 * outerRadius));
		// A ring from the opening out to RIM_WIDTH beyond it.
		rim.subtract(new Area(Hatch.BARREL_PERIMETER));
		// The share of the gradient radius that lies inside the opening, where the ring is not
		// filled.
		final float innerFraction = (float) (innerRadius / outerRadius);
		g.setPaint(new RoundedGradientParams(METAL_DARK, METAL_BRIGHT, 6, innerFraction, 1 - innerFraction)
				.createRadialGradientPaint((float) cx, (float) cy, (float) outerRadius));
		g.fill(rim);

		g.setPaint(new GradientPaint(0, (float) CONTROL_PANEL.getMinY(), METAL_INTERMEDIATE,
				0, (float) CONTROL_PANEL.getMaxY(), METAL_DARK));
		g.fill(CONTROL_PANEL);

		g.setColor(METAL_DARK);
		g.setStroke(new BasicStroke(2f));
		// Inset by 1 so that the 2-pixel stroke, centred on the outline, stays within the image.
		g.draw(new RoundRectangle2D.Double(1, 1, WIDTH - 2, HEIGHT - 2, 40, 40));
	}

	@Override
	protected void onRescalingCompleted() {
		// Run once the image at the new scale is ready, so the component shows it.
		toBeRepainted.repaint();
	}
}

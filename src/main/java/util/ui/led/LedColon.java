/*
 * Draws a two-dot LED colon: setColors builds one radial gradient per dot for the tone's lit and
 * dimmed colours, and paint fills each dot with the set that matches the active flag.
 */
package util.ui.led;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Ellipse2D;

/**
 * Two LED dots between digit pairs; always lit unless dimmed.
 */
public class LedColon extends LedPanel.Item {
	private static final int WIDTH = 180;
	private static final int DOT_DIAMETER = 100;
	/** The dots sit between the digits' segment rows. */
	private static final Ellipse2D[] DOTS = {
			new Ellipse2D.Double(40, 190, DOT_DIAMETER, DOT_DIAMETER),
			new Ellipse2D.Double(40, 500, DOT_DIAMETER, DOT_DIAMETER) };

	private Paint[] activePaints;
	private Paint[] dimmedPaints;

	public LedColon() {
		super(WIDTH);
	}

	@Override
	protected void setColors(LedPanel.Tone tone) {
		activePaints = paints(tone.active);
		dimmedPaints = paints(tone.dimmed);
	}

	private static Paint[] paints(Color color) {
		Paint[] paints = new Paint[DOTS.length];
		for (int i = 0; i < DOTS.length; i++) {
			// The gradient radius is DOT_DIAMETER, twice the dot's radius, so the colour holds for
			// 30 units from the centre and the dot's edge, at 50 units, is only halfway to black.
			paints[i] = new RadialGradientPaint((float) DOTS[i].getCenterX(), (float) DOTS[i].getCenterY(),
					DOT_DIAMETER, new float[] { 0.3f, 1f }, new Color[] { color, Color.BLACK });
		}
		return paints;
	}

	@Override
	protected void paint(Graphics2D g2, boolean active) {
		for (int i = 0; i < DOTS.length; i++) {
			// Index i pairs each dot with the paint centred on it.
			g2.setPaint(active ? activePaints[i] : dimmedPaints[i]);
			g2.fill(DOTS[i]);
		}
	}
}

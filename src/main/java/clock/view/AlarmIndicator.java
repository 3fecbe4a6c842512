/*
 * Draws the alarm indicator as a bell with a round clapper below it, filled in one colour.
 * setColors keeps the active and dimmed colours of the panel's tone, and paint fills both shapes
 * with the one that matches its active flag.
 */
package clock.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import util.ui.led.LedPanel;

/**
 * The alarm indicator of the clock's status panel: an LED bell, dimmed while the alarm blinks.
 */
class AlarmIndicator extends LedPanel.Item {
	private static final int WIDTH = 700;

	/**
	 * Symmetric about x 350, from its top at y 80 to a flat rim at y 620, within the 700-unit
	 * width; the clapper starts 10 units below the rim.
	 */
	private static final Path2D BELL = new Path2D.Double() {{
		moveTo(350, 80);
		curveTo(190, 80, 160, 220, 160, 380);
		curveTo(160, 500, 120, 560, 60, 620);
		lineTo(640, 620);
		curveTo(580, 560, 540, 500, 540, 380);
		curveTo(540, 220, 510, 80, 350, 80);
		closePath();
	}};
	private static final Ellipse2D CLAPPER = new Ellipse2D.Double(280, 630, 140, 110);

	private Color activeColor;
	private Color dimmedColor;

	AlarmIndicator() {
		super(WIDTH);
	}

	@Override
	protected void setColors(LedPanel.Tone tone) {
		activeColor = tone.active;
		dimmedColor = tone.dimmed;
	}

	@Override
	protected void paint(Graphics2D g2, boolean active) {
		g2.setColor(active ? activeColor : dimmedColor);
		g2.fill(BELL);
		g2.fill(CLAPPER);
	}
}

package wash.simulation.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import util.ImmutablePoint;
import wash.simulation.view.autogen.SparkleData;

/**
 * A twinkle on clean clothes: a small star at a point of the clothes that
 * flashes now and then once the program has finished.
 */
public class Sparkle {
	public static final Sparkle[] SHIRT_SPARKLE = sparkles(SparkleData.SHIRT_SPARKLE_POINTS);
	public static final Sparkle[] SOCKS_SPARKLE = sparkles(SparkleData.SOCKS_SPARKLE_POINTS);

	/** Each sparkle flashes once in this period, for FLASH_MILLIS. */
	private static final long PERIOD_MILLIS = 3000;
	private static final long FLASH_MILLIS = 400;
	/** Half the length of a star's rays at the top of a flash. */
	private static final double MAX_SIZE = 7;
	private static final Color COLOR = new Color(1f, 1f, 1f, 0.9f);

	private final ImmutablePoint point;
	/** Milliseconds from the end of the program to this sparkle's first flash. */
	private final long delay;

	private Sparkle(final ImmutablePoint point, final long delay) {
		this.point = point;
		this.delay = delay;
	}

	/** One sparkle for each point, their flashes spread over the period. */
	private static Sparkle[] sparkles(final ImmutablePoint[] points) {
		final Sparkle[] sparkles = new Sparkle[points.length];
		for (int i = 0; i < points.length; i++) {
			// Delays of i * 389 mod 3000: 0, 389, 778, ..., and the ninth sparkle at 112.
			sparkles[i] = new Sparkle(points[i], i * 389L % PERIOD_MILLIS);
		}
		return sparkles;
	}

	/**
	 * Draws this sparkle if it is flashing.
	 *
	 * @param g           graphics, in the coordinates of the clothes
	 * @param rotation    the rotation of the clothes
	 * @param now         the current time, in ms
	 * @param finishTime  the time at which the program finished, in ms
	 */
	public void draw(final Graphics2D g, final AffineTransform rotation, final long now, final long finishTime) {
		final long t = now - finishTime - delay;
		// Nothing before the first flash, and nothing after the first 400 ms of each period.
		if (t < 0 || t % PERIOD_MILLIS >= FLASH_MILLIS) {
			return;
		}
		// A half sine wave: 0 at the start, the full 7 at 200 ms and 0 again at 400 ms.
		final double size = MAX_SIZE * Math.sin(Math.PI * (t % PERIOD_MILLIS) / FLASH_MILLIS);
		// Moves the point to where the rotated clothes are.
		final Point2D p = rotation.transform(new Point2D.Double(point.x(), point.y()), null);
		final double x = p.getX();
		final double y = p.getY();
		// Inner corners at a quarter of the ray length give a thin four-pointed star.
		final double w = size / 4;
		final Path2D star = new Path2D.Double();
		star.moveTo(x, y - size);
		star.lineTo(x + w, y - w);
		star.lineTo(x + size, y);
		star.lineTo(x + w, y + w);
		star.lineTo(x, y + size);
		star.lineTo(x - w, y + w);
		star.lineTo(x - size, y);
		star.lineTo(x - w, y - w);
		star.closePath();
		g.setColor(COLOR);
		g.fill(star);
	}
}

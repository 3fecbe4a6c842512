package wash.simulation.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Bubbles that appear at the bottom of some water at a given interval,
 * rise, and burst at its surface.
 */
public class Bubbles {
	/** Rising speed, in pixels per second at scale 1. */
	private static final double RISING_SPEED = 60;
	private static final double MIN_RADIUS = 2;
	private static final double MAX_RADIUS = 6;
	private static final Color COLOR = new Color(1f, 1f, 1f, 0.7f);

	private static final class Bubble {
		double x, y;
		final double radius, wobblePhase;

		Bubble(final double x, final double y, final double radius, final double wobblePhase) {
			this.x = x;
			this.y = y;
			this.radius = radius;
			this.wobblePhase = wobblePhase;
		}
	}

	private final int millisBetweenBubbles;
	private final float size;
	private final List<Bubble> bubbles = new ArrayList<>();
	private long lastUpdate = -1;
	private long lastBubble = -1;

	/**
	 * @param millisBetweenBubbles  time between two new bubbles
	 * @param size                  radius factor of the bubbles
	 */
	public Bubbles(final int millisBetweenBubbles, final float size) {
		this.millisBetweenBubbles = millisBetweenBubbles;
		this.size = size;
	}

	/**
	 * Moves the bubbles up, bursts those that reach the surface, and, when
	 * producing, adds a new bubble if it is time for one.
	 *
	 * @param x          left edge of the area where bubbles appear
	 * @param bottom     bottom edge of that area
	 * @param width      width of that area
	 * @param height     height of that area
	 * @param surfaceY   the water surface, where bubbles burst
	 * @param producing  whether new bubbles appear
	 * @param scale      scale of sizes and speeds
	 * @return           whether a bubble burst
	 */
	public boolean update(final int x, final int bottom, final int width, final int height, final double surfaceY,
			final boolean producing, final float scale) {
		final long now = System.currentTimeMillis();
		// The first call has no previous time, so bubbles do not move on it.
		final double seconds = lastUpdate < 0 ? 0 : (now - lastUpdate) / 1000.0;
		lastUpdate = now;
		boolean burst = false;
		for (final Iterator<Bubble> it = bubbles.iterator(); it.hasNext(); ) {
			final Bubble bubble = it.next();
			bubble.y -= RISING_SPEED * scale * seconds;
			// The sideways step is applied per call, not scaled by the elapsed seconds; its phase
			// follows the height, so a bubble sways as it rises.
			bubble.x += 0.5 * scale * Math.sin(bubble.wobblePhase + bubble.y / (8 * scale));
			// A bubble bursts once its top reaches the surface; several may burst in one call, but
			// only one true is returned.
			if (bubble.y - bubble.radius <= surfaceY) {
				it.remove();
				burst = true;
			}
		}
		// With lastBubble at -1 the first producing call adds a bubble at once; at most one is
		// added per call, however long the gap.
		if (producing && now - lastBubble >= millisBetweenBubbles) {
			lastBubble = now;
			final ThreadLocalRandom random = ThreadLocalRandom.current();
			// Random position within the area, and a radius of size * scale * [2, 6).
			bubbles.add(new Bubble(x + random.nextDouble() * width, bottom - random.nextDouble() * height,
					size * scale * random.nextDouble(MIN_RADIUS, MAX_RADIUS), random.nextDouble(2 * Math.PI)));
		}
		return burst;
	}

	/** Draws the outlines of the bubbles, with the caller's stroke, and a highlight of the given size. */
	public void draw(final Graphics2D g, final float scale) {
		g.setColor(COLOR);
		for (final Bubble bubble : bubbles) {
			g.draw(new Ellipse2D.Double(bubble.x - bubble.radius, bubble.y - bubble.radius,
					2 * bubble.radius, 2 * bubble.radius));
			// The highlight fits in a scale-by-scale box whose corner is half a radius up and left
			// of the centre.
			g.fill(new Ellipse2D.Double(bubble.x - bubble.radius / 2, bubble.y - bubble.radius / 2, scale, scale));
		}
	}

	public boolean isEmpty() {
		return bubbles.isEmpty();
	}
}

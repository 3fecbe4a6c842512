/*
 * Animated stick-figure passenger whose current frame index and anger blend level are held in
 * volatile fields, so setters such as animateAnger can run on one thread while draw methods run on
 * another. Frames below 28 are drawn from the colour config's cached bitmaps, and higher frames
 * are drawn as vectors. The blend moves each point of the current frame toward frame 27 and tilts
 * the figure. Shadows, colour and caching are left to the AnimationConfig picked when the object
 * is created.
 */
package lift.view.passenger;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import lift.view.autogen.AnimationFrames;

import util.SimulationClock;

public class Animation {
  private final SimulationClock clock;
  private final AnimationConfig config = AnimationConfig.pick();

  /**
   * One pose made of at least seven points: point 0 centres a filled head of radius 5, and the
   * rest form two polylines, 1-2-3-4 and 5-2-6, that meet at point 2.
   */
  public static class Frame {
    private static final int HEAD_RADIUS = 5;

    private final Point2D[] points;
    private final Ellipse2D head;
    private final Path2D body;
    public final Rectangle bounds;

    public Frame(Point2D... points) {
      this.points = points;
      head = new Ellipse2D.Double(
        points[0].getX() - HEAD_RADIUS, points[0].getY() - HEAD_RADIUS,
        2 * HEAD_RADIUS, 2 * HEAD_RADIUS);
      body = new Path2D.Double() {{
        moveTo(points[1].getX(), points[1].getY());
        lineTo(points[2].getX(), points[2].getY());
        lineTo(points[3].getX(), points[3].getY());
        lineTo(points[4].getX(), points[4].getY());
        moveTo(points[5].getX(), points[5].getY());
        lineTo(points[2].getX(), points[2].getY());
        lineTo(points[6].getX(), points[6].getY());
      }};
      // Integer rectangle covering head and body, in frame coordinates; the cached images are
      // sized from it.
      bounds = body.getBounds().union(head.getBounds());
    }

    /**
     * Linear blend per point toward frame 27, which must have at least as many points as this
     * frame. For example, x 10 and angry x 20 at 0.25 give 12.5; 0 returns this pose's points and
     * 1 returns the angry pose's points.
     */
    public Frame interpolatedToAngry(float interpolation) {
      Frame angryFrame = AnimationFrames.FRAMES[27];
      Point2D[] interpolatedPoints = new Point2D[points.length];
      for (int i = 0; i < interpolatedPoints.length; i++) {
        interpolatedPoints[i] = new Point2D.Double(
          points[i].getX() * (1f - interpolation) + angryFrame.points[i].getX() * interpolation,
          points[i].getY() * (1f - interpolation) + angryFrame.points[i].getY() * interpolation
        );
      }
      return new Frame(interpolatedPoints);
    }

    public final void draw(Graphics2D g) {
      g.draw(body); g.fill(head);
    }
  }

  /**
   * Volatile so that writes from a thread that changes frames become visible to drawing on other
   * threads.
   */
  private volatile int frameIndex = 0;
  private volatile float interpolation = 0f;

  public Animation(SimulationClock clock) {
    this.clock = clock;
  }

  public void drawPassengerBitmap(Graphics2D g, double dx, double dy, double scale) {
    // Read once into a local, so the range check and the lookup use the same index even if
    // setFrame runs concurrently.
    int frameIndex = this.frameIndex;
    if (frameIndex < 28) {
      config.drawPassengerBitmap(g, frameIndex, dx, dy, scale);
    } else {
      config.drawPassenger(g, AnimationFrames.FRAMES[frameIndex], 0, dx, dy);
    }
  }

  public void drawInterpolatedPassenger(Graphics2D g, double dx, double dy) {
    // The tilt is -0.15 times sin(interpolation times pi): zero at 0 and 1, and a peak of -0.15
    // radians at 0.5, applied about point (16, 60).
    config.drawPassenger(g, AnimationFrames.FRAMES[frameIndex].interpolatedToAngry(interpolation), -0.15 * (Math.sin(interpolation * Math.PI)), dx, dy);
  }

  public void drawShadowBitmap(Graphics2D g, double dx, double dy, double scale) {
    int frameIndex = this.frameIndex;
    // Frames from 28 on use the shadow bitmap of frame 22.
    int index = frameIndex < 28 ? frameIndex : 22;
    config.drawShadowBitmap(g, index, dx, dy, scale);
  }

  public void drawYellingShadowBitmap(Graphics2D g, double dx, double dy, double scale, float alpha) {
    if (interpolation > 0.5f) {
      // The original composite is restored so that later drawing with g is not made translucent.
      Composite originalComposite = g.getComposite();
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      config.drawShadowBitmap(g, 27, dx, dy, scale);
      g.setComposite(originalComposite);
    }
  }

  public void setFrame(int frameIndex) {
    this.frameIndex = frameIndex;
  }

  public void advance(int frames) {
    // Wraps within 0 to 15; for example, frame 14 advanced by 3 becomes 1.
    setFrame((this.frameIndex + frames) % 16);
  }

  public int currentFrame() {
    return frameIndex;
  }

  public void interpolateToAngry(float interpolation) {
    this.interpolation = interpolation;
  }

  /**
   * Blocks the caller, running one clock.delay(holdTime) per entry, so the whole call lasts
   * sequence.length holds and leaves the last frame set.
   */
  public void animateAnger(int[] sequence, long holdTime) {
    for (int frameIndex : sequence) {
      setFrame(frameIndex);
      clock.delay(holdTime);
    }
  }

  /**
   * Taken from the frame's own bounds, so it holds no drawing offset.
   */
  public double leftMostPoint() {
    return AnimationFrames.FRAMES[frameIndex].bounds.getMinX();
  }

  public double rightMostPoint() {
    return AnimationFrames.FRAMES[frameIndex].bounds.getMaxX();
  }
}

/*
 * Colour variant of the passenger drawing, with four fixed configs handed out through a RandomSet
 * by pick. Each config holds one cached bitmap per animation frame, stroked in its colour. The
 * black blurred shadow bitmaps are static and shared by all configs, since colour does not affect
 * them. Vector drawing translates, rotates about (16, 60) and restores the caller's transform, so
 * calls leave g's transform unchanged.
 */
package lift.view.passenger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lift.view.autogen.AnimationFrames;

import util.RandomSet;
import util.ui.CachedScalableImage;
import util.ui.ColorUtil;

class AnimationConfig {

  /**
   * ceil(1.5) gives a 2-pixel margin on each side of a frame's bounds, leaving room for the stroke
   * drawn beyond the geometry.
   */
  static final int RENDERING_MARGIN = (int) Math.ceil(1.5);
  /**
   * Quadrilateral in frame coordinates, applied only to frames 16 to 22, that keeps the shadow to
   * a wedge at the left of the figure.
   */
  private static final Shape CLIP_FOR_STANDING_SHADOW =
    new Path2D.Double() {{
      moveTo(0, 0);
      lineTo(32, 0);
      lineTo(9.6, 60);
      lineTo(0, 60);
      closePath();
    }};

  private static final CachedScalableImage[] SHADOWS =
    IntStream.range(0, AnimationFrames.FRAMES.length).mapToObj(ShadowImage::new)
  .toArray(CachedScalableImage[]::new);

  private static final RandomSet<AnimationConfig> CONFIGS = new RandomSet<>(
    new AnimationConfig(new Color(0x00, 0x00, 0x00)),
    new AnimationConfig(new Color(0x00, 0x00, 0xe0)),
    new AnimationConfig(new Color(0x00, 0x70, 0x00)),
    new AnimationConfig(new Color(0xd0, 0x00, 0x00))
  );

  public static AnimationConfig pick() {
    return CONFIGS.pick();
  }

  private final Color color;
  /**
   * Built per instance because each bitmap is rendered in this config's colour.
   */
  private final CachedScalableImage[] images =
    Stream.of(AnimationFrames.FRAMES).map(PassengerImage::new)
      .toArray(CachedScalableImage[]::new);

  private AnimationConfig(Color color) {
    this.color = color;
  }

  public final void drawPassengerBitmap(Graphics2D g, int imageIndex, double dx, double dy, double scale) {
    images[imageIndex].draw(g, dx, dy, scale);
  }

  public final void drawPassenger(Graphics2D g, Animation.Frame frame, double rotation, double dx, double dy) {
    AffineTransform transform = g.getTransform();

    g.translate(dx, dy);
    // Rotation is about (16, 60) in frame coordinates, after the translate, so the figure pivots
    // there.
    g.rotate(rotation, 16, 60);

    g.setColor(color);
    frame.draw(g);

    g.setTransform(transform);
  }

  public final void drawShadowBitmap(Graphics2D g, int index, double dx, double dy, double scale) {
    SHADOWS[index].draw(g, dx, dy, scale);
  }


  /**
   * Bitmap of one frame, padded by RENDERING_MARGIN on every side.
   */
  private class PassengerImage extends CachedScalableImage {
    private final Animation.Frame frame;
    private final int dx, dy;

    private PassengerImage(Animation.Frame frame) {
      super(
        frame.bounds.width + 2 * RENDERING_MARGIN,
        frame.bounds.height + 2 * RENDERING_MARGIN
      );
      this.frame = frame;
      // Top-left of the padded box in frame coordinates: for bounds.x 3, dx is 1, so render's
      // translate by -1 puts x 3 at pixel 2 and draw adds 1 back to place the bitmap where the
      // vector frame would fall.
      dx = frame.bounds.x - RENDERING_MARGIN;
      dy = frame.bounds.y - RENDERING_MARGIN;
    }

    @Override
    protected void render(Graphics2D g) {
      g.setStroke(PassengerView.WALKER_STROKE);
      g.setColor(color);
      g.translate(-dx, -dy);
      frame.draw(g);
    }

    @Override
    public void draw(Graphics2D g, double dx, double dy, double scale) {
      super.draw(g, dx + this.dx, dy + this.dy, scale);
    }
  }


  /**
   * Soft shadow bitmap of one frame, stroked with a fading black gradient, blurred and then
   * flattened vertically.
   */
  private static class ShadowImage extends CachedScalableImage {
    private final BufferedImage shadow;
    private final double dx, dy;

    private static final double SCALE = 0.26;
    private static final double SHEAR_X = 1.f;
    private static final AffineTransform SHEAR_TRANSFORM = AffineTransform.getShearInstance(SHEAR_X, 0f);
    private static final RenderingHints RENDERING_HINTS = new RenderingHints(Map.of(
      RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED,
      RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE,
      RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR
    ));
    // A convolution for smoothing the gradient - it is necessary to smooth the gradient
    // to counteract discretization at a particular resolution. Otherwise, the
    // gradient appears snappy at very low resolutions, even though it is smooth at larger resolutions.
    private static final float[] SMOOTHING_COEFFICIENTS = {
      1/22f, 2/22f, 3/22f, 2/22f, 1/22f,
      1/22f, 2/22f, 3/22f, 2/22f, 1/22f,
      0/22f, 1/22f, 2/22f, 1/22f, 0/22f,
      0/22f, 0/22f, 0/22f, 0/22f, 0/22f,
      0/22f, 0/22f, 0/22f, 0/22f, 0/22f
    };
    /**
     * EDGE_ZERO_FILL writes zero to the 2-pixel border, which the padding keeps clear of the
     * figure. The weights add up to 22/22, so overall opacity is kept.
     */
    private static final BufferedImageOp SMOOTH = new ConvolveOp(new Kernel(5, 5, SMOOTHING_COEFFICIENTS), ConvolveOp.EDGE_ZERO_FILL, RENDERING_HINTS);
    /**
     * Gradient in frame coordinates, from opaque black at (64, 60) to 5% alpha at (16, 0).
     */
    private static final Paint SHADOW_PAINT = new LinearGradientPaint(
      64, 60,
      16, 0,
      new float[] { 0f, 1f}, new Color[] {
      Color.BLACK, ColorUtil.colorWithAlpha(Color.BLACK, 0.05f)
    });
    private static final Stroke SHADOW_STROKE = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    private static final int PADDING = 6;

    private ShadowImage(int index) {
      // For a height of 60, the cached height is ceil(15.6 + 3.12) = 19, which fits the 0.26
      // vertical scale used in render.
      super(
        AnimationFrames.FRAMES[index].bounds.width + PADDING,
        (int) Math.ceil(AnimationFrames.FRAMES[index].bounds.height * SCALE + 3.12),
        SHEAR_TRANSFORM
      );
      Animation.Frame frame = AnimationFrames.FRAMES[index];
      Rectangle bounds = frame.bounds;

      boolean standing = index >= 16 && index <= 22;

      double shadowShiftX = standing ? 1f : 0f;
      double shadowShiftY = standing ? -1f : 0f;

      // Places the flattened shadow relative to the figure: for a frame that is not in 16 to 22,
      // with bounds.y 0 and height 60, dx is bounds.x - 15.6 - 6 - 1.5 and dy is 44.4 - 1.56 =
      // 42.84.
      dx = shadowShiftX + bounds.x - bounds.height * SCALE - PADDING - 1.5;
      dy = shadowShiftY + bounds.y + bounds.height * (1 - SCALE) - 1.56;

      int width = bounds.width + PADDING * 2;
      int height = bounds.height + PADDING * 2;
      shadow = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      BufferedImage smoothed = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = shadow.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Puts the bounds' top-left at (PADDING, PADDING) inside a buffer that is 2 times PADDING
      // larger in each direction.
      g.translate(PADDING - bounds.x, PADDING - bounds.y);
      if (standing) {
        g.clip(CLIP_FOR_STANDING_SHADOW);
      }
      g.setStroke(SHADOW_STROKE);
      g.setPaint(SHADOW_PAINT);
      frame.draw(g);
      g.dispose();
      // ConvolveOp cannot filter an image into itself, so the blur alternates between the two
      // buffers. Two passes leave the result in shadow.
      SMOOTH.filter(shadow, smoothed);
      SMOOTH.filter(smoothed, shadow);
    }

    @Override
    protected void render(Graphics2D g) {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      // SHEAR_X is 1, so x is unchanged and only y is squashed to 26%. Bilinear interpolation
      // keeps the downscaled blur smooth.
      g.scale(SHEAR_X, SCALE);
      g.drawImage(shadow, 0, 0, null);
    }

    @Override
    public void draw(Graphics2D g, double dx, double dy, double scale) {
      super.draw(g, dx + this.dx, dy + this.dy, scale);
    }
  }
}

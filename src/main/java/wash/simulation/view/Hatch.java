/*
 * Draws a washing-machine hatch that swings open by faking perspective: the drawing is squeezed
 * horizontally by the cosine of the opening angle and stretched vertically by a share of its sine.
 * The fully closed and fully open hatches are pre-rendered into two cached scalable images whose
 * render callbacks call drawHatch and whose rescaling callbacks repaint the given component, while
 * any openness in between is drawn live. getWindowMask applies the same transform to the glass
 * shape so content behind it lines up with the frame. getTrickleArea builds a water stream clipped
 * by the rim, timed from its own first call.
 */
package wash.simulation.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import util.ui.CachedScalableImage;
import util.ui.FrameTimer;

public class Hatch
{	
	 
	public static final int WINDOW_DIAMETER   = 280;
	public static final int WINDOW_RADIUS     = WINDOW_DIAMETER / 2;
	public static final int BARREL_DIAMETER   = 330;
	
	public static final int HATCH_DIAMETER  = 390;
	public static final int CLOTHES_WIDTH   = 224;
	public static final int CLOTHES_HEIGHT  = 224;
	
	private static final double MAX_OPEN_RADIANS   = 0.55;
	private static final long TRICKLE_INITIAL_TIME = 1000L;

	public final static int PERSPECTIVE_DX = 20; 
	public final static double PERSPECTIVE_DY_FACTOR = 0.083;
	/**
	 * Half the height the hatch gains when fully open: 390 * 0.083 * sin(0.55) / 2 ≈ 8.46, so ceil
	 * gives a 9 pixel margin above and below.
	 */
	public static final double WINDOW_PERSPECTIVE_MARGIN_Y =
		HATCH_DIAMETER * PERSPECTIVE_DY_FACTOR * Math.sin (MAX_OPEN_RADIANS) / 2.0;	
	
	public static final Rectangle HATCH_WINDOW_RECT = new Rectangle(110, 200, WINDOW_DIAMETER, WINDOW_DIAMETER);
	/**
	 * Hatch square of 390 at (55, 145), placed so the 280 window at (110, 200) sits centred in it,
	 * with 55 pixels of frame on each side.
	 */
	public static final Rectangle BOUNDS = new Rectangle(55,  HATCH_WINDOW_RECT.y - 55,  HATCH_DIAMETER, HATCH_DIAMETER);
	
	/**
	 * Centred on the window: 25 pixels larger on each side, giving (85, 175) with centre (250,
	 * 340).
	 */
	public static final Ellipse2D BARREL_PERIMETER = new Ellipse2D.Double(
			HATCH_WINDOW_RECT.x - (BARREL_DIAMETER - WINDOW_DIAMETER)/2,
			HATCH_WINDOW_RECT.y - (BARREL_DIAMETER - WINDOW_DIAMETER)/2,
			BARREL_DIAMETER, BARREL_DIAMETER);
		
	/**
	 * With the 9 pixel margin this is 136 and the height is 408, so the cached bitmaps can hold
	 * the stretched hatch.
	 */
	public static final int BITMAP_Y = BOUNDS.y - (int) Math.ceil (WINDOW_PERSPECTIVE_MARGIN_Y);
	public static final int BITMAP_HEIGHT = BOUNDS.height + 2 * (int) Math.ceil (WINDOW_PERSPECTIVE_MARGIN_Y);
	
	private long trickleStartTime = -1;
	
	// cached images:
	private final CachedScalableImage closedHatch;
	private final CachedScalableImage openHatch;
	
	/**
	 * Window in hatch-local coordinates, where the hatch's top-left corner is the origin: (55,
	 * 55).
	 */
	private static final Ellipse2D HATCH_WINDOW = new Ellipse2D.Double (
		HATCH_WINDOW_RECT.x - BOUNDS.x,
		HATCH_WINDOW_RECT.y - BOUNDS.y,
		WINDOW_DIAMETER, WINDOW_DIAMETER);
	
		private static final Color TRANSPARENT       = new Color (1f, 1f, 1f, 0f);	
		private static final Color TRANSPARENT_SHADOW1 = new Color (229, 231, 234, 42);
		private static final Color TRANSPARENT_SHADOW2 = new Color (204, 208, 213, 85);
		private static final Color TRANSPARENT_SHADOW3 = new Color (179, 185, 193, 128);
		private static final Color GLASS_REFLECTION = new Color (0.9f, 0.95f, 1f, 0.4f);
	
	private static final int HATCH_INSET_DIAMETER = BARREL_DIAMETER;
	private static final int HATCH_INSET_RADIUS   = HATCH_INSET_DIAMETER / 2;
	/**
	 * Scaling 30 by width/390 gives exactly 30, centring the 330 inset at (195, 195) like the
	 * hatch.
	 */
	private static final int HATCH_INSET_X        = (int)(BOUNDS.width * 30.0/HATCH_DIAMETER);
	private static final int HATCH_INSET_Y        = (int)(BOUNDS.height * 30.0/HATCH_DIAMETER);
	
	private static final int HATCH_CENTER_X = BOUNDS.width / 2;
	private static final int HATCH_CENTER_Y = BOUNDS.height / 2;
	
	private static final Ellipse2D HATCH_INSET_PERIMETER = new Ellipse2D.Double (
		HATCH_INSET_X, HATCH_INSET_Y, HATCH_INSET_DIAMETER, HATCH_INSET_DIAMETER);
	
	/**
	 * Ring between the inset circle and the glass, filled by drawHatch with its own gradient.
	 */
	private static final Area HATCH_INSET = new Area (HATCH_INSET_PERIMETER) {{
		subtract (new Area (HATCH_WINDOW));	
	}};
	
	/**
	 * Rim ring from radius 145 to 195, with a further half-disc cut out: the left half of the
	 * window moved 20 pixels left, sweeping from 90 to 270 degrees.
	 */
	private static final Area HATCH_OUTER_PERIMETER = new Area (new Ellipse2D.Double (0, 0, BOUNDS.width, BOUNDS.height)) {{
		subtract (new Area(new Ellipse2D.Double (
			HATCH_INSET_PERIMETER.getX() + 20,
			HATCH_INSET_PERIMETER.getY() + 20,
			HATCH_INSET_PERIMETER.getWidth()  - 2 * 20,
			HATCH_INSET_PERIMETER.getHeight() - 2 * 20)));
		subtract (new Area (new Arc2D.Double (
				HATCH_WINDOW.getMinX() - PERSPECTIVE_DX,
				HATCH_WINDOW.getMinY(),			
				HATCH_WINDOW.getWidth(),
				HATCH_WINDOW.getHeight(),
				90, 180, Arc2D.PIE)));
	}};
	
	/**
	 * Radius 195 about the hatch centre: intermediate metal inside 73% (about 142 px), transparent
	 * from there to 80%, then ever more opaque grey from 90% (175 px) to the edge.
	 */
	private static final Paint HATCH_ROUNDING_SHADOW = new RadialGradientPaint (
		BOUNDS.width/2f, BOUNDS.height/2f, BOUNDS.height/2f, 
		new float[] {0.7299f, 0.7300f, 0.8000f, 0.9000f, 0.9700f, 1.0000f},
		new Color[] { MachineCover.METAL_INTERMEDIATE,
				TRANSPARENT, TRANSPARENT, 
				TRANSPARENT_SHADOW1, TRANSPARENT_SHADOW2, TRANSPARENT_SHADOW3
		});
	
	private static final Stroke OUTLINE_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	private static final Stroke OUTLINE_REFLECTION_STROKE = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	
	/**
	 * Right-side grip: an arc of diameter 325 spanning ±12 degrees, so y1 ≈ 195 − 33.8 and y2 ≈
	 * 195 + 33.8, joined at x = 310 by two 20 pixel quarter arcs. Each append connects to the
	 * previous segment.
	 */
	private static final Path2D HATCH_HANDLE = new Path2D.Double() {{
		final double HANDLE_OUTER_DIAMETER = HATCH_INSET_PERIMETER.getWidth() - 5d;
		final double HANDLE_EXTENT_DEGREES = 12;
		final double HANDLE_INNER_ROUNDING_RADIUS = 20;
		final double y1 = HATCH_CENTER_Y - 0.5 * HANDLE_OUTER_DIAMETER * Math.sin (Math.toRadians (HANDLE_EXTENT_DEGREES)); 
		final double y2 = HATCH_CENTER_Y + 0.5 * HANDLE_OUTER_DIAMETER * Math.sin (Math.toRadians (HANDLE_EXTENT_DEGREES));
		append (new Arc2D.Double (
			(BOUNDS.width - HANDLE_OUTER_DIAMETER)/2,
			(BOUNDS.height - HANDLE_OUTER_DIAMETER)/2,
			HANDLE_OUTER_DIAMETER,
			HANDLE_OUTER_DIAMETER,
			- HANDLE_EXTENT_DEGREES, 2 * HANDLE_EXTENT_DEGREES, 
			Arc2D.OPEN), true);
		append (new Arc2D.Double (
			310,
			y1,
			HANDLE_INNER_ROUNDING_RADIUS, HANDLE_INNER_ROUNDING_RADIUS, 
			90, 90, Arc2D.OPEN), true);
		append (new Arc2D.Double (
			310,
			y2 - HANDLE_INNER_ROUNDING_RADIUS,
			HANDLE_INNER_ROUNDING_RADIUS, HANDLE_INNER_ROUNDING_RADIUS, 
			180, 90, Arc2D.OPEN), true);
		closePath();
	}};
		
	/**
	 * Glass minus the handle, so anything clipped to it leaves the handle uncovered.
	 */
	private static final Area OPEN_HATCH_WINDOW_MASK = new Area (HATCH_WINDOW) {{
		subtract (new Area (HATCH_HANDLE));
	}};

	
	public Hatch (final Component toBeRepainted) {		

		// Both caches are 390 by 408 so the vertical stretch at MAX_OPEN_RADIANS still fits.
		closedHatch = new CachedScalableImage (BOUNDS.width, BITMAP_HEIGHT) {

			
			@Override
			protected void render (final Graphics2D g) {
				drawHatch (g, 0);
			}
			
			@Override
			protected void onRescalingCompleted() {
				toBeRepainted.repaint();				
			}			
		};
		
		openHatch = new CachedScalableImage (BOUNDS.width, BITMAP_HEIGHT) {
			
			@Override
			protected void render (final Graphics2D g) {
				drawHatch (g, MAX_OPEN_RADIANS);
			}
			
			@Override
			protected void onRescalingCompleted() {
				toBeRepainted.repaint();				
			}			
		};
			
	}
	
	/**
	 * The first call stores the start time and returns a zero-width stream; later calls widen it
	 * over 1000 ms. At f = 1 the upper corners sit at angle −0.95 on the barrel circle, about
	 * (346, 474) and (154, 474), and the base at y = 600 spans ±49.5 around x = 250. At f = 0 the
	 * angle is −1.45 and the base width shrinks to zero. The rim is then subtracted, either as
	 * drawn closed or with the fully open scale, not the current openness.
	 */
	public Area getTrickleArea (final boolean withPerspective) {
		
		final double angleProportion;
		final long now = System.currentTimeMillis();
		if (trickleStartTime < 0) {			
			trickleStartTime = now;
			angleProportion = 0;
		} else {
			angleProportion = Math.min (1, (now - trickleStartTime) / (double) TRICKLE_INITIAL_TIME);
		}		
		final double f = smooth (angleProportion);
		
			Path2D water = new Path2D.Double();
			final double waterPipeAngle = -0.95 - 0.5 * (1 - f);
			final double waterPipeRadius = 0.5 * BARREL_PERIMETER.getWidth();
			water.moveTo (BARREL_PERIMETER.getCenterX(), BARREL_PERIMETER.getCenterY() + waterPipeRadius);
			water.lineTo (BARREL_PERIMETER.getCenterX() + waterPipeRadius * Math.cos (waterPipeAngle), BARREL_PERIMETER.getCenterY() - waterPipeRadius * Math.sin (waterPipeAngle));
			water.quadTo (BARREL_PERIMETER.getCenterX() + waterPipeRadius * 0.33 * f, 550, BARREL_PERIMETER.getCenterX() + waterPipeRadius * 0.3 * f, 600);
			water.lineTo (BARREL_PERIMETER.getCenterX() - waterPipeRadius * 0.3 * f, 600);
			water.quadTo (BARREL_PERIMETER.getCenterX() - waterPipeRadius * 0.33 * f, 550, BARREL_PERIMETER.getCenterX() - waterPipeRadius * Math.cos (waterPipeAngle), BARREL_PERIMETER.getCenterY() - waterPipeRadius * Math.sin (waterPipeAngle));
			water.closePath();
			
		final Area area = new Area (water);
		
		final AffineTransform hatchTransformation = AffineTransform.getTranslateInstance (
			BOUNDS.x, withPerspective ? (BOUNDS.y - Math.ceil (WINDOW_PERSPECTIVE_MARGIN_Y)) : BOUNDS.y);
		if (withPerspective) {
			hatchTransformation.scale (Math.cos (MAX_OPEN_RADIANS), 1.0 + PERSPECTIVE_DY_FACTOR * Math.sin (MAX_OPEN_RADIANS));
		}
		area.subtract (HATCH_OUTER_PERIMETER.createTransformedArea (hatchTransformation));
		
		return area;
	}
	
	/**
	 * Exactly 0 and anything from 1 up use the cached bitmaps. Other values are drawn live on a
	 * copy of the context, so drawHatch's transforms, paints and hints end with dispose and never
	 * reach the caller. Translating to BITMAP_Y matches the origin the cached bitmaps are drawn
	 * at.
	 */
	public void draw (final Graphics2D graphicsContext, final double openness, final double scale, final FrameTimer.Quality quality) {
		
		final Object antialiasingHint = (quality == FrameTimer.Quality.FULL) ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
		
		if (openness == 0) {
			closedHatch.draw (graphicsContext, BOUNDS.x, BITMAP_Y, scale);
		} else if (openness >= 1.0) {
			openHatch.draw (graphicsContext, BOUNDS.x, BITMAP_Y, scale);
		} else {
			final Graphics2D g = (Graphics2D) graphicsContext.create();
			g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, antialiasingHint);
			g.translate (BOUNDS.x, BITMAP_Y);
			final double smoothRadians = smooth (openness) * MAX_OPEN_RADIANS;
			drawHatch (g, smoothRadians);
			g.dispose();
		}		
	}
	
	/**
	 * This must stay geometrically in step with drawHatch, using the same smoothing, vertical
	 * offset, scale and glass shift, or the window contents will not line up with the drawn frame.
	 */
	public Shape getWindowMask (final double openness) {
		// starting from OPEN_HATCH_WINDOW_MASK in closed position
		final double smoothRadians = smooth (openness) * MAX_OPEN_RADIANS;
		// shift the hatch mask:
		final AffineTransform transform = AffineTransform.getTranslateInstance ( 
				BOUNDS.x,
				BOUNDS.y
					 - 0.5 * PERSPECTIVE_DY_FACTOR * Math.sin (smoothRadians) * BOUNDS.height
		);
		// perspective:
		transform.scale (
				Math.cos (smoothRadians), 
				1.0 + PERSPECTIVE_DY_FACTOR * Math.sin (smoothRadians));
		// the glass shift that drawHatch applies to the window frame and handle:
		transform.translate (- Math.sin (smoothRadians) * PERSPECTIVE_DX, 0);
		// BOUNDS.y here equals BITMAP_Y plus the 9 pixel margin that drawHatch adds. The final
		// translate comes last, so like in drawHatch it moves the shape before the perspective
		// scale.
		return OPEN_HATCH_WINDOW_MASK.createTransformedArea (transform);
	}

	/**
	 * Starts background preparation of both cached images; each repaints the constructor's
	 * component once its rescaling completes.
	 */
	public void ensurePreRenderedHatchesAvailable (final GraphicsConfiguration iconGraphicsConfig, final double resolutionScaling) {
		
		openHatch.prepareInBackground (iconGraphicsConfig, resolutionScaling);
		closedHatch.prepareInBackground (iconGraphicsConfig, resolutionScaling);
	}		
	
	/**
	 * Arctangent S-curve fixed at 0→0, 0.5→0.5 and 1→1, flat at the ends and steep mid-way; for
	 * example 0.25 maps to 0.5 * (1 + atan(−1) / atan(2)) ≈ 0.145.
	 */
	private static double smooth (final double proportion) {
		return 0.5 * (1.0 + Math.atan (-2.0 + 4 * proportion) / Math.atan (2.0));		
	}	
	
	/**
	 * Expects the origin at the bitmap's top-left and changes the transform, paint and stroke of g
	 * without restoring them. The first translate moves down past the margin, then up by half the
	 * extra height, keeping the stretch centred. When fully open the offset is 9 − 8.46 ≈ 0.54.
	 */
	private void drawHatch (final Graphics2D g, final double angleRadians) {
		
		g.translate (0, Math.ceil (WINDOW_PERSPECTIVE_MARGIN_Y) - 0.5 * PERSPECTIVE_DY_FACTOR * Math.sin (angleRadians) * BOUNDS.height);
		// Identity when closed; at 0.55 the scale is 0.853 horizontally and 1.043 vertically.
		g.scale (Math.cos (angleRadians), 1.0 + PERSPECTIVE_DY_FACTOR * Math.sin (angleRadians));
				
		// the "steel" rim:
		g.setPaint  (new LinearGradientPaint (0, 0, BOUNDS.width, BOUNDS.height, 
				new float[] { (float) Math.sin (angleRadians), 1},
				new Color[] { MachineCover.METAL_BRIGHT, MachineCover.METAL_DARK }));
		// The first stop runs from 0 to sin(0.55) ≈ 0.52, staying below 1 as the fractions must,
		// so the bright end grows as the hatch opens.
		g.fill (HATCH_OUTER_PERIMETER);
		
		// smooth the rounding:
		g.setPaint (HATCH_ROUNDING_SHADOW);
		g.fill (HATCH_OUTER_PERIMETER);
		
		// fill the window with shadow and reflection (which is the actual content)
		final float glassBrightnessProportion = (float) Math.min (1.0, Math.max (0.0, 0.7 * angleRadians));
		if (glassBrightnessProportion > 0) {
			// This shift is never undone, so the frame, inset and handle drawn after it move with
			// the glass, as in getWindowMask.
			g.translate (- Math.sin (angleRadians) * PERSPECTIVE_DX, 0);			
			final Color glassNonReflection = new Color (0.7f, 0.85f, 0.95f, glassBrightnessProportion);
			// 0 when closed and ≈ 546 at 0.55, sliding the bright middle stop of the reflection
			// band leftward from the window's right edge across the glass.
			final double shift = 3700 * (1 - Math.cos (angleRadians));
			g.setPaint (new LinearGradientPaint (
				(float)(HATCH_WINDOW.getMaxX() - shift),                               0, 
				(float)(HATCH_WINDOW.getMaxX() + HATCH_WINDOW.getWidth() - shift),     0,
				new float[] { 0, 0.5f, 1 }, 
				new Color[] { glassNonReflection, GLASS_REFLECTION, glassNonReflection }));
			g.fill (HATCH_WINDOW);
		}
		
		// frame the window:
		g.setStroke (OUTLINE_STROKE);
		g.setColor (MachineCover.METAL_DARK);
		g.draw (HATCH_WINDOW);
		
		// inset:
		g.setPaint (new LinearGradientPaint (
			HATCH_INSET_X, HATCH_INSET_Y,
			(float)(HATCH_INSET_X + HATCH_INSET_PERIMETER.getWidth()),
			(float)(HATCH_INSET_Y + HATCH_INSET_PERIMETER.getHeight()),
			new float[] { 0f, (float)( 1f - 1.2 * Math.sin (angleRadians)) }, 
			new Color[] { MachineCover.METAL_DARK, MachineCover.METAL_BRIGHT} ));
		// The second stop drops from 1 to 1 − 1.2 * 0.523 ≈ 0.37 at 0.55, still above the first
		// stop.
		g.fill (HATCH_INSET);
		
		// inner reflection stroke:
		final double reflectionAngle = 0.75 * Math.PI - 0.7 * angleRadians;
		g.setStroke (OUTLINE_REFLECTION_STROKE);
		g.setPaint (new LinearGradientPaint (
			(float)(HATCH_CENTER_X + HATCH_INSET_RADIUS * Math.cos (reflectionAngle)),
			(float)(HATCH_CENTER_Y - HATCH_INSET_RADIUS * Math.sin (reflectionAngle)),
			(float)(HATCH_CENTER_X + HATCH_INSET_RADIUS * Math.cos (reflectionAngle + Math.PI)),
			(float)(HATCH_CENTER_Y - HATCH_INSET_RADIUS * Math.sin (reflectionAngle + Math.PI)),
			new float[] { 0f, 0.3f },
			new Color[] { MachineCover.METAL_BRIGHT,
				new Color (MachineCover.METAL_INTERMEDIATE.getRed(), MachineCover.METAL_INTERMEDIATE.getGreen(), MachineCover.METAL_INTERMEDIATE.getBlue(), (int)(255 - 255 * glassBrightnessProportion))
		}));
		g.draw (HATCH_INSET_PERIMETER);
		
		// handle:
		g.setColor (MachineCover.METAL_INTERMEDIATE);
		g.fill (HATCH_HANDLE);
		// A white wash with alpha 0.5 * sin(angle), about 0.26 when fully open, lightens the
		// handle.
		g.setColor (new Color (1f, 1f, 1f, 0.5f * (float) Math.sin (angleRadians)));
		g.fill (HATCH_HANDLE);
		g.setColor (MachineCover.METAL_DARK);		
		g.setStroke (OUTLINE_STROKE);
		g.draw (HATCH_HANDLE);
		
	}
}

/*
 * Draws one seven-segment character, with an optional decimal dot, in a fixed coordinate space 560
 * units wide. Two segment outlines are built once, and each Segment only adds an offset to one of
 * them, so all seven positions share the same shape and gradient bounds. CHARACTERS maps a glyph
 * index to the segments it lights, and setDigit picks a row. setColors selects a per-tone
 * PaintConfig built at class load. paint draws only that row's segments, using either the lit or
 * the dimmed paints according to the caller's active flag, and then draws the dot.
 */
package util.ui.led;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import util.ui.ColorUtil;

/**
 * A 7-segment Panel item.
 */
public class LedDigit extends LedPanel.Item {
	
	/**
	 * Outline for segment A: 390 units long (x 85 to 475) and 80 tall (y 30 to 110), with pointed
	 * ends so neighbouring segments meet on diagonals.
	 */
	private static final Shape HORIZONTAL_SEGMENT_SHAPE = new Path2D.Double() {{
		moveTo(125, 30);
		lineTo( 85, 70);
		lineTo(125, 110);
		lineTo(435, 110);
		lineTo(475, 70);
		lineTo(435, 30);
		closePath();
	}};
	/**
	 * Outline for segment F: 80 wide (x 30 to 110) and 300 tall (y 85 to 385).
	 */
	private static final Shape VERTICAL_SEGMENT_SHAPE = new Path2D.Double() {{
		moveTo( 30, 125);
		lineTo( 70,  85);
		lineTo(110, 125);
		lineTo(110, 345);
		lineTo( 70, 385);
		lineTo( 30, 345);
		closePath();
	}};
	private static final Rectangle2D HORIZONTAL_SEGMENT_BOUNDS = HORIZONTAL_SEGMENT_SHAPE.getBounds2D();
	private static final Rectangle2D VERTICAL_SEGMENT_BOUNDS = VERTICAL_SEGMENT_SHAPE.getBounds2D();
	
	private static final int DIGIT_WIDTH = 560;
	private static final int DOT_DIAMETER = 100;
	/**
	 * The dot spans x 590 to 690, to the right of the 560-unit digit width; its glow square
	 * reaches 25 units past the dot on every side (565 to 715).
	 */
	private static final Ellipse2D DECIMAL_DOT = new Ellipse2D.Double(590, 660, DOT_DIAMETER, DOT_DIAMETER);
	private static final Rectangle2D DECIMAL_DOT_GLOW_AREA = new Rectangle2D.Double(565, 635, 150, 150);
	
	/**
	 * translated adds to the existing offset, so G sits 325 below A and D sits 650 below A; B is F
	 * moved 420 right, and C and E are 325 below B and F.
	 */
	private static final Segment SEG_A = new Segment(true);
	private static final Segment SEG_G = SEG_A.translated(0, 325);
	private static final Segment SEG_D = SEG_G.translated(0, 325);
	private static final Segment SEG_F = new Segment(false);
	private static final Segment SEG_B = SEG_F.translated(420, 0);
	private static final Segment SEG_C = SEG_B.translated(0, 325);
	private static final Segment SEG_E = SEG_F.translated(0, 325);

	/**
	 * Row indices into CHARACTERS for non-digit glyphs; rows 0 to 9 are the digits themselves.
	 */
	public static final int LEDS_SPACE = 10;
	public static final int LEDS_DASH = 11;
	public static final int LEDS_C = 12;
	public static final int LEDS_E = 13;
	public static final int LEDS_O = 14;
	public static final int LEDS_R = 15;
	public static final int LEDS_DEG = 16;
	
	private static final Segment[][] CHARACTERS = {
			
			{  SEG_A,  SEG_B,  SEG_C,  SEG_D,  SEG_E,  SEG_F }, //  0	
			{		   SEG_B,  SEG_C },      						//  1
			{  SEG_A,  SEG_B,		  SEG_D,  SEG_E,		 SEG_G }, //  2
			{  SEG_A,  SEG_B,  SEG_C,  SEG_D,         		 SEG_G }, //  3
			{		   SEG_B,  SEG_C,		        SEG_F,  SEG_G }, //  4
			{  SEG_A,		   SEG_C,  SEG_D,  		 SEG_F,  SEG_G }, //  5
			{  SEG_A,		   SEG_C,  SEG_D,  SEG_E,  SEG_F,  SEG_G }, //  6
			{  SEG_A,  SEG_B,  SEG_C,}, 					         //  7
			{  SEG_A,  SEG_B,  SEG_C,  SEG_D,  SEG_E,  SEG_F,  SEG_G }, //  8
			{  SEG_A,  SEG_B,  SEG_C,  SEG_D,  		 SEG_F,  SEG_G }, //  9
			
			{                                                        }, //	10 space
			{      							   				  SEG_G }, //  11 dash
			{  SEG_A,									 SEG_D,  SEG_E,  SEG_F }, //  12 C
			{  SEG_A,									 SEG_D,  SEG_E,  SEG_F,  SEG_G }, //  13  E
			{  SEG_C,		   SEG_D,		 SEG_E, 		 SEG_G }, //  14  o
			{			   SEG_E,                    SEG_G }, //  15 r
			{  SEG_A,  SEG_B,		  				  SEG_F,  SEG_G }, //  16 degree
	};
	
	/**
	 * One shared config per tone, so every digit reuses the same Paint objects.
	 */
	private static final PaintConfig RED_CFG = new PaintConfig(LedPanel.Tone.RED);
	private static final PaintConfig YELLOW_CFG = new PaintConfig(LedPanel.Tone.YELLOW);
	
	
	private static class PaintConfig {
		
		private final Paint horizontalPaint;
		private final Paint verticalPaint;
		private final Paint horizontalDimmedPaint;
		private final Paint verticalDimmedPaint;
		private final Paint glow;
		private final Paint dotPaint;
		private final Paint dotGlow;
		
		/**
		 * The gradients use radius 350 around the segment bounds centre; lit paints keep the full
		 * tone out to 30% (horizontal) or 20% (vertical), while dimmed paints reach black at 80%
		 * or 70%. The glow is centred at local (35, 35) because Segment.paint fills it as a
		 * 140-unit square starting at -35.
		 */
		PaintConfig(LedPanel.Tone tone) {						
			horizontalPaint = new RadialGradientPaint(
					(float)HORIZONTAL_SEGMENT_BOUNDS.getCenterX(), 
					(float)HORIZONTAL_SEGMENT_BOUNDS.getCenterY(), 
					350, 
					new float[]{0.30f,	1f}, 
					new Color[]{tone.active,	Color.BLACK});
			
			verticalPaint = new RadialGradientPaint(
					(float)VERTICAL_SEGMENT_BOUNDS.getCenterX(), 
					(float)VERTICAL_SEGMENT_BOUNDS.getCenterY(), 
					350, 
					new float[]{0.20f,	1f}, 
					new Color[]{tone.active,	Color.BLACK});
			
			horizontalDimmedPaint = new RadialGradientPaint(
					(float)HORIZONTAL_SEGMENT_BOUNDS.getCenterX(), 
					(float)HORIZONTAL_SEGMENT_BOUNDS.getCenterY(), 
					350, 
					new float[]{0.00f,	0.8f}, 
					new Color[]{tone.dimmed,	Color.BLACK});
			
			verticalDimmedPaint = new RadialGradientPaint(
					(float)VERTICAL_SEGMENT_BOUNDS.getCenterX(), 
					(float)VERTICAL_SEGMENT_BOUNDS.getCenterY(), 
					350, 
					new float[]{0.00f,	0.7f}, 
					new Color[]{tone.dimmed,	Color.BLACK});
			
			glow = new RadialGradientPaint(
					35f, 
					35f, 
					70, 
					new float[]{0.45f,	1f}, 
					new Color[]{tone.active,	ColorUtil.TRANSPARENT});			
			
			dotPaint = new RadialGradientPaint(
					(float)DECIMAL_DOT.getCenterX(), 
					(float)DECIMAL_DOT.getCenterY(), 
					DOT_DIAMETER, 
					new float[]{0.3f,	1f}, 
					new Color[]{tone.active,	Color.BLACK});
			
			dotGlow = new RadialGradientPaint(
					(float)DECIMAL_DOT.getCenterX(), 
					(float)DECIMAL_DOT.getCenterY(), 
					DOT_DIAMETER, 
					new float[]{0.4f,	0.8f}, 
					new Color[]{tone.active,	ColorUtil.TRANSPARENT});
		}
	}
		
	
	
	private static class Segment {
		
		private final boolean horizontal;
		private final Rectangle2D bounds;
		private double dx = 0;
		private double dy = 0;
		
		
		public Segment(boolean horizontal) {
			this.horizontal = horizontal;
			this.bounds = horizontal ? HORIZONTAL_SEGMENT_BOUNDS : VERTICAL_SEGMENT_BOUNDS;
		}
		
		
		public Segment translated(double dx, double dy) {
			
			Segment result = new Segment(horizontal);
			result.dx = this.dx + dx;
			result.dy = this.dy + dy;
			return result;
		}
		
		
		/**
		 * The glow is drawn first so the segment body covers its middle; the transform is restored
		 * each time, so the caller's transform is left as it was.
		 */
		public void paint(Graphics2D g2, boolean active, PaintConfig cfg) {
			
			AffineTransform t0 = g2.getTransform();
			
			if (active) {
				
				g2.translate(bounds.getMinX() + dx, bounds.getMinY() + dy);
				if (horizontal) {
					
					// For the horizontal bounds (390 by 80) the scale is 0.5 * 390 / 80 = 2.4375
					// and the shift is 97.5, so the 140-unit glow square becomes about 341 units
					// wide and 140 tall.
					double scale = 0.5 * bounds.getWidth() / bounds.getHeight();
					g2.translate(0.25 * bounds.getWidth(), 0);
					g2.scale(scale, 1.0);
				}
				else {
					// For the vertical bounds (80 by 300) the scale is 1.875 and the shift is 75.
					double scale = 0.5 * bounds.getHeight() / bounds.getWidth();
					g2.translate(0, 0.25 * bounds.getHeight());
					g2.scale(1, scale); 
				}
				g2.setPaint(cfg.glow);
				g2.fillRect(-35, -35, 140, 140);
				// The transform must be reset before the body is drawn, or the glow's stretch
				// would distort the segment shape.
				g2.setTransform(t0);
			}
			
			// The outlines sit at the A and F positions, so this offset alone moves them to the
			// other segments.
			g2.translate(dx, dy);
			
			Shape shape = horizontal ? HORIZONTAL_SEGMENT_SHAPE : VERTICAL_SEGMENT_SHAPE;			
			g2.setPaint(active 
					? (horizontal ? cfg.horizontalPaint : cfg.verticalPaint) 
					: (horizontal ? cfg.horizontalDimmedPaint : cfg.verticalDimmedPaint));
			g2.fill(shape);

			g2.setTransform(t0);					
		}
	}
	
	
	/**
	 * Empty until setDigit is called, so only the dot can be drawn; config is set only through
	 * setColors.
	 */
	private Segment[] image = {};
	private boolean dotVisible = false;	
	private PaintConfig config;

	
	/**
	 * Constructor
	 */
	public LedDigit() {
		
		super(DIGIT_WIDTH);
	}

	
	/**
	 * @param digit		val: 0-9, etc.	
	 */
	public void setDigit(int digit) {
		
		// A value outside 0 to 16 throws ArrayIndexOutOfBoundsException.
		image = CHARACTERS[digit];
		repaint();
	}
	
	
	/**
	 * Sets the decimal point
	 * @param visible	whether to show dot
	 */
	public void setDotVisible(boolean visible) {
		
		dotVisible = visible;
		repaint();
	}
	
	
	@Override
	protected void setColors(LedPanel.Tone tone) {

		// Any tone other than RED or YELLOW uses the red paints.
		switch (tone) {
		case RED:	config = RED_CFG; 	break;
		case YELLOW:config = YELLOW_CFG; 	break;
		default:	config = RED_CFG; 	break;
		}
	}
	
	
	@Override
	protected void paint(Graphics2D g2, boolean active) {
		
		for (Segment segment: image) {
			
			segment.paint(g2, active, config);
		}
		
		// The dot always uses the lit paints, whatever the active flag is.
		if (dotVisible) {
			
			g2.setPaint(config.dotPaint);
			g2.fill(DECIMAL_DOT);
			
			g2.setPaint(config.dotGlow);
			g2.fill(DECIMAL_DOT_GLOW_AREA);
		}
	}

}

package util.ui;

import static java.awt.RenderingHints.*;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Map;

import javax.swing.JPanel;

import util.ui.FrameTimer.Quality;

/**
 * Displays a fixed-size scalable animation
 */
public abstract class ScalableAnimationView extends JPanel {

	/**
	 * Favour speed over quality for every frame; antialiasing is the only quality hint kept on.
	 */
	private static final Map<?, ?> RENDERING_HINTS = Map.of(
			KEY_ALPHA_INTERPOLATION, VALUE_ALPHA_INTERPOLATION_SPEED,
			KEY_ANTIALIASING, VALUE_ANTIALIAS_ON,
			KEY_COLOR_RENDERING, VALUE_COLOR_RENDER_SPEED,
			KEY_DITHERING, VALUE_DITHER_DISABLE,
			KEY_INTERPOLATION, VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
			KEY_RENDERING, VALUE_RENDER_SPEED,
			KEY_STROKE_CONTROL, VALUE_STROKE_DEFAULT
		);
	
	
	private final ContentPanel content = new ContentPanel();
	private final FrameTimer frameTimer;
	private final double zoomScale;
	
	private Dimension size;
	private double scale = 1;


	private class ContentPanel extends JPanel {
		
		@Override
		protected void paintComponent(Graphics g) {
			
			frameTimer.beginFrame();
			
			// Fit-to-window scale times the fixed zoom; subclasses draw in unscaled design
			// coordinates.
			double total = scale * zoomScale;
			
			var g2 = (Graphics2D)g;
			// Set hints on every paint because the Graphics object is fresh per call.
			g2.setRenderingHints(RENDERING_HINTS);
			g2.scale(total, total);
			
			Quality quality = frameTimer.currentQuality();
			// At minimum quality antialiasing is dropped to cut frame time.
			if (quality == Quality.MINIMUM) {
				g2.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_OFF);
			}
			
			ScalableAnimationView.this.paintComponent(g2, total, quality);
			
			// beginFrame and endFrame bracket the subclass drawing so the timer measures its cost.
			frameTimer.endFrame();
		}
	
		// Default JPanel background painting, bypassing the scaled rendering above
		private void paintDefaultBackground(Graphics g) { super.paintComponent(g); }
	}
	
	
	/**
	 * @param width				size in pixels: width		
	 * @param height			size in pixels: height
	 */
	public ScalableAnimationView(int width, int height) {
		this(width, height, 1, FrameTimer.DEFAULT_FRAME_RATE);
	}
	
	
	/**
	 * @param width				size in pixels: width		
	 * @param height			size in pixels: height
	 * @param zoomScale  		scaling factor
	 */
	public ScalableAnimationView(int width, int height, double zoomScale) {
		this(width, height, zoomScale, FrameTimer.DEFAULT_FRAME_RATE);
	}
	
	
	/**
	 * @param width				size in pixels: width		
	 * @param height			size in pixels: height
	 * @param zoomScale  		scaling factor
	 * @param maxFPS			maximum frame rate
	 */
	public ScalableAnimationView(int width, int height, double zoomScale, int maxFPS) {
		// Null layout: the content panel is positioned by hand in sizeChanged.
		super(null);
		
		add(content);
		
		content.setBounds(0, 0, width, height);
		
		Dimension dim = new Dimension(width, height);
		setPreferredSize(dim);
		this.size = dim;
		this.zoomScale = zoomScale;
		
		this.addComponentListener(new ComponentAdapter() {
			
			@Override
			public void componentResized(ComponentEvent e) {
				
				sizeChanged();
			}
		});
		
		setPreferredSize(dim);
	
		// Assigned last, so resize events arriving earlier see a null timer; sizeChanged guards
		// for that.
		frameTimer = new FrameTimer(getClass().getSimpleName(), maxFPS, content::repaint);
	}
	
	
	private void sizeChanged() {
		
		double oldScale = scale;
		
		// Uniform fit scale keeps the aspect ratio, never below 0.1. Design 400x300 in an 800x450
		// window gives min(2, 1.5) = 1.5.
		scale = Math.max(Math.min(getWidth() / (double)size.width, getHeight() / (double)size.height), 0.1f);
		
		int w = (int) (scale * size.width);
		int h = (int) (scale * size.height);
		// Centre the scaled content, leaving equal bars on the longer axis.
		int x = (getWidth() - w) / 2;
		int y = (getHeight() - h) / 2;
		content.setBounds(x, y, w, h);
		
		this.repaint();
		if (frameTimer != null) {
			
			// Statistics are reset on every resize; the flag tells whether the view shrank.
			frameTimer.resetStatistics(scale < oldScale);
		}
	}
	
	@Override
	public void setSize(Dimension size) {
		
		// Overrides change the design size used for scaling, not only the component bounds.
		this.size = size;
		
		sizeChanged();
	}
	
	
	@Override 
	public void setSize(int width, int height) {
		
		setSize(new Dimension(width, height));
	}
	
	
	/**
	 * Draws the current panel content, given that scaling and position are done already. <br>
	 * Should implement the actual drawing
	 * @param g2D			2D graphics context
	 * @param scale			scale in percent: 1.0 == 100%
	 * @param quality		estimation of rendering quality to visualize quality hint to client code
	 */
	protected abstract void paintComponent(Graphics2D g2D, double scale, Quality quality);

	
	/**
	 * Starts animation timer
	 */
	public void startTimer() {
		
		frameTimer.start();
	}
	
	
	// Paints the content panel's default background
	protected void paintDefaultBackground(Graphics g) { content.paintDefaultBackground(g); }
}

/*
 * Renders a washing machine simulation in a Swing frame and keeps it scaled to fit the window. The
 * constructor stacks three things in the frame's layered pane: a fixed-size inner pane holding the
 * canvas beneath the display and buttons, the manual controls, and an overflow overlay. A resize
 * listener derives one scale factor, and scaleState shares it with all of them. The canvas
 * repaints on its frame timer, reading WashingState and WashingSupervisor on each paint, while
 * state listeners update its cached water height, dirtiness, clothes and finish time. An overflow
 * failure makes the overlay stop the canvas timer and run its own; while the hatch is open, the
 * canvas follows the overlay's water top through overflowWaveTop.
 */
package wash.simulation.view;

import static wash.simulation.view.Hatch.HATCH_WINDOW_RECT;
import static wash.simulation.view.Hatch.WINDOW_PERSPECTIVE_MARGIN_Y;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import util.Logging;
import util.ui.ColorUtil;
import util.ui.FrameTimer;
import util.ui.FrameTimer.Quality;
import util.ui.GraphicsSettings;
import util.ui.HiResIcon;
import util.ui.NimbusLookAndFeel;
import util.ui.ScaleState;

import wash.simulation.model.FailureMode;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

/**
 * A graphical view of the washing process, built from layers in the frame's
 * {@link JLayeredPane}:
 * 
 * <p>
 * The top layer is the {@link EffectLayer}, which draws only if there is an
 * overflow condition, in which case it draws animated water rising over the
 * window, as well as an image of jaws moving back and forth.
 * </p>
 * <p>
 * Below it are the manual controls, shown along the bottom of the window.
 * </p>
 * <p>
 * The bottom layer is an inner {@link JLayeredPane} of fixed size that is
 * centered and scaled so that it fits within the window, while keeping the
 * aspect ratio of the graphics. It holds the button panel and the display on
 * top of the {@link MachineCanvas}, which draws the washing machine itself:
 * the front cover, the hatch, the barrel with animated clothes and water, and
 * effects such as fire, steam, smoke and bubbles.
 * </p>
 * <p>
 * The {@link MachineCanvas} keeps track of its frame rate and scales the level
 * of detail up or down.
 * </p>
 *
 * @see JLayeredPane
 */
public class WashingView extends JFrame {
	/**
	 * Boolean.getBoolean is true only when the system property holds "true" in any letter case;
	 * the frame is then built and packed but never shown.
	 */
	private static final boolean HEADLESS = Boolean.getBoolean("se.lth.cs.wash.headless");

	static {
		// Runs once when the class loads, so the look and feel is in place before any component of
		// a view is created.
		NimbusLookAndFeel.enableWithBlueGreyColor(MachineCover.METAL_DARK);
	}

	/**
	 * Maximum shrinkage of damaged clothes (as fraction of the total size)
	 * along the x axis.
	 */
	static final double CLOTHES_SHRINKAGE_X = 0.4;
	/**
	 * Maximum shrinkage of damaged clothes (as fraction of the total size)
	 * along the y axis.
	 */
	static final double CLOTHES_SHRINKAGE_Y = 0.6;
	
	/**
	 * Holds the single scale factor read by the display, buttons, canvas and overlay;
	 * componentResized is the only place in this class that sets it.
	 */
	private final ScaleState scaleState = new ScaleState();
	private final JLayeredPane centeredPane = new JLayeredPane();
	private final WashingState state;
	private final WashingSupervisor supervisor;
	private final FrameTimer refreshTimer;
	private final Component manualControls;
	private final Hatch hatch = new Hatch(centeredPane);
	private final MachineCover cover = new MachineCover(centeredPane);
	/**
	 * Height in frame pixels of the overlay water, measured up from the overlay's bottom edge.
	 * EffectLayer writes it while painting and MachineCanvas reads it, both on the event thread;
	 * it stays 0 until an overflow effect has painted.
	 */
	private double overflowWaveTop = 0.0;
	
	public WashingView(final WashingState state,
			           final WashingSupervisor supervisor) {
		super("Washing Machine");
		// A null layout keeps the bounds that componentResized sets by hand.
		setLayout(null);
		
		this.state = state;
		this.supervisor = supervisor;

		final Display mainDisplay = new Display(state, supervisor, scaleState);
		final ButtonPanel buttonPanel = new ButtonPanel(state, scaleState);

		this.manualControls = new ManualControls(state, supervisor);

		// Layer 2 keeps the buttons and display above the canvas on layer 1 inside the centered
		// pane.
		centeredPane.add(buttonPanel, Integer.valueOf(2));
		centeredPane.add(mainDisplay, Integer.valueOf(2));
		
		final MachineCanvas canvas = new MachineCanvas();
		centeredPane.add(canvas, Integer.valueOf(1));
		// Aliases the canvas timer, so startRefreshTimer, EffectLayer.start and the resize handler
		// all act on the canvas frame rate.
		this.refreshTimer = canvas.frameTimer;
		final EffectLayer effectLayer = new EffectLayer(this.hatch);
		// Layer 3 puts the overlay above both the machine (1) and the manual controls (2).
		getLayeredPane().add(effectLayer, Integer.valueOf(3));
		
		// Unscaled bounds apply until the first resize event recomputes them.
		centeredPane.setBounds(MACHINE_RECT);

		getLayeredPane().add(centeredPane, Integer.valueOf(1));
		getLayeredPane().add(manualControls, Integer.valueOf(2));

		/* fill preferred size so pack() works: */
		getContentPane().setPreferredSize(new Dimension(MACHINE_RECT.width,
				                                        MACHINE_RECT.height));
		
		/* wash/open/close integration for manual control: */
		state.when(() -> supervisor.programCompleted() && state.getCurrentProgram() != 0, state::openHatch);
		// Together with the rule above, this means a completed nonzero program opens the hatch and
		// choosing any nonzero program closes it; program 0 never moves the hatch through either
		// rule.
		state.addOnIntChangeListener(state::getCurrentProgram, program -> {
			if (program != 0)
				state.closeHatch();
		});

		/* ensure the hatch is pre-rendered when possible: */
		scaleState.addScaleChangeListener(scale -> hatch.ensurePreRenderedHatchesAvailable(getGraphicsConfiguration(), scale));

		/* ensure that the contents are automatically scaled to
		 * always fill in as much screen space as possible: */
		addComponentListener(new ComponentAdapter () {
			@Override
			public void componentResized(final ComponentEvent event) {
				// Content pane size excludes the frame decorations, so the fit uses only the
				// drawable area.
				final int w =  getContentPane().getWidth();
				final int h = getContentPane().getHeight();
				final double oldScale = scaleState.getScale();
				// Example: a 1000x900 content area gives min(1000/500, 900/600) = 1.5; the 0.10
				// floor keeps the scale positive when the window is tiny.
				final double scale = Math.max(Math.min(w / MACHINE_RECT.getWidth(),
						                               h / MACHINE_RECT.getHeight()),
						                      0.10f);
				scaleState.setScale(scale);
				// Continuing the example: mw=750 and mh=900, so mx=(1000-750)/2=125. my is
				// centered in the height left above the controls and clamped at 0, so here it is
				// 0.
				int mw = (int) Math.round(scale * MACHINE_RECT.getWidth());
				int mh = (int) Math.round(scale * MACHINE_RECT.getHeight());
				int mx = (w - mw) / 2;
				int my = Math.max(0, (h - mh - ManualControls.SIZE.height) / 2);
				centeredPane.setBounds(mx, my, mw, mh);
				// Controls span the full width at a fixed height along the bottom edge.
				manualControls.setBounds(0, h - ManualControls.SIZE.height, w, ManualControls.SIZE.height);
				manualControls.revalidate();
				// The overlay covers the whole content area, not just the machine.
				effectLayer.setBounds(0, 0, w, h);
				// The argument tells the timer whether the window just shrank.
				refreshTimer.resetStatistics(scale < oldScale);
			}
		});

		// Reapplies the current look and feel to every component added above.
		SwingUtilities.updateComponentTreeUI(this);
		
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// pack sizes the frame from the preferred size set earlier; setLocationRelativeTo(null)
		// then centers it on the screen.
		pack();
		setLocationRelativeTo(null);
		if (!HEADLESS) {
			setVisible(true);
		}
	}
	
	/**
	 * Returns this so it can be chained after construction; until it is called the canvas repaints
	 * only on state changes and resizes.
	 */
	public WashingView startRefreshTimer() {
		if (this.refreshTimer != null) {
			this.refreshTimer.start();
		}
		return this;
	}
	
	/**
	 * Overlay shown when the machine overflows: animated water filling the
	 * window, and an image of jaws moving back and forth once it is full.
	 */
	private class EffectLayer extends JPanel {
		/**
		 * Ticks at EFFECT_FRAME_RATE; each tick posts update to the event thread, so the animation
		 * state is changed only there.
		 */
		private final FrameTimer effectLayerTimer = new FrameTimer("EffectLayer",
				EFFECT_FRAME_RATE, () -> SwingUtilities.invokeLater(this::update));
		private final Bubbles bubbles = new Bubbles(OVERFLOW_BUBBLE_INTERVAL, 1f);
		private final BufferedImage image;
		/**
		 * Leading edge of the jaws image in unscaled units; it is drawn at scale*x. The sign of dx
		 * gives the direction and mirrors the image.
		 */
		private double x = JAWS_INITIAL_X;
		private int dx = JAWS_DX;
		private final Hatch hatch;
		private EffectMode mode = EffectMode.NO_EFFECT;
		/**
		 * Start time of the effect, or -1 before start; it drives both the fill acceleration and
		 * the surface wave phase.
		 */
		private long ms = -1;
		/**
		 * Overlay water height in panel pixels, measured from the bottom.
		 */
		private double height = 0.0;
	
		/**
		 * Reached from listeners or invokeLater. Stopping the canvas refresh timer leaves the
		 * overlay timer as the only periodic driver. A second call resets ms, which restarts the
		 * acceleration timing but keeps the height reached so far.
		 */
		private void start(final EffectMode mode) {
			this.mode = mode;
			this.ms = System.currentTimeMillis();
			setVisible(true);
			this.effectLayerTimer.start();
			if (refreshTimer != null) { // turn off periodic update
				refreshTimer.stop();
			}
		}
		
		public EffectLayer(final Hatch hatch) {
			super(null);
			BufferedImage im = null;
			try {
				// If reading fails, image stays null and paintComponent skips the jaws.
				im = ImageIO.read(HiResIcon.class.getResource("/resources/wash/jaws.png"));
			} catch (IOException e) {
				Logging.log("failed to load image resource 'jaws.png'");
			}
			setOpaque(false);
			scaleState.scaleAutomatically(this, MACHINE_RECT);
			// Stays hidden until start makes it visible.
			setVisible(false);
			// For these two failures the hatch is opened first, and the effect is posted to the
			// event thread only after that finishes. The drain and closed-hatch overflows below
			// start at once, with the hatch left as it is.
			state.when(() -> state.getFailureMode() == FailureMode.UNLOCKED_WITH_WATER || 
					         state.getFailureMode() == FailureMode.OVERFLOWING_WHILE_FILLING,
			           () -> state.openHatchAndThen(() -> SwingUtilities.invokeLater(() -> start(EffectMode.OVERFLOW_FROM_OPEN_HATCH))));
			state.addErrorSwingListener(
					FailureMode.DRAIN_OVERFLOWING, 
					() -> start(EffectMode.OVERFLOW_FROM_DRAIN));
			state.addErrorSwingListener(
					FailureMode.OVERFILLING, 
					() -> start(EffectMode.OVERFLOW_FROM_CLOSED_HATCH));
			this.image = im;
			this.hatch = hatch;
		}
		
		@Override
		public void paintComponent(final Graphics graphics) {
			// beginFrame and endFrame bracket the whole paint so the timer can measure it.
			effectLayerTimer.beginFrame();

			final Graphics2D g = (Graphics2D) graphics;
			final double scale = scaleState.getScale();
			
			if (mode != EffectMode.NO_EFFECT) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);

				// The gradient direction swings ±π/12 with a 20 s period, and its start y swings
				// ±0.2 of the height with a 12 s period. Example: at a phase of 0, angle=π/12 and
				// x1≈0.26×height. The colors cycle medium→bright→medium across eight stops.
				final double angle = Math.PI/12 * Math.cos(2 * Math.PI * (System.currentTimeMillis() % REFLECTION_WAVE_PERIOD_X) / REFLECTION_WAVE_PERIOD_X);
				final float x1 = (float) (getHeight() * Math.sin(angle));
				final float y1 = 0.5f + (float) (0.2 * getHeight() * Math.cos(2 * Math.PI * (System.currentTimeMillis() % REFLECTION_WAVE_PERIOD_Y) / REFLECTION_WAVE_PERIOD_Y));
				g.setPaint(new LinearGradientPaint(0,y1,x1,y1+getHeight(), REFLECTION_WAVE_FRACTIONS,REFLECTION_WAVE_COLORS));

				// Screen y of the water surface, clamped at 0 once the water passes the top.
				final int y = (int) Math.round(Math.max(0, getHeight() - height));	
				// Below a third of the panel height the surface is curved, and its amplitude
				// shrinks to zero at one third. Example: a panel 900 high with height 150 gives
				// delta=(900-450)/10=45 px.
				if (height < getHeight() / 3) {
					final double delta = (getHeight() - 3 * height)/10;
					final Path2D wave = new Path2D.Double();
					// Phase angle over a 2.5 s cycle, offset half a period. The quadratic control
					// point circles ±0.8 width around the center horizontally and ±delta
					// vertically.
					final double t = ((System.currentTimeMillis() - ms + SURFACE_WAVE_PHASE) % SURFACE_WAVE_PERIOD)
							* 2 * Math.PI / SURFACE_WAVE_PERIOD;
					final double cx = 0.5 * getWidth() + 0.8 * getWidth() * Math.cos(t);
					final double cy = y - delta * Math.sin(t);
					wave.moveTo(0, y);
					wave.quadTo(cx, cy, getWidth(), y);
					wave.lineTo(getWidth(), getHeight());
					wave.lineTo(0, getHeight());
					wave.closePath();
					// Taken from the wave's bounding box, so a crest above y counts, measured up
					// from the bottom.
					overflowWaveTop = getHeight() - wave.getBounds2D().getMinY();
					// Maps machine coordinates into overlay pixels: each point is scaled, then
					// shifted by the centered pane's offset. Only the two hatch modes get a
					// trickle shape; a drain overflow has none.
					final AffineTransform transform = AffineTransform.getTranslateInstance(
							centeredPane.getX(), 
							centeredPane.getY());
					transform.scale(scale, scale);
					final Area trickle;
					switch (mode) {
					case OVERFLOW_FROM_OPEN_HATCH:
					case OVERFLOW_FROM_CLOSED_HATCH:
						trickle = new Area(hatch.getTrickleArea(mode == EffectMode.OVERFLOW_FROM_OPEN_HATCH)
								.createTransformedArea(transform));
						break;
					default:
						trickle = new Area();
					}
					// Keeps the trickle off the controls; their bounds and the overlay share
					// layered-pane coordinates because the overlay sits at (0,0).
					if (manualControls.isVisible()) {
						trickle.subtract(new Area(manualControls.getBounds()));
					}
					trickle.add(new Area(wave));
					g.fill(trickle);
				} else {
					// Above a third the surface is a flat rectangle, so the water top is exactly
					// height.
					g.fillRect(0, y, getWidth(), (int) Math.round(height));
					overflowWaveTop = height;
				}
				if (height > getHeight() / 2) {
					g.setStroke(new BasicStroke((float) scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					bubbles.draw(g, (float) scale);
				}
				// The jaws fill the panel height at the image's aspect ratio. Example: a 900 px
				// panel and a 400x300 image give w=1200. After mirroring by sign(dx), x stays the
				// leading edge in either direction.
				if (image != null) {
					final int h = getHeight();
					final int w = h * image.getWidth() / image.getHeight();
					g.translate(scale * x, 0);
					g.scale(Math.signum(dx), 1);
					g.drawImage(image, -w, 0, w, h, null);
				}
			}

			effectLayerTimer.endFrame();
		}

		/**
		 * Called on every tick of the effect layer timer.
		 */
		private void update() {
			if (mode != EffectMode.NO_EFFECT) {
				final double scale = scaleState.getScale();
				// Each tick adds elapsed seconds × scale, so the speed grows linearly with time.
				// Example: 2 s after start at scale 1, each tick adds 2 px.
				if (height < getHeight()) { // step acceleration
					final double velocity = ((System.currentTimeMillis() - ms) / 1000.0) * scale;
					height += velocity;
				} else { // moving nasty trickster
					// Moving right, the jaws turn only once x passes JAWS_TURN_LEFT_X plus the
					// panel width in unscaled units, and also the pixel width; moving left, they
					// turn at JAWS_TURN_RIGHT_X. Example: with width 500 at scale 1, a right run
					// from -3030 turns at 3530, after 656 ticks of 10 units.
					if (dx > 0 && x >= (JAWS_TURN_LEFT_X + (getWidth() / scale)) && x >= getWidth()) {
						dx = -JAWS_DX;
					} else if (dx < 0 && x <= JAWS_TURN_RIGHT_X) {
						dx = JAWS_DX;
					}
					x += dx;
					height = 214748.0; // keep the water above the top of the window
				}
				final double y = getHeight() - height;
				if (height > getHeight() / 2) {
					bubbles.update(0, getHeight(), getWidth(), 5, y, true, (float) scale);
				}
			}
			// Repaints on every tick, even with no effect active.
			repaint();
		}
	}

	/**
	 * Unscaled design size of the machine; all machine coordinates and the fit scale are relative
	 * to it.
	 */
	private static final Rectangle MACHINE_RECT = new Rectangle(500, 600);
	/**
	 * The color of the barrel without clothes.
	 */
	private static final Color BARREL_COLOR = new Color(0.9f, 0.92f, 0.94f);
	/**
	 * The color of the barrel when it's burning.
	 */
	private static final Color FIRE_BACKGROUND1 = new Color(0.9f, 0.4f, 0.0f);
	/**
	 * The color of the barrel when it's burning, less.
	 */
	private static final Color FIRE_BACKGROUND2 = new Color(0.5f, 0.15f, 0.0f);

	private static final Color WATER_COLOR_BRIGHT = new Color(0.2f, 0.5f, 1f, 0.2f);
	private static final Color WATER_COLOR_MEDIUM = new Color(0.2f, 0.5f, 1f, 0.5f);
	private static final Color WATER_COLOR_DARK = new Color(0.1f, 0.4f, 0.8f, 0.7f);

	/**
	 * Selects the trickle shape; NO_EFFECT makes the overlay paint nothing.
	 */
	private enum EffectMode {
		NO_EFFECT,
		OVERFLOW_FROM_OPEN_HATCH,
		OVERFLOW_FROM_CLOSED_HATCH,
		OVERFLOW_FROM_DRAIN
	}

	/**
	 * The canvas on which the barrel, water, hatch, etc. are drawn.
	 */
	private class MachineCanvas extends JPanel {
		/**
		 * Each tick posts updateAnimation; its measured rate also sets the detail level returned
		 * by currentQuality.
		 */
		private final FrameTimer frameTimer = new FrameTimer(
				"MachineCanvas", () -> SwingUtilities.invokeLater(this::updateAnimation));
		
		private final HiResIcon SHIRT = new HiResIcon("wash/shirt");
		private final HiResIcon SOCKS = new HiResIcon("wash/socks");
		private final HiResIcon SHIRT_DIRT = new HiResIcon("wash/shirtdirt");
		private final HiResIcon SOCKS_DIRT = new HiResIcon("wash/socksdirt");

		private final int BARREL_RADIUS = 112;

		/**
		 * The clothes sit in a 224x224 square (2×BARREL_RADIUS) centered in the hatch window, and
		 * the barrel center is that square's center.
		 */
		private final int CLOTHES_X = HATCH_WINDOW_RECT.x + (HATCH_WINDOW_RECT.width - 2 * BARREL_RADIUS)/2;
		private final int CLOTHES_Y = HATCH_WINDOW_RECT.y + (HATCH_WINDOW_RECT.height - 2 * BARREL_RADIUS)/2;
		private final int BARREL_CENTER_X = CLOTHES_X + BARREL_RADIUS;
		private final int BARREL_CENTER_Y = CLOTHES_Y + BARREL_RADIUS;

		private final Paint MECHANICAL_DAMAGE_PAINT = new RadialGradientPaint(
				BARREL_CENTER_X,  BARREL_CENTER_Y, HATCH_WINDOW_RECT.height,
				new float[] { 0.30f, 0.80f },
				new Color[] {
						new Color(120, 100, 90),
						Color.BLACK
		});
		/**
		 * Closed region from a curve bulging right to x=440, out to the hatch's right edge,
		 * spanning the water rectangle's height; it is filled with moving stripes when the user is
		 * in danger.
		 */
		private final Shape USER_DANGER_AREA = new Path2D.Double() {{
			moveTo(335.0, WATER_Y);
			quadTo(
					440.0, WATER_Y + WATER_H / 2,
					336.0, WATER_Y + WATER_H);
			lineTo(Hatch.BOUNDS.x + Hatch.BOUNDS.width, WATER_Y + WATER_H);
			lineTo(Hatch.BOUNDS.x + Hatch.BOUNDS.width, WATER_Y);
			closePath();
		}};

		private final int GEARWHEEL1_RADIUS = 55;
		private final int GEARWHEEL1_X = HATCH_WINDOW_RECT.x + HATCH_WINDOW_RECT.width - GEARWHEEL1_RADIUS;
		private final int GEARWHEEL1_Y = HATCH_WINDOW_RECT.y + GEARWHEEL1_RADIUS;
		private final int GEARWHEEL2_RADIUS = 45;
		private final int GEARWHEEL2_X = HATCH_WINDOW_RECT.x + HATCH_WINDOW_RECT.width - 112;
		private final int GEARWHEEL2_Y = HATCH_WINDOW_RECT.y;
		private final Paint GEARWHEEL1_PAINT = new LinearGradientPaint(
				GEARWHEEL1_X + GEARWHEEL2_RADIUS, GEARWHEEL1_Y - GEARWHEEL1_RADIUS,
				GEARWHEEL1_X - GEARWHEEL2_RADIUS, GEARWHEEL1_Y + GEARWHEEL2_RADIUS,
				new float[] {0.3f, 0.8f}, new Color[] {Color.BLACK, MachineCover.METAL_INTERMEDIATE});
		/**
		 * Appends 24 tooth outlines, rotating the tooth 15° after each one so copy i sits at
		 * i×15°. Connecting them forms one outline with tips at radius 50.
		 */
		private final Area GEARWHEEL_PROTOTYPE = new Area(new Path2D.Double() {{
			final int n = 24; // number of teeth
			final int r = 50;
			final double psi = Math.PI * 2 / n;
			final Path2D tooth = new Path2D.Double() {{
				final double PHI1 = 1.6689710972195777;
				final double PHI2 = 1.6362461737446838;
				moveTo(-0.08 * r, -42.0 * Math.sin(PHI1));
				lineTo(-0.04 * r, -r * Math.sin(PHI2));
				lineTo( 0.04 * r, -r * Math.sin(PHI2));
				lineTo( 0.08 * r, -42.0 * Math.sin(PHI1));
			}};
			for (int i = 0; i < n; ++i) {
				append(tooth, true);
				tooth.transform(AffineTransform.getRotateInstance(psi));
			}
		}});
		/**
		 * Scaling the prototype by 1.1 gives tip radius 55 and by 0.9 gives 45, matching the two
		 * radius constants; each gear is then moved to its center.
		 */
		private final Area GEARWHEEL1 = GEARWHEEL_PROTOTYPE
				.createTransformedArea(AffineTransform.getScaleInstance(1.1, 1.1))
				.createTransformedArea(AffineTransform.getTranslateInstance(
						GEARWHEEL1_X, GEARWHEEL1_Y));
		private final Area GEARWHEEL2 = GEARWHEEL_PROTOTYPE
				.createTransformedArea(AffineTransform.getScaleInstance(0.9, 0.9))
				.createTransformedArea(AffineTransform.getTranslateInstance(
						GEARWHEEL2_X, GEARWHEEL2_Y));

		private final Paint BARREL_PERIMETER_PAINT = new LinearGradientPaint(
				HATCH_WINDOW_RECT.x, HATCH_WINDOW_RECT.y,
				HATCH_WINDOW_RECT.x + HATCH_WINDOW_RECT.width, HATCH_WINDOW_RECT.y + HATCH_WINDOW_RECT.height,
				new float[] { 0.00f, 0.50f, 1.00f },
				new Color[] { Color.GRAY, MachineCover.METAL_BRIGHT, Color.DARK_GRAY });
		private final Stroke BARREL_PERIMETER_STROKE = new BasicStroke(8f);
		private final Paint BARREL_SHADOWED_PAINT = new RadialGradientPaint(
				(float) HATCH_WINDOW_RECT.getCenterX(), (float) HATCH_WINDOW_RECT.getMaxY(), HATCH_WINDOW_RECT.height * 2,
				new float[] { 0.30f, 0.55f },
				new Color[] { BARREL_COLOR, Color.GRAY });
		/**
		 * Boiling bubbles, updated only when quality is above MINIMUM.
		 */
		private final Bubbles bubbles = new Bubbles(BOILING_MILLIS_BETWEEN_BUBBLES, 1f);
		private HiResIcon currentClothes = null;
		private HiResIcon currentDirt = null;
		/**
		 * Set on the event thread by SootingWorker; while it is null the ordinary clothes keep
		 * being drawn.
		 */
		private Image sootedClothes = null;
		private final Heat fire = new Heat(Heat.Kind.FIRE);
		private final Heat steam = new Heat(Heat.Kind.STEAM);
		private final Heat smoke = new Heat(Heat.Kind.SMOKE);
		/**
		 * Two gradient fractions for the fire glow, re-picked at random so the glow flickers.
		 */
		private float[] fireReflectionRadii = null;
		/**
		 * Water height in machine pixels, precomputed by waterHeightForLevel.
		 */
		private int waterHeight = 0;
		/**
		 * 1 means fully dirty and 0 fully clean; it drives the dirt overlay's alpha and the
		 * sparkle condition.
		 */
		private float dirtiness = 1f;
		private Sparkle[] sparkles = new Sparkle[0];
		/**
		 * Completion time used to time the sparkles; -1 until a program completes.
		 */
		private long programFinishTime = -1;
		
		public MachineCanvas() {
			super(null);
			setOpaque(true);
			scaleState.scaleAutomatically(this, MACHINE_RECT);
			// The listener gets a pixel height, so the curve is evaluated once per change rather
			// than on each frame.
			state.addSwingIntListener(
					() -> waterHeightForLevel(state.getWaterLevel()),
					         waterHeight -> this.waterHeight = waterHeight);
			state.addSwingBooleanListener(
					() -> supervisor.programCompleted() && state.getCurrentProgram() > 0,
					         done -> { if (done) programFinishTime = System.currentTimeMillis(); });
			// Updated only while no failure is set. Example: progress 25 gives 0.75.
			state.addSwingIntListener(
					supervisor::getWashingProgress,
					progress -> { if (state.getFailureMode() == null) dirtiness = (100 - progress) / 100f; });
			// Program 1 shows a shirt and 2 shows socks; any other value keeps the previous
			// clothes.
			state.addSwingIntListener(
					state::getCurrentProgram,
					program -> {
						switch (program) {
						case 1: currentClothes = SHIRT; currentDirt = SHIRT_DIRT; sparkles = Sparkle.SHIRT_SPARKLE; break;
						case 2: currentClothes = SOCKS; currentDirt = SOCKS_DIRT; sparkles = Sparkle.SOCKS_SPARKLE; break;
						}
						repaint();
					});
			state.addErrorSwingListener(FailureMode.USER_IN_DANGER, state::openHatch);
			// A concurrency error stops the canvas timer and freezes the animation.
			state.addErrorSwingListener(FailureMode.CONCURRENCY_ERROR, frameTimer::stop);
			/* sooted clothes are rendered in the background, stored in 'sootedClothes': */
			state.addErrorSwingListener(FailureMode.OVERHEATING, () -> {
				// Overheating renders sooted clothes in the background, and only when clothes have
				// been chosen.
				if (currentClothes != null && currentDirt != null) {
					new SootingWorker(currentClothes, currentDirt).execute();
				}
			});
		}

		/**
		 * Maps level/20 onto an S-shaped curve whose halves meet at level 10 with half the height.
		 * Example: level 5 gives about 0.30 of the height and level 15 about 0.70; 20 or more
		 * fills it. A negative level makes pow return NaN, which the int cast turns into 0.
		 */
		private int waterHeightForLevel(double waterLevel) { // nice curve
			final double q = waterLevel / 20.0;
			if (q >= 1) {
				return WATER_RECT.height;
			} else if (q < .5) {
				return (int) (0.5 * WATER_RECT.height * Math.pow(2 * q, 0.75));
			} else {
				return (int) (WATER_RECT.height - 0.5 * WATER_RECT.height * Math.pow(2 - 2 * q, 0.75));
			}
		}

		private void updateAnimation() {
			/*
			 * When the hatch is fully open or closed, only the water or the
			 * window area is repainted; while it moves, the whole canvas is.
			 */
			final double openness = state.hatchOpenRatio();
			if (openness >= 1)
				scaleState.repaint(this, WATER_RECT);
			else if (openness <= 0)
				scaleState.repaint(this, HATCH_WINDOW_RECT);
			else
				repaint();
		}
		
		/**
		 * Bright at y1, the water surface, and dark at y2, the bottom.
		 */
		private Paint createWaterGradient(final int y1, final int y2) {
			return new LinearGradientPaint(
				0, y1, 0, y2,
				new float[] { 0.0f, 1.0f },
				new Color[] { WATER_COLOR_BRIGHT, WATER_COLOR_DARK });
		}
		
		@Override
		public void paintComponent(final Graphics graphics) {
			frameTimer.beginFrame();
			
			final Graphics2D g = (Graphics2D) graphics;
			final double scale = scaleState.getScale();

			// From here on, all drawing uses unscaled machine coordinates.
			g.scale(scale, scale);

			// Quality sets the interpolation here. MINIMUM also skips smoke, fire and bubbles, and
			// FULL turns on antialiasing for the gears.
			final Quality quality = frameTimer.currentQuality();

			switch (quality) {
			case FULL:
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				break;
			case MINIMUM:
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				break;
			default:
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			}
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

			// State is read once per frame so all parts of one frame agree.
			final double theta = state.getBarrelRotationAngle();
			final double openness = state.hatchOpenRatio();
			final float fadeRatio = fire.fadeRatio();
			final boolean closing = state.hatchIsClosing();
			final Random random = ThreadLocalRandom.current();

			final FailureMode failureMode = state.getFailureMode();

			// Mechanical damage darkens only the upper half of the water area.
			if (failureMode == FailureMode.MECHANICAL_DAMAGE) {
				g.setPaint(MECHANICAL_DAMAGE_PAINT);
				g.fill(WATER_RECT_TOP);
			} else {
				/* draw barrel and heat it if baking: */
				final Paint barrelPaint;
				// As the hatch opens, the barrel tints toward metal in proportion; openness 0.5 is
				// halfway.
				if (openness > 0) {
					final Color barrelColor = 
							ColorUtil.interpolateColor(openness, BARREL_COLOR, MachineCover.METAL_INTERMEDIATE);
					final Color barrelColorBright = 
							ColorUtil.interpolateColor(openness, BARREL_COLOR, MachineCover.METAL_BRIGHT);
					barrelPaint = new RadialGradientPaint(
							BARREL_CENTER_X, BARREL_CENTER_Y, 165f,
							new float[] { 0.55f, 0.650f, 1.000f }, 
							new Color[] { barrelColorBright, barrelColor, barrelColorBright });
				} else if (fadeRatio > 0 && openness <= 0) {
					/* now and then pick a new reflection radius, so the fire glow flickers: */
					if ((fireReflectionRadii == null) || random.nextDouble() < 2.0 / frameTimer.getSelectedRate()) {
						// The chance of 2/rate per frame averages about two new radii per second;
						// the outer stop falls between 0.45 and 0.55.
						fireReflectionRadii = new float[] { 0.0f, 0.45f + 0.1f * random.nextFloat() };
					}
					// The glow blends by fadeRatio squared, so a fade of 0.5 moves the colors only
					// a quarter of the way toward the fire colors.
					barrelPaint = new RadialGradientPaint(
							Hatch.BOUNDS.x + 0.5f * Hatch.BOUNDS.width, Hatch.BOUNDS.y + 390, 390f,
							fireReflectionRadii,
							new Color[] {
									ColorUtil.interpolateColor(fadeRatio * fadeRatio, BARREL_COLOR, FIRE_BACKGROUND1),
									ColorUtil.interpolateColor(fadeRatio * fadeRatio, BARREL_COLOR, FIRE_BACKGROUND2)
					});
				} else {
					barrelPaint = BARREL_COLOR;
				}
				g.setPaint(barrelPaint);
				g.fill(WATER_RECT);
			}

			if (failureMode == FailureMode.USER_IN_DANGER) {
				final long ts = System.currentTimeMillis();
				// The stripe offset steps once per 20 ms through 0..29, one 30 px period every 600
				// ms, and the hue cycles every 5 s.
				final int o = (int) ((ts / 20) % 30);
				final Color c = Color.getHSBColor((ts % 5000) / 5000f, 1, 1);
				g.setPaint(new LinearGradientPaint(o, 0, o + 30, 0,
						new float[] { 0, 0.4f, 0.6f, 1 }, new Color[] { Color.BLACK, c, c, Color.BLACK },
						MultipleGradientPaint.CycleMethod.REPEAT));
				g.fill(USER_DANGER_AREA);
			}

			/* separate graphics context for the barrel contents: */
			final Graphics2D user2d = (Graphics2D) g.create();

			// The gears turn once per 45 s in opposite directions. The barrel contents are then
			// drawn through user2d, shifted by (-10, 82.5).
			if (failureMode == FailureMode.MECHANICAL_DAMAGE) {
				/* draw gearwheels: */
					final double angle = 2 * Math.PI * (System.currentTimeMillis() % 45000L) / 
							45000L;
					final Area gearwheel1 = GEARWHEEL1
							.createTransformedArea(AffineTransform
									.getRotateInstance(-angle, GEARWHEEL1_X, GEARWHEEL1_Y));
					final Area gearwheel2 = GEARWHEEL2
							.createTransformedArea(AffineTransform
									.getRotateInstance(angle, GEARWHEEL2_X, GEARWHEEL2_Y));
					if (quality == Quality.FULL) {
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						user2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
					}
					g.setColor(Color.GRAY);
					g.fill(gearwheel2);
					g.setPaint(GEARWHEEL1_PAINT);
					g.fill(gearwheel1);
					g.setColor(Color.BLACK);
					g.draw(gearwheel1);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				/* draw clashing barrel parts: */
						user2d.translate(-10, 82.5);
			}

			// Smoke is drawn through the shifted context, so it moves with the displaced barrel.
			if (failureMode == FailureMode.MECHANICAL_DAMAGE && quality != Quality.MINIMUM) {
				smoke.addEnergy();
				smoke.disperse();
				smoke.draw(user2d, HATCH_WINDOW_RECT.x,
						(int) Math.ceil(HATCH_WINDOW_RECT.y - 280 - 25 + Heat.FLIPPED_RADIAL_DY + 7 + 1), 0);
			}

			if (failureMode == FailureMode.MECHANICAL_DAMAGE) {
				user2d.setPaint(BARREL_SHADOWED_PAINT);
				user2d.fill(Hatch.BARREL_PERIMETER);
				user2d.setStroke(BARREL_PERIMETER_STROKE);
				user2d.setPaint(BARREL_PERIMETER_PAINT);
				user2d.draw(Hatch.BARREL_PERIMETER);
			}

			if (currentClothes != null) { // draw clothes (dirty or clean)
				// Example: a damage of 0.5 gives ratios of 0.8 along x and 0.7 along y.
				double clothesXRatio = 1.0 - CLOTHES_SHRINKAGE_X * state.clothesDamage();
				double clothesYRatio = 1.0 - CLOTHES_SHRINKAGE_Y * state.clothesDamage();
				user2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// The normal clothes stop being drawn only once the fire has fully faded in and
				// the sooted image exists.
				if (fadeRatio < 1 || sootedClothes == null) {
					// While closing, openness 0.5 gives alpha 0.25 and extra shrink factors of
					// 0.925 and 0.9.
					final float alpha = (closing)? ((float) Math.pow(1.0 - openness, 2.0)) : 1.0f;
					if (closing) {
						user2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
						clothesXRatio *= 1 - 0.15 * openness;
						clothesYRatio *= 1 - 0.20 * openness;
					}
					currentClothes.paintTransformed(user2d, CLOTHES_X, CLOTHES_Y, theta, clothesXRatio, clothesYRatio);
					// Dirt alpha is dirtiness times the closing alpha, clamped to [0,1].
					if (currentDirt != null && dirtiness > 0) {
						user2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
								Math.max(0, Math.min(1, dirtiness * alpha))));
						currentDirt.paintTransformed(user2d, CLOTHES_X, CLOTHES_Y, theta, clothesXRatio, clothesYRatio);
					}
				}
				if (failureMode == FailureMode.OVERHEATING) {
					user2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
					if (fadeRatio < 1.0f) {
						// fade in the sooted clothes
						user2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeRatio));
					}
					user2d.drawImage(sootedClothes,
							HATCH_WINDOW_RECT.x, HATCH_WINDOW_RECT.y,
							HATCH_WINDOW_RECT.width, HATCH_WINDOW_RECT.height, null);
				}
			}

			// Disposing user2d keeps its translation, composite and hints from reaching the
			// drawing below.
			user2d.dispose();

			if (failureMode == FailureMode.OVERHEATING && quality != Quality.MINIMUM) {
				// The fire shifts left by 24 px per unit of openness, following the opening hatch.
				final int x = (int) (HATCH_WINDOW_RECT.x - 20 * openness * 1.2);
				final int y = 1 + (int) (HATCH_WINDOW_RECT.y + 11.620000000000001 * openness);
				fire.addEnergy();
				fire.disperse();
				fire.draw(g, x, y, 0);
			}

			/* treat potential overflow: */
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			final double waveTop;
			// With the hatch closed, only waterHeight matters. Open, the overlay's water top is
			// converted to machine units by subtracting the scaled gap below the water rectangle
			// and the space below the centered pane.
			if (openness <= 0) {
				waveTop = 0;
			} else {
				final int insetsHeight = getContentPane().getHeight() - centeredPane.getY() 
						- centeredPane.getHeight();
				waveTop = overflowWaveTop 
						- scale * (MACHINE_RECT.height - WATER_RECT.y - WATER_RECT.height) 
						- insetsHeight;
			}
			// Example: overflowWaveTop 300, scale 1, a 100 px gap and insets 50 give waveTop 150,
			// so h=max(waterHeight,150), capped at the rectangle height.
			final int h = Math.min(WATER_RECT.height, (int) Math.round(Math.max(waterHeight, waveTop / scale)));
			/* draw the water (or start the waves): */
			int waveDelta = 0;
			boolean haveABubble = false;
			if (h != 0) {
				final int x = CLOTHES_X + (int) (BARREL_RADIUS * 0.5);
				final int w = BARREL_RADIUS;
				final int y1 = WATER_RECT.y + WATER_RECT.height - h;
				final int h1 = 2;
				if (quality != Quality.MINIMUM) {
					// Bubbles rise in a strip BARREL_RADIUS wide, centered in the barrel. When one
					// appears, the surface jumps up 0–7 px at random and the steam gains energy.
					haveABubble = bubbles.update(x, WATER_RECT.y + WATER_RECT.height, w, h1, y1, state.isBoiling(), 1.0f);
					if (haveABubble) waveDelta = random.nextInt(8);
				}
				g.setPaint(createWaterGradient(WATER_RECT.y + WATER_RECT.height - h,
				                               WATER_RECT.y + WATER_RECT.height));
				g.fillRect(WATER_RECT.x, WATER_RECT.y + WATER_RECT.height - h - waveDelta, 
				           WATER_RECT.width, h + waveDelta);
				if (quality != Quality.MINIMUM) {
					if (!bubbles.isEmpty()) {
						final RenderingHints old = g.getRenderingHints();
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
						bubbles.draw(g, 1.0f);
						if (haveABubble) steam.addEnergy();
						g.setRenderingHints(old);
					}
				}
			}
			/* add and draw steam: */
			if (state.isBoiling() || steam.containsEnergy()) {
				// Steam keeps drawing after boiling stops until its energy runs out, and it rises
				// higher as the water does.
				final int y = HATCH_WINDOW_RECT.y - (h + WATER_RECT.y - HATCH_WINDOW_RECT.y);
				steam.disperse();
				steam.draw(g, HATCH_WINDOW_RECT.x, y, waveDelta);
			}
			
			// Cover and hatch come after the water so they overlap the barrel contents, with the
			// hatch on top.
			cover.draw(g, 0, 0, scale);

			hatch.draw(g, openness, scale, quality);

			// Sparkles need a completed program, clean clothes and no failure. They are clipped to
			// the hatch window and turn with the barrel about its center. They are drawn last, so
			// the clip and translation left on g affect nothing else.
			if (supervisor.programCompleted() && sparkles != null && dirtiness == 0 && failureMode == null) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				g.clip(hatch.getWindowMask(openness));
				g.translate(CLOTHES_X, CLOTHES_Y);
				final AffineTransform rot = AffineTransform.getRotateInstance(theta, BARREL_RADIUS, BARREL_RADIUS);
				final long ts = System.currentTimeMillis(); 
				for (Sparkle sparkle : sparkles) {
					sparkle.draw(g, rot, ts, programFinishTime);
				}
			}
			
			frameTimer.endFrame();
		}
		
		/**
		 * Takes the barrel angle and shrink when it is built, so the sooted image matches the
		 * clothes at the moment of overheating.
		 */
		private class SootingWorker extends SwingWorker<Void, Void> {
			private final double theta;
			private final double xscale;
			private final double yscale;
			private final HiResIcon clothes;
			private final HiResIcon dirt;
			private final RenderingHints hints = new RenderingHints(Map.of(
					RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED,
					RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED,
					RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE,
					RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR,
					RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED));
			/**
			 * Converts the result from linear RGB to grayscale.
			 */
			private final BufferedImageOp gray = new ColorConvertOp(
					ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB),
					ColorSpace.getInstance(ColorSpace.CS_GRAY), hints);
			/**
			 * Uses double resolution on pixel-doubled displays; doInBackground scales by 2 so the
			 * same coordinates still apply.
			 */
			private final BufferedImage img = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ? 
					new BufferedImage(2 * HATCH_WINDOW_RECT.width, 2 * HATCH_WINDOW_RECT.height, BufferedImage.TYPE_INT_ARGB) :
						new BufferedImage(HATCH_WINDOW_RECT.width, HATCH_WINDOW_RECT.height, BufferedImage.TYPE_INT_ARGB);
			public SootingWorker(final HiResIcon clothes, final HiResIcon dirt) {
				theta = state.getBarrelRotationAngle();
				xscale = 1.0 - CLOTHES_SHRINKAGE_X * state.clothesDamage();
				yscale = 1.0 - CLOTHES_SHRINKAGE_Y * state.clothesDamage();
				this.clothes = clothes;
				this.dirt = dirt;
			}
			@Override
			protected Void doInBackground() {
				final Graphics2D g = img.createGraphics();
				if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED) {
					g.scale(2.0, 2.0);
				}
				g.setRenderingHints(hints);
				// Positions are relative to the hatch window origin, because the image covers only
				// that window.
				clothes.paintTransformed(g, CLOTHES_X - HATCH_WINDOW_RECT.x, CLOTHES_Y - HATCH_WINDOW_RECT.y, theta, xscale, yscale);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness));
				dirt.paintTransformed(g, CLOTHES_X - HATCH_WINDOW_RECT.x, CLOTHES_Y - HATCH_WINDOW_RECT.y, theta, xscale, yscale);
				// SrcAtop darkens only pixels already drawn, from transparent at the top to black
				// at 80% of the window height.
				g.setComposite(AlphaComposite.SrcAtop);
				g.setPaint(new GradientPaint(0, 0, ColorUtil.TRANSPARENT, 
						0, 0.8f * HATCH_WINDOW_RECT.height, Color.BLACK));
				g.fillRect(0, 0, HATCH_WINDOW_RECT.width, HATCH_WINDOW_RECT.height);
				g.dispose();
				gray.filter(img, img);
				// Published on the event thread, where paintComponent reads it.
				SwingUtilities.invokeLater(() -> sootedClothes = img);
				return null;
			}
		}
	}

	/**
	 * The water area extends 20 px left and 25 px right of the window, plus the perspective margin
	 * above and below.
	 */
	private static final int WATER_X = HATCH_WINDOW_RECT.x - 20;
	private static final int WATER_Y = HATCH_WINDOW_RECT.y - (int) Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y);
	private static final int WATER_W = HATCH_WINDOW_RECT.width + 20 + 25;
	private static final int WATER_H = HATCH_WINDOW_RECT.height + 2 * (int) Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y);
	private static final Rectangle WATER_RECT = new Rectangle(WATER_X, WATER_Y, WATER_W, WATER_H);
	private static final Rectangle WATER_RECT_TOP = new Rectangle(WATER_X, WATER_Y, WATER_W, WATER_H / 2);

	/**
	 * Passed to the boiling Bubbles as the interval between bubbles.
	 */
	private static final int BOILING_MILLIS_BETWEEN_BUBBLES = 50; // ms
	private static final int EFFECT_FRAME_RATE = 30; // frames per second
	private static final int EFFECT_FRAME_MILLIS = 1000 / EFFECT_FRAME_RATE; // ms between updates

	private static final int OVERFLOW_BUBBLE_INTERVAL = 2500;
	
	private static final int JAWS_INITIAL_DELAY = 10000; // ms
	private static final int JAWS_DX = 10;
	private static final int JAWS_INITIAL_X = -3030;
	private static final int JAWS_TURN_LEFT_X = 3030;
	private static final int JAWS_TURN_RIGHT_X = -3030;
	
	/**
	 * Eight evenly spaced fractions 0, 1/7, …, 1.
	 */
	private static final float[] REFLECTION_WAVE_FRACTIONS = computeWaveFractions(8);
	private static final Color[] REFLECTION_WAVE_COLORS = computeWaveColors(
			REFLECTION_WAVE_FRACTIONS.length, WATER_COLOR_MEDIUM, WATER_COLOR_BRIGHT);
	private static final int REFLECTION_WAVE_PERIOD_X = 20000;
	private static final int REFLECTION_WAVE_PERIOD_Y = 12000;
	private static final int SURFACE_WAVE_PERIOD = 2500;
	private static final int SURFACE_WAVE_PHASE = SURFACE_WAVE_PERIOD / 2;

	/**
	 * Needs a size of at least 2; size 1 divides 0 by 0 and yields NaN.
	 */
	private static float[] computeWaveFractions(final int size) {
		final float[] fractions = new float[size];
		for (int i = 0; i < size; ++i) {
			fractions[i] = (float) i / (size - 1);
		}
		return fractions;
	}

	private static Color[] computeWaveColors(final int size, final Color c1, final Color c2) {
		final Color[] colors = new Color[size];
		for (int i = 0; i < size; ++i) {
			// Follows a cosine from c2 through c1 and back to c2, so the ends match and the
			// repeating gradient has no seam. Example for size 8: i=0 gives 0 (all c2), and i=3
			// gives about 0.95.
			final float fraction = 0.5f + 0.5f * (float) Math.cos(Math.PI + i * 2f * Math.PI / (size - 1));
			final float r = fraction * c1.getRed() / 255f + (1 - fraction) * c2.getRed() / 255f;
			final float g = fraction * c1.getGreen() / 255f + (1 - fraction) * c2.getGreen() / 255f;
			final float b = fraction * c1.getBlue() / 255f + (1 - fraction) * c2.getBlue() / 255f;
			final float a = fraction * c1.getAlpha() / 255f + (1 - fraction) * c2.getAlpha() / 255f;
			colors[i] = new Color(r, g, b, a);
		}
		return colors;
	}
}

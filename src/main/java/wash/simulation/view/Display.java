/*
 * Draws the control panel's display as a dark rounded box with three text lines, laid out in
 * scale-1 coordinates and scaled by ScaleState. It pushes no updates of its own. A Swing Timer
 * repaints it every 100 ms, and each repaint reads the program, step, progress, temperature and
 * water level fresh from WashingState and WashingSupervisor. A negative step progress is shown as
 * FAILED.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.Timer;

import util.ui.ScaleState;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

/**
 * The display on the control panel: the current program and step, the
 * progress of the step and of the whole program, and the temperature and
 * water level. It is redrawn a few times a second.
 */
public class Display extends JComponent {
	/** Position on the machine, at scale 1. */
	private static final Rectangle BOUNDS = new Rectangle(34, 24, 262, 92);
	private static final int REFRESH_MILLIS = 100;
	private static final Color BACKGROUND = new Color(16, 32, 24);
	private static final Color TEXT = new Color(120, 255, 150);
	private static final Font FONT = new Font(Font.MONOSPACED, Font.BOLD, 15);

	private final WashingState state;
	private final WashingSupervisor supervisor;
	private final ScaleState scaleState;

	public Display(final WashingState state, final WashingSupervisor supervisor, final ScaleState scaleState) {
		this.state = state;
		this.supervisor = supervisor;
		this.scaleState = scaleState;
		scaleState.scaleAutomatically(this, BOUNDS);
		// The timer is not kept in a field. Its action runs on the event dispatch thread and only
		// requests a repaint, so the values shown lag the model by at most about one period.
		new Timer(REFRESH_MILLIS, event -> repaint()).start();
	}

	@Override
	protected void paintComponent(final Graphics graphics) {
		final Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// From here on, all coordinates, including BOUNDS' width and height for the background,
		// are at scale 1.
		g.scale(scaleState.getScale(), scaleState.getScale());
		g.setColor(BACKGROUND);
		g.fillRoundRect(0, 0, BOUNDS.width, BOUNDS.height, 12, 12);

		// A negative value from the supervisor is the failure case; the format below shows it as
		// FAILED instead of a percentage.
		final int stepProgress = supervisor.getProgressWithinStep();
		// The step index is 0-based and shown plus one. The total is the length of the current
		// program array, so index 1 of a 4-step program at 40 % gives "step 2/4 40%".
		final String step = String.format(Locale.US, "step %d/%d %s",
				supervisor.getCurrentStep() + 1, supervisor.getCurrentProgram().length,
				stepProgress < 0 ? "FAILED" : stepProgress + "%");
		g.setColor(TEXT);
		g.setFont(FONT);
		g.drawString("P" + state.getCurrentProgram() + " " + supervisor.getCurrentStepName(), 10, 24);
		// The step text is padded to 15 characters so that the "all" column keeps its place as the
		// step text changes length; %% prints a literal percent sign.
		g.drawString(String.format(Locale.US, "%-15s all %d%%", step, supervisor.getWashingProgress()), 10, 50);
		// Locale.US fixes the decimal point. %5.1f turns 40 into " 40.0" and %4.1f turns 3.5 into
		// " 3.5", so the line keeps its width.
		g.drawString(String.format(Locale.US, "%5.1f°C  level %4.1f",
				state.getTemperature(), state.getWaterLevel()), 10, 76);
		g.dispose();
	}
}

/*
 * Builds the row of four program buttons at a fixed scale-1 position on the machine, with
 * ScaleState moving and resizing the panel, each button and its font as the scale changes.
 * Pressing button i calls state.selectProgram(i). A listener on state.isProgramRunning disables
 * buttons 1 to 3 while a program runs, so only button 0 stays pressable. paintComponent draws each
 * caption centred above its button, in scale-1 coordinates scaled by the current scale.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JPanel;

import util.ui.ScaleState;
import wash.simulation.model.WashingState;

/**
 * The program buttons 0 (stop) to 3 (drain) on the control panel. A button
 * selects its program; while a program runs, only the stop button can be
 * pressed.
 */
public class ButtonPanel extends JPanel {
	/** Position on the machine, at scale 1. */
	private static final Rectangle BOUNDS = new Rectangle(306, 24, 168, 92);
	/**
	 * Indexed like the buttons: the array length sets how many buttons are made, and caption i
	 * goes above button i.
	 */
	private static final String[] CAPTIONS = { "stop", "40°", "60°", "drain" };
	private static final int BUTTON_SIZE = 38;
	/**
	 * Button i has its left edge at 2 + i * 42, so with size 38 there is a 4-pixel gap; button 3
	 * spans 128 to 166, inside the width 168 of BOUNDS.
	 */
	private static final int SPACING = 42;
	private static final Font CAPTION_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

	private final ScaleState scaleState;
	private final JButton[] buttons = new JButton[CAPTIONS.length];

	public ButtonPanel(final WashingState state, final ScaleState scaleState) {
		// A null layout, since every child is placed by scaleAutomatically rather than by a layout
		// manager.
		super(null);
		this.scaleState = scaleState;
		setOpaque(false);
		scaleState.scaleAutomatically(this, BOUNDS);
		for (int i = 0; i < buttons.length; i++) {
			// A copy of i that the lambda can capture, since the loop variable is not effectively
			// final.
			final int program = i;
			buttons[i] = new JButton(Integer.toString(i));
			buttons[i].setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
			buttons[i].setMargin(new Insets(0, 0, 0, 0));
			buttons[i].setFocusable(false);
			buttons[i].addActionListener(event -> state.selectProgram(program));
			add(buttons[i]);
			scaleState.scaleAutomatically(buttons[i], 2 + i * SPACING, 40, BUTTON_SIZE, BUTTON_SIZE);
			scaleState.scaleFontAutomatically(buttons[i]);
		}
		state.addSwingBooleanListener(state::isProgramRunning, running -> {
			// Starts at 1 so that the stop button is never disabled.
			for (int i = 1; i < buttons.length; i++) {
				buttons[i].setEnabled(!running);
			}
		});
	}

	@Override
	protected void paintComponent(final Graphics graphics) {
		// Works on a copy so that the scale and hints do not leak to the caller's graphics; the
		// copy is disposed at the end.
		final Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.scale(scaleState.getScale(), scaleState.getScale());
		g.setFont(CAPTION_FONT);
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < CAPTIONS.length; i++) {
			final int width = g.getFontMetrics().stringWidth(CAPTIONS[i]);
			// Centres caption i over its button: for a caption 20 pixels wide over button 1, x = 2
			// + 42 + (38 - 20) / 2 = 53. Baseline 30 puts the text above the buttons, which start
			// at y 40.
			g.drawString(CAPTIONS[i], 2 + i * SPACING + (BUTTON_SIZE - width) / 2, 30);
		}
		g.dispose();
	}
}

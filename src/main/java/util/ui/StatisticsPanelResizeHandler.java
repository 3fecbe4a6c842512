package util.ui;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;

/**
 * Resize handler of a {@link FrameTimerView.StatisticsPanel}: scales its drawing to the panel's
 * size and keeps its button in the upper left corner, or in the lower left corner in the minimal
 * mode, where the small panel's fps text at the top would be covered.
 */
class StatisticsPanelResizeHandler extends ComponentAdapter {
	private static final int MARGIN = 4;

	private final FrameTimerView.StatisticsPanel panel;
	private final JButton button;

	StatisticsPanelResizeHandler(FrameTimerView.StatisticsPanel panel, JButton button) {
		this.panel = panel;
		this.button = button;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// The scales compare the current size with PANEL_SIZE; a panel twice as wide gives xscale
		// 2.
		panel.xscale = (double) panel.getWidth() / FrameTimerView.PANEL_SIZE.width;
		panel.yscale = (double) panel.getHeight() / FrameTimerView.PANEL_SIZE.height;
		// The button keeps its preferred size and is never scaled with the drawing.
		Dimension size = button.getPreferredSize();
		// a negative period is the minimal mode, whose panel is the small one
		int y = FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD < 0 ? panel.getHeight() - size.height - MARGIN : MARGIN;
		button.setBounds(MARGIN, y, size.width, size.height);
		// The repaint lets the drawing use the new scales.
		panel.repaint();
	}
}

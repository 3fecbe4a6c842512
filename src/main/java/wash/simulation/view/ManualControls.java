package wash.simulation.view;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import wash.io.WashingIO.Spin;
import wash.simulation.model.ProgramStep.TemperatureRange;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

/**
 * The direct controls along the bottom of the window: heater, valve, drain
 * pump, hatch lock and barrel motor, and how the temperature compares with
 * the limits of the current step. They drive the machine directly until a
 * control program takes over, and are disabled from then on.
 */
public class ManualControls extends JPanel {
	/** The size of the strip at scale 1; its height stays the same at any scale. */
	public static final Dimension SIZE = new Dimension(500, 44);

	public ManualControls(final WashingState state, final WashingSupervisor supervisor) {
		// Centred, with 4-pixel gaps between controls and 6 above and below.
		super(new FlowLayout(FlowLayout.CENTER, 4, 6));
		setPreferredSize(SIZE);
		add(toggle("heat", state::heat));
		add(toggle("fill", state::fill));
		add(toggle("drain", state::drain));
		add(toggle("lock", state::lock));
		final JComboBox<Spin> spin = new JComboBox<>(Spin.values());
		// Fires on every selection, and sends the chosen mode straight to the machine.
		spin.addActionListener(event -> state.setSpinMode((Spin) spin.getSelectedItem()));
		add(small(spin));
		final JLabel temperature = small(new JLabel());
		add(temperature);

		// The listener gets the range's ordinal and maps it back; underscores become spaces and
		// the name is lowercased.
		state.addSwingIntListener(() -> supervisor.temperatureRange().ordinal(), range -> temperature.setText(
				"temperature " + TemperatureRange.values()[range].toString().replace('_', ' ').toLowerCase(Locale.US)));
		// Every child, the temperature label included, follows whether direct control is allowed.
		state.addSwingBooleanListener(state::areDirectControlsEnabled, enabled -> {
			for (Component component : getComponents()) {
				component.setEnabled(enabled);
			}
		});
	}

	private interface Switch {
		void set(boolean on);
	}

	private static JToggleButton toggle(final String text, final Switch action) {
		final JToggleButton button = new JToggleButton(text);
		button.setFocusable(false);
		// Passes the state the button has just been switched to.
		button.addActionListener(event -> action.set(button.isSelected()));
		return small(button);
	}

	private static <T extends JComponent> T small(final T component) {
		// Only look and feels that read this property draw the control smaller; others ignore it.
		component.putClientProperty("JComponent.sizeVariant", "small");
		return component;
	}
}

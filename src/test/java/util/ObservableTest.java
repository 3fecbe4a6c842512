/*
 * Checks Observable. A when action runs once each time its condition turns from false to true
 * across calls to runStateChangeListeners. Change listeners receive only values that differ from
 * the previous ones. set changes the field and then runs the listeners, as model code would.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ObservableTest {
	private int value = 0;
	private final Observable state = new Observable();

	private void set(int value) {
		this.value = value;
		state.runStateChangeListeners();
	}

	@Test
	void whenRunsOnceEachTimeItsConditionTurnsTrueEvenIfItsActionRunsTheListeners() {
		List<Integer> seen = new ArrayList<>();
		value = 9;
		// The condition is already true at registration (value 9), yet set(9) runs nothing. Only
		// the rises to 2 and to 5 run the action, not 3, which stays true. The action's own
		// runStateChangeListeners call does not run it again.
		state.when(() -> value > 1, () -> {
			seen.add(value);
			state.runStateChangeListeners();
		});
		set(9);
		set(0);
		set(2);
		set(3);
		set(0);
		set(5);
		assertEquals(List.of(2, 5), seen);
	}

	@Test
	void listenersAreToldOfChangesOnlyAndSwingOnesOnTheEventThread() throws Exception {
		List<Integer> direct = new ArrayList<>();
		List<Boolean> swing = new ArrayList<>();
		// The int listener misses set(0) and the second set(4). The boolean listener is checked to
		// run on the event thread.
		state.addOnIntChangeListener(() -> value, direct::add);
		state.addSwingBooleanListener(() -> value > 0, on -> {
			assertTrue(SwingUtilities.isEventDispatchThread());
			swing.add(on);
		});
		set(0);
		set(4);
		set(4);
		set(7);
		// The empty task waits until queued Swing listener calls have run before checking.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(List.of(4, 7), direct);
		assertEquals(List.of(false, true), swing);
	}
}

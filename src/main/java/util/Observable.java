package util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.swing.SwingUtilities;

/**
 * A state whose changes are announced by its subclass calling {@link #runStateChangeListeners()}.
 * Each listener reads a value from the state and acts only when that value has changed since it
 * last looked.
 */
public class Observable {
	/**
	 * Copy-on-write lets listeners be added, or rerun, while the list is being iterated.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Lets every listener check the state. A listener may call this again from its own action:
	 * its remembered value is updated before the action runs, so it is not triggered twice.
	 */
	public void runStateChangeListeners() {
		for (Runnable listener : listeners) {
			listener.run();
		}
	}

	/**
	 * Calls action with the value of getter on the calling thread, each time the value changes.
	 */
	public void addOnIntChangeListener(IntSupplier getter, IntConsumer action) {
		AtomicInteger last = new AtomicInteger(getter.getAsInt());
		listeners.add(() -> {
			int value = getter.getAsInt();
			// getAndSet stores the new value before action runs, so a nested
			// runStateChangeListeners sees no change.
			if (last.getAndSet(value) != value) {
				action.accept(value);
			}
		});
	}

	/**
	 * Calls action on the Swing event thread with the current value of getter, and again each
	 * time the value changes.
	 */
	public void addSwingIntListener(IntSupplier getter, IntConsumer action) {
		int initial = getter.getAsInt();
		// The initial value is read on the calling thread, not later on the event thread.
		SwingUtilities.invokeLater(() -> action.accept(initial));
		addOnIntChangeListener(getter, value -> SwingUtilities.invokeLater(() -> action.accept(value)));
	}

	/**
	 * Calls action on the Swing event thread with the current value of getter, and again each
	 * time the value changes.
	 */
	public void addSwingBooleanListener(BooleanSupplier getter, Consumer<Boolean> action) {
		// Booleans ride on the int listener as 1 and 0.
		addSwingIntListener(() -> getter.getAsBoolean() ? 1 : 0, value -> action.accept(value != 0));
	}

	/**
	 * Runs action on the calling thread when condition turns true; not again until it has been
	 * false in between. A condition that already holds when this is called has not turned true.
	 */
	public void when(BooleanSupplier condition, Runnable action) {
		// Seeded with the current value, so a condition already true fires only after it has been
		// false.
		AtomicBoolean holds = new AtomicBoolean(condition.getAsBoolean());
		listeners.add(() -> {
			if (!condition.getAsBoolean()) {
				holds.set(false);
			} else if (!holds.getAndSet(true)) {
				action.run();
			}
		});
	}
}

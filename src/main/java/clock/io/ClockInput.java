package clock.io;

import java.util.concurrent.Semaphore;

/** The clock's keys, as a control program reads them. */
public interface ClockInput {

	/** One input from the user. */
	interface UserInput {
		/**
		 * Read this first: it tells whether the hours, minutes and seconds below carry a value at
		 * all.
		 */
		Choice choice();

		/** Hours, minutes and seconds of the time or alarm time set; not used for TOGGLE_ALARM. */
		int hours();
		int minutes();
		int seconds();
	}

	/**
	 * Gains a permit each time the user gives an input: acquire it before
	 * {@link #getUserInput()}.
	 */
	Semaphore getSemaphore();

	/** The oldest input not yet read; call it once for each permit of {@link #getSemaphore()}. */
	UserInput getUserInput();
}

package clock.io;

/** The kinds of input that the user gives the clock. */
public enum Choice {
	/**
	 * TOGGLE_ALARM carries no time, so the time fields of its input are ignored.
	 */
	SET_TIME, SET_ALARM, TOGGLE_ALARM
}

package clock.io;

/** The clock's display and alarm, as a control program drives them. */
public interface ClockOutput {

	/** Shows the time, once a second; values out of range throw IllegalArgumentException. */
	void displayTime(int hours, int minutes, int seconds);

	/** Shows or hides the alarm indicator. */
	void setAlarmIndicator(boolean on);

	/**
	 * Sounds the alarm once by blinking the indicator, taking some 300 to 400 ms; the indicator
	 * must be on.
	 */
	void alarm();
}

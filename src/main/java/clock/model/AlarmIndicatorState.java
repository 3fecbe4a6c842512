/*
 * Holds the alarm indicator flag in a volatile field. set stores the value and then notifies
 * listeners, even when the value did not change.
 */
package clock.model;

import util.Observable;

public class AlarmIndicatorState extends Observable {
	private volatile boolean alarmIndicator = false;
	
	public boolean isOn() {
		return alarmIndicator;
	}
	
	public void set(boolean alarmIndicator) {
		this.alarmIndicator = alarmIndicator;
		runStateChangeListeners();
	}
}

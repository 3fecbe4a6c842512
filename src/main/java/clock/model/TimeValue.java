/*
 * Holds a time as six hhmmss digits and lets one digit at a time be edited through left, right,
 * increase and decrease calls, notifying listeners after each. enableEdit starts at the seconds
 * ones digit. While editing, set changes nothing and sends no notification. value rebuilds the
 * int.
 */
package clock.model;

import java.util.Arrays;

import util.Observable;

public class TimeValue extends Observable {
	private static final int NO_EDITABLE_DIGIT = -1;
	private static final int LAST_EDITABLE_DIGIT = 5;
	private final int[] digits = new int[1 + LAST_EDITABLE_DIGIT];
	private int editedDigit = NO_EDITABLE_DIGIT;
	
	public void set(int value) {
		boolean changed = false;
		synchronized(this) {
			if (editedDigit < 0) {
				// Fills from the right, so 123456 becomes digits 1,2,3,4,5,6. floorMod keeps each
				// digit in 0..9 even for negative input, and digits above six places are dropped.
				for(int i = digits.length - 1; i >= 0; --i) {
					digits[i] = Math.floorMod(value, 10);
					value /= 10;
				}
				changed = true;
			}
		}
		if (changed) {
			runStateChangeListeners();
		}
	}
	
	public synchronized int getDigit(int number) {
		return digits[number];
	}
	
	public void decreaseDigit() {
		synchronized(this) {
			if (editedDigit >= 0 && editedDigit < digits.length) {
				if (digits[editedDigit] > 0) {
					digits[editedDigit] = digits[editedDigit] - 1;
				}
			}
		}
		// Listeners are notified outside the lock, even when no digit changed.
		runStateChangeListeners();	
	}

	public void increaseDigit() {
		synchronized(this) {
			if (editedDigit >= 0 && editedDigit < digits.length) {
				if (digits[editedDigit] < 9) {
					// Caps the hours tens at 2, the hours ones at 3 when the tens digit is 2, and
					// the minutes and seconds tens at 5.
					if (!(editedDigit == 0 && digits[0] == 2)) {
						if (!(editedDigit == 1 && digits[0] == 2 && digits[1] == 3)) {
							if (!(editedDigit == 2 && digits[2] == 5)) {
								if (!(editedDigit == 4 && digits[4] == 5)) {
									++digits[editedDigit];
								}
							}
						}
					}
					// After the tens digit rises to 2, an hours ones digit above 3 is clamped; for
					// example, 19 becomes 23.
					if (editedDigit == 0 && digits[0] == 2) {
						// make sure we are <= "23"
						if (digits[1] > 3) {
							digits[1] = 3;
						}
					}
				}
			}
		}
		runStateChangeListeners();	
	}

	public void leftPressed() {
		synchronized(this) {
			// Stops at digit 0, and does nothing while not editing (-1).
			if (editedDigit > 0) --editedDigit;
		}
		runStateChangeListeners();	
	}
	
	
	public void rightPressed() {
		synchronized(this) {
			if (editedDigit >= 0 && editedDigit < LAST_EDITABLE_DIGIT) ++editedDigit;
		}
		runStateChangeListeners();	
	}

	public synchronized int value() {
		// Folds the digits left to right, so [1,2,3,4,5,6] gives 123456. The array always holds
		// six elements, so getAsInt has a value.
		return Arrays.stream(digits)
				.reduce((result,digit) -> 10*result + digit)
				.getAsInt();
	}

	public synchronized void enableEdit() {
		editedDigit = LAST_EDITABLE_DIGIT;
	}
	
	public synchronized void disableEdit() {
		editedDigit = NO_EDITABLE_DIGIT;
	}

	public synchronized int currentlyEditedDigit() {return editedDigit;}

	public synchronized boolean currentlyEditing() {return editedDigit >= 0;}

}

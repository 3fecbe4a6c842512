package clock.model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeValueTest {

	/**
	 * Digits run from 0, the hour tens, to 5, the second ones. Editing starts on digit 5, and each
	 * left press moves one digit left.
	 */
	private static TimeValue editedAt(int value, int digit) {
		TimeValue time = new TimeValue();
		time.set(value);
		time.enableEdit();
		for (int i = 5; i > digit; i--) time.leftPressed();
		return time;
	}

	private static int raised(int value, int digit) {
		TimeValue time = editedAt(value, digit);
		time.increaseDigit();
		return time.value();
	}

	@Test
	void digitsStopAtTheLimitsOfAValidTime() {
		assertEquals(235959, raised(235959, 0));   // hour tens stop at 2
		assertEquals(235959, raised(235959, 1));   // hour ones stop at 3 after a 2
		assertEquals(195959, raised(185959, 1));   // ... and go on to 9 after a 1
		assertEquals(125959, raised(125959, 2));   // minute tens stop at 5
		assertEquals(125959, raised(125959, 4));   // second tens stop at 5
		assertEquals(125959, raised(125959, 5));   // second ones stop at 9
		assertEquals(230000, raised(190000, 0));   // 19 becomes 23, not 29

		// At 00:00:00, lowering a digit keeps it at 0 rather than wrapping.
		TimeValue time = editedAt(0, 5);
		time.decreaseDigit();
		assertEquals(0, time.value());
	}

	@Test
	void editingMovesWithinTheDigitsAndHoldsOffTicks() {
		TimeValue time = editedAt(120000, 0);
		time.leftPressed();
		assertEquals(0, time.currentlyEditedDigit());
		// Seven right presses stop on the last digit, 5.
		for (int i = 0; i < 7; i++) time.rightPressed();
		assertEquals(5, time.currentlyEditedDigit());

		// While editing, set is ignored. Once editing ends, increaseDigit does nothing and set
		// works again.
		time.set(1);
		assertEquals(120000, time.value());
		time.disableEdit();
		time.increaseDigit();
		assertEquals(120000, time.value());
		time.set(1);
		assertEquals(1, time.value());
	}
}

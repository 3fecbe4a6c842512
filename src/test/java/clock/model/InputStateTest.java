/*
 * Checks InputState, which queues reported user inputs and hands them out one per semaphore
 * permit. It also checks the test mode, which generates inputs by itself. The first test reports
 * two inputs and acquires a permit before each read. The second starts test mode and reads four
 * generated SET_TIME inputs. It then leaves test mode and checks that System.out is back and that
 * a blocked reader receives the next real report.
 */
package clock.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintStream;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import clock.io.Choice;
import clock.io.ClockInput.UserInput;

class InputStateTest {

	@Test
	void inputsAreHandedOutInOrderOncePerPermit() throws Exception {
		InputState state = new InputState();
		// Nothing has been reported yet, so reading from the empty queue throws.
		assertThrows(NoSuchElementException.class, state::getUserInput);
		// The value 71500 reads as hhmmss digits, so the input prints as 07:15:00.
		state.reportInput(Choice.SET_ALARM, 71500);
		state.reportToggleAlarmInput();
		state.getSemaphore().acquire();
		UserInput alarm = state.getUserInput();
		assertEquals("SET_ALARM 07:15:00", alarm.toString());
		state.getSemaphore().acquire();
		assertEquals("TOGGLE_ALARM", state.getUserInput().toString());
		// Two reports gave two permits, and both are used, so a zero-timeout tryAcquire finds
		// none.
		assertFalse(state.getSemaphore().tryAcquire(0, TimeUnit.MILLISECONDS));
	}

	@Test
	void testModeGeneratesAlternatingTimesAndAbortReturnsToEmulation() throws Exception {
		PrintStream out = System.out;
		InputState state = new InputState();
		state.reportInput(Choice.SET_TIME, 1);
		state.startTest();
		try {
			assertNotSame(out, System.out);
			for (int i = 0; i < 4; i++) {
				state.getSemaphore().acquire();   // returns at once while the test runs
				UserInput input = state.getUserInput();
				assertEquals(Choice.SET_TIME, input.choice());
				// Generated times alternate: hour 12 on even reads (0, 2) and hour 0 on odd reads
				// (1, 3).
				assertEquals(i % 2 == 0 ? 12 : 0, input.hours());
			}
			assertEquals(4, state.getTestCount());

			state.leaveTestMode();
			assertFalse(state.testStarted());
			assertSame(out, System.out);
			UserInput[] next = new UserInput[1];
			Thread program = new Thread(() -> {
				try {
					state.getSemaphore().acquire();   // drops the leftovers, then waits
					next[0] = state.getUserInput();
				} catch (InterruptedException e) {
					// not expected
				}
			});
			program.start();
			while (program.getState() != Thread.State.WAITING) Thread.sleep(10);
			state.reportInput(Choice.SET_TIME, 2);
			program.join(2000);
			assertEquals("SET_TIME 00:00:02", String.valueOf(next[0]));
		} finally {
			// Puts System.out back even when an assertion fails while test mode has replaced it.
			System.setOut(out);
		}
	}
}

/*
 * Runs the alarm clock emulator through its input and output interfaces and through synthetic key
 * events. A single emulator is created in the @BeforeAll method, and its frame, found by its
 * title, is shared through static fields. The tests run in a fixed @Order because they share this
 * state: the displayed time, the alarm indicator and the concurrency test's progress bar carry
 * over from one test to the next. Key events are dispatched, and Swing state is read, on the event
 * dispatch thread through invokeAndWait, so each step finishes before the next assertion.
 */
package clock;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import clock.io.Choice;
import clock.io.ClockInput;
import clock.io.ClockInput.UserInput;
import clock.io.ClockOutput;
import util.ui.led.LedPanel;

/** The clock's jobs, driven as a control program and a user drive them; one emulator per JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlarmClockEmulatorTest {
	private static AlarmClockEmulator emulator;
	private static ClockInput in;
	private static ClockOutput out;
	private static Frame frame;

	@BeforeAll
	static void start() throws Exception {
		emulator = new AlarmClockEmulator();
		in = emulator.getInput();
		out = emulator.getOutput();
		// orElseThrow makes setup fail if no frame with this title exists.
		frame = Stream.of(Frame.getFrames()).filter(f -> f.getTitle().equals("Alarm Clock")).findFirst().orElseThrow();
	}

	@Test @Order(1)
	void windowOpensAndSecondEmulatorIsRefused() {
		assertTrue(frame.isShowing());
		assertEquals(3, components(LedPanel.class).size());
		// A second emulator in the same JVM must throw an Error, and the check after it confirms
		// that no second frame was opened.
		assertThrows(Error.class, AlarmClockEmulator::new);
		assertEquals(1, Stream.of(Frame.getFrames()).filter(f -> f.getTitle().equals("Alarm Clock")).count());
	}

	@Test @Order(2)
	void displayTimeShowsClockRateAndRejectsOutOfRange() throws Exception {
		// Shows 23:59:57, 23:59:58 and 23:59:59 one second apart, after which some visible label
		// is expected to match a space, a digit, a dot, more digits and optional dashes.
		for (int s = 57; s <= 59; s++) {
			out.displayTime(23, 59, s);
			Thread.sleep(1000);
		}
		assertTrue(onEdt(() -> components(JLabel.class).stream()
				.anyMatch(l -> l.isVisible() && l.getText().matches(" [0-9]\\.[0-9]+-*"))));
		// Hours 24, minutes 60 and seconds -1 are each expected to be out of range.
		assertThrows(IllegalArgumentException.class, () -> out.displayTime(24, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> out.displayTime(0, 60, 0));
		assertThrows(IllegalArgumentException.class, () -> out.displayTime(0, 0, -1));
	}

	@Test @Order(3)
	void alarmIndicatorShowsAndAlarmBlinksIt() throws Exception {
		// Index 2 is the third LedPanel in the pre-order walk of all().
		LedPanel status = components(LedPanel.class).get(2);
		// Calling alarm while the indicator is off is expected to throw.
		assertThrows(IllegalStateException.class, out::alarm);
		out.setAlarmIndicator(true);
		assertTrue(onEdt(status::isVisible));
		long start = System.nanoTime();
		out.alarm();
		long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		// alarm() is expected to block for between 300 and 449 ms.
		assertTrue(millis >= 300 && millis < 450, millis + " ms");
		out.setAlarmIndicator(false);
		assertFalse(onEdt(status::isVisible));
	}

	@Test @Order(4)
	void arrowKeysWithModifiersReportInputs() throws Exception {
		// Sets a known time, 12:00:00, so that the test can expect shift with up to report
		// SET_TIME with 12:00:01.
		out.displayTime(12, 0, 0);
		press(KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK);
		press(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
		release(KeyEvent.VK_SHIFT);
		assertInput(Choice.SET_TIME, 12, 0, 1);

		press(KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
		// With control held, left and then up is expected to report SET_ALARM with 0:00:10.
		press(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK);
		press(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK);
		release(KeyEvent.VK_CONTROL);
		assertInput(Choice.SET_ALARM, 0, 0, 10);

		press(KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK);
		// Control pressed while shift is held is expected to report TOGGLE_ALARM, and no further
		// input must arrive within 200 ms.
		press(KeyEvent.VK_CONTROL, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);
		release(KeyEvent.VK_CONTROL);
		release(KeyEvent.VK_SHIFT);
		assertEquals(Choice.TOGGLE_ALARM, nextInput().choice());
		assertFalse(in.getSemaphore().tryAcquire(200, TimeUnit.MILLISECONDS));
	}

	@Test @Order(5)
	void concurrencyTestPassesAConsistentClockAndFailsAStoppedOne() throws Exception {
		JProgressBar progress = components(JProgressBar.class).get(0);

		// Starts the concurrency test while no time is being displayed; within 2.5 s it is
		// expected to report that the clock is not ticking, and the next press ends it.
		press(KeyEvent.VK_T, 0);
		Thread.sleep(2500);
		assertEquals("FAILED: CLOCK NOT TICKING", onEdt(progress::getString));
		press(KeyEvent.VK_T, 0);

		press(KeyEvent.VK_T, 0);
		assertTrue(onEdt(progress::isVisible));
		// A one-element array serves as a mutable value that the lambda can reach and as the lock.
		// It holds the time as one number, so 12:34:56 becomes 123456, which is split back into
		// parts below.
		int[] time = {0};
		Thread inputs = new Thread(() -> {
			try {
				while (true) {
					in.getSemaphore().acquire();
					UserInput input = in.getUserInput();
					synchronized (time) {
						time[0] = input.hours() * 10000 + input.minutes() * 100 + input.seconds();
					}
				}
			} catch (InterruptedException e) {
				// the test is over
			}
		});
		inputs.start();
		// Feeds the last reported time back to the display once a second for 31 seconds, acting as
		// a control program that keeps the clock consistent.
		long end = System.currentTimeMillis() + 31_000;
		while (System.currentTimeMillis() < end) {
			synchronized (time) {
				out.displayTime(time[0] / 10000, time[0] / 100 % 100, time[0] % 100);
			}
			Thread.sleep(1000);
		}
		assertEquals("PASSED: NO ERRORS DETECTED", onEdt(progress::getString));
		// Interrupting the blocked acquire ends the reader thread through the caught
		// InterruptedException.
		inputs.interrupt();
		press(KeyEvent.VK_T, 0);
		assertFalse(onEdt(progress::isVisible));
	}

	private static UserInput nextInput() throws InterruptedException {
		// Waits up to 2 seconds for a permit and fails the test if none arrives.
		assertTrue(in.getSemaphore().tryAcquire(2, TimeUnit.SECONDS));
		return in.getUserInput();
	}

	private static void assertInput(Choice choice, int hours, int minutes, int seconds) throws InterruptedException {
		UserInput input = nextInput();
		assertEquals(List.of(choice, hours, minutes, seconds),
				List.of(input.choice(), input.hours(), input.minutes(), input.seconds()));
	}

	private static void press(int key, int modifiers) throws Exception {
		key(KeyEvent.KEY_PRESSED, key, modifiers);
	}

	private static void release(int key) throws Exception {
		key(KeyEvent.KEY_RELEASED, key, 0);
	}

	private static void key(int id, int key, int modifiers) throws Exception {
		// invokeAndWait returns only after the frame has handled the event.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(
				new KeyEvent(frame, id, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED)));
	}

	private static <T> T onEdt(java.util.concurrent.Callable<T> query) throws Exception {
		Object[] result = new Object[1];
		// The query's checked exception is wrapped, so invokeAndWait reports it as an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = query.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}

	private static <T> List<T> components(Class<T> type) {
		return all(frame).filter(type::isInstance).map(type::cast).toList();
	}

	/**
	 * A depth-first pre-order walk, which sets the order of the indexes used by
	 * components().get(...).
	 */
	static Stream<Component> all(Component c) {
		return c instanceof Container container
				? Stream.concat(Stream.of(c), Stream.of(container.getComponents()).flatMap(AlarmClockEmulatorTest::all))
				: Stream.of(c);
	}
}

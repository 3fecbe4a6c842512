package clock;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import clock.io.ClockOutput;

/** The emulator reports its first error only, so this one has a JVM (and an emulator) of its own. */
class ClockErrorReportTest {

	@Test
	void busyWaitingAfterSleepingCallsIsReportedOnTheConsoleAndInTheWindow() throws Exception {
		ClockOutput out = new AlarmClockEmulator().getOutput();
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Autoflush pushes each printed line into the buffer at once, so the check below sees the
		// report without closing the stream.
		System.setErr(new PrintStream(console, true));
		try {
			// more than 3 sleeping calls start the emulator's jitter sleep, which must not hide the busy-waiting after them
			for (int i = 0; i < 6; i++) {
				out.displayTime(10, 0, i);
				Thread.sleep(10);
			}
			for (int i = 0; i < 5; i++) {
				// Five calls back to back with no sleep and an unchanged time are what must show
				// up as busy-waiting.
				out.displayTime(10, 0, 10);
			}
		} finally {
			System.setErr(err);
		}
		assertTrue(console.toString().contains("busy-wait"));

		Frame frame = Stream.of(Frame.getFrames()).filter(f -> f.getTitle().equals("Alarm Clock")).findFirst().orElseThrow();
		boolean[] shown = new boolean[1];
		// This empty task runs after the events already queued, so the error label posted for the
		// report is in place before the next task looks for it.
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> shown[0] = AlarmClockEmulatorTest.all(frame)
				.anyMatch(c -> c.isVisible() && c instanceof JLabel l && l.getText().startsWith("ERROR DETECTED")));
		assertTrue(shown[0]);
	}
}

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
	void busyWaitingIsReportedOnTheConsoleAndInTheWindow() throws Exception {
		ClockOutput out = new AlarmClockEmulator().getOutput();
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setErr(new PrintStream(console, true));
		try {
			for (int i = 0; i < 5; i++) {
				out.displayTime(10, 0, 0);
			}
		} finally {
			System.setErr(err);
		}
		assertTrue(console.toString().contains("busy-wait"));

		Frame frame = Stream.of(Frame.getFrames()).filter(f -> f.getTitle().equals("Alarm Clock")).findFirst().orElseThrow();
		boolean[] shown = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> shown[0] = AlarmClockEmulatorTest.all(frame)
				.anyMatch(c -> c.isVisible() && c instanceof JLabel l && l.getText().startsWith("ERROR DETECTED")));
		assertTrue(shown[0]);
	}
}

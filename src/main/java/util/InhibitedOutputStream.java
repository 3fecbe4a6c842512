package util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * An output stream that swallows what is written to it. The first write prints a single notice
 * on the given stream, so that silenced output is not a mystery.
 */
public class InhibitedOutputStream extends OutputStream {
	private final PrintStream notices;
	/**
	 * Guarded by the synchronized write, so only one notice prints, even when threads race.
	 */
	private boolean noticed = false;

	public InhibitedOutputStream(PrintStream notices) {
		this.notices = notices;
	}

	@Override
	public synchronized void write(int b) {
		if (!noticed) {
			noticed = true;
			notices.println("** NOTE: System.out is disabled while the test runs.");
		}
	}
}

package util;

/**
 * Diagnostic messages on System.err, printed only when the system property
 * {@value #LOGGING_KEY} is set to true.
 */
public class Logging {
	private static final String LOGGING_KEY = "util.logging";
	/**
	 * Read once, when the class loads; setting the property later has no effect.
	 */
	private static final boolean ENABLED = Boolean.getBoolean(LOGGING_KEY);

	public static void log(String format, Object... args) {
		if (ENABLED) {
			System.err.println(String.format(format, args));
		}
	}
}

package util.ui;

/**
 * Asks Java2D for the accelerated rendering pipeline of the platform. Must run before the first
 * window is created, which is why the start classes call it from their static initializers.
 */
public class GraphicsAcceleration {

	public static void enable() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("win")) {
			setUnlessGiven("sun.java2d.d3d", "true");
		} else if (!os.contains("mac")) {
			setUnlessGiven("sun.java2d.xrender", "true");
		}
		setUnlessGiven("awt.useSystemAAFontSettings", "on");
	}

	private static void setUnlessGiven(String key, String value) {
		// A value given on the command line wins over the default set here.
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}
}

package util.ui;

import java.awt.GraphicsEnvironment;

/**
 * Facts about the display, read once.
 */
public class GraphicsSettings {
	/** Set this system property to true to animate at a lower frame rate, for slow machines. */
	private static final String LOWERED_FRAME_RATE_KEY = "util.ui.lowered_frame_rate";

	/** True on a display that maps each logical pixel to two or more device pixels. */
	public static final boolean PIXEL_DOUBLE_DISPLAY_DETECTED = detectPixelDoubling();

	/**
	 * This is true only when the property equals "true", ignoring case, and it is read once, when
	 * the class loads.
	 */
	public static final boolean LOWERED_FRAME_RATE_REQUESTED = Boolean.getBoolean(LOWERED_FRAME_RATE_KEY);

	private static boolean detectPixelDoubling() {
		// A headless environment has no screen device to ask, so this check must come first.
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}
		// A 200% system scaling gives 2.0; 150% gives 1.5 and counts as not doubled.
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getDefaultTransform().getScaleX() >= 2;
	}
}

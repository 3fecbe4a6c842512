/*
 * Blends AWT colors linearly by a fraction p, either between two colors with an extra alpha factor
 * or along a list of stops, and makes copies of a color with a chosen alpha.
 */
package util.ui;

import java.awt.Color;

/**
 * Utility class for AWT colors.
 */
public class ColorUtil {

    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    private static final int THRESHOLD = 1;

    public static Color interpolateColor(double p, Color ca, Color cb, double alpha) {
        // Within 1/255 of either end, and with alpha near 1, the end color itself is returned and
        // no blend is done.
        if (p < THRESHOLD / 255. && alpha > 1 - THRESHOLD / 255.)
            return ca;
        if (p > 1 - THRESHOLD / 255. && alpha > 1 - THRESHOLD / 255.)
            return cb;
        int ra = ca.getRed(), ga = ca.getGreen(), ba = ca.getBlue(), aa = ca.getAlpha();
        int rb = cb.getRed(), gb = cb.getGreen(), bb = cb.getBlue(), ab = cb.getAlpha();
        // Each channel is blended and then truncated, so p=0.5 between red 0 and 255 gives 127;
        // the blended alpha is also multiplied by the alpha factor.
        return new Color(
                (int) (ra * (1 - p) + rb * p),
                (int) (ga * (1 - p) + gb * p),
                (int) (ba * (1 - p) + bb * p),
                (int) (alpha * (aa * (1 - p) + ab * p))
        );
    }

    public static Color interpolateColor(double p, Color ca, Color cb) {
        return interpolateColor(p, ca, cb, 1.);
    }

    public static Color interpolateColor(double p, float[] stops, Color[] colors) {
        int i = 0;
        // For ascending stops, this finds the first stop at or above p, so p at or below stops[0]
        // returns colors[0].
        while (i < stops.length && p > stops[i]) {
            i++;
        }
        if (i == 0) {
            return colors[0];
        } else if (i >= stops.length) {
            return colors[colors.length - 1];
        } else {
            // The blend uses p's fraction within its segment: stops {0, 0.5, 1} and p=0.75 give
            // i=2 and 0.5 between colors[1] and colors[2].
            return interpolateColor((p - stops[i - 1]) / (stops[i] - stops[i - 1]), colors[i - 1], colors[i]);
        }
    }

    public static Color transparent(Color color) {
        return colorWithAlpha(color, 0);
    }

    public static Color colorWithAlpha(Color color, float alpha) {
        return new Color(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, alpha);
    }

}

package lift.view.autogen;

import java.awt.geom.Point2D;

import lift.view.passenger.Animation;

/**
 * Placeholder art: plain stick figures, generated here by formula, facing right.
 * <p>
 * Frame coordinates: the figure stands in a 32 by 60 box with y growing downwards, the feet on
 * y 60 and the head centered at (16, 5). Points: 0 head, 1 front hand, 2 neck, 3 hip, 4 front
 * foot, 5 back hand, 6 back foot. Animation.Frame draws 1-2-3-4 and 5-2-6, so the back leg is a
 * line from the neck; the hip is always put on that line, which makes it the torso's continuation.
 * <p>
 * Frames 0 to 15 walk, 16 to 22 halt to standing (22), 23 shifts the weight, 24 and 25 shake a
 * raised fist, 26 lowers it halfway and 27 is angry with both arms up.
 */
public final class AnimationFrames {
    private static final double NECK_Y = 12, HIP_Y = 36, FOOT_Y = 60, ARM = 20;

    /**
     * The static block fills every index from 0 to 27.
     */
    public static final Animation.Frame[] FRAMES = new Animation.Frame[28];

    public static final int[] HALTING_SEQUENCE = { 16, 17, 18, 19, 20, 21, 22 };
    public static final int[] INTERMISSION_SEQUENCE =
        { 16, 17, 18, 19, 20, 21, 22, 23, 23, 22, 22, 23, 23, 22, 21, 20, 19, 18, 17, 16 };
    public static final int[] SHAKE_FIST_SEQUENCE = { 24, 25 };
    public static final int[] LOWER_HAND_SEQUENCE = { 26, 22 };

    static {
        for (int i = 0; i < 16; i++) {
            // Frame 0 is mid-stride with the front foot forward; each foot lifts while it swings
            // forward, and the arms swing against the legs.
            double phase = 2 * Math.PI * i / 16, swing = Math.cos(phase), lift = 4 * Math.sin(phase);
            FRAMES[i] = frame(16, hanging(18 - 10 * swing), hanging(14 + 10 * swing),
                point(17 + 8 * swing, FOOT_Y - Math.max(0, -lift)),
                point(15 - 8 * swing, FOOT_Y - Math.max(0, lift)));
        }
        for (int i = 16; i <= 22; i++) {
            // Blends frame 0 into the standing pose of frame 22: feet close, hands hanging.
            double t = (i - 15) / 7.0;
            FRAMES[i] = frame(16, hanging(blend(8, 18, t)), hanging(blend(24, 14, t)),
                point(blend(25, 19, t), FOOT_Y), point(blend(7, 14, t), FOOT_Y));
        }
        FRAMES[23] = frame(18, point(21, 31), point(15, 31), point(19, FOOT_Y), point(14, FOOT_Y));
        FRAMES[24] = frame(16, point(25, 0), hanging(14), point(20, FOOT_Y), point(12, FOOT_Y));
        FRAMES[25] = frame(16, point(27, 4), hanging(14), point(20, FOOT_Y), point(12, FOOT_Y));
        FRAMES[26] = frame(16, point(30, 18), hanging(14), point(19, FOOT_Y), point(13, FOOT_Y));
        FRAMES[27] = frame(16, point(27, 0), point(5, 0), point(22, FOOT_Y), point(10, FOOT_Y));
    }

    private AnimationFrames() {
    }

    private static double blend(double from, double to, double t) {
        return from + (to - from) * t;
    }

    private static Point2D point(double x, double y) {
        return new Point2D.Double(x, y);
    }

    /** A hand at the given x on an arm hanging from a neck at x 16. */
    private static Point2D hanging(double x) {
        // Valid only for |x - 16| <= ARM (20); beyond that the square root is NaN. x 16 gives y
        // 32.
        return point(x, NECK_Y + Math.sqrt(ARM * ARM - (x - 16) * (x - 16)));
    }

    /** Puts the head over the neck and the hip on the line from the neck to the back foot. */
    private static Animation.Frame frame(double neckX, Point2D frontHand, Point2D backHand,
            Point2D frontFoot, Point2D backFoot) {
        // With the neck at x 16 and the back foot at (12, 60), the hip x is 16 - 4 * 24 / 48 = 14.
        double hipX = neckX + (backFoot.getX() - neckX) * (HIP_Y - NECK_Y) / (backFoot.getY() - NECK_Y);
        return new Animation.Frame(point(neckX, 5), frontHand, point(neckX, NECK_Y), point(hipX, HIP_Y),
            frontFoot, backHand, backFoot);
    }
}

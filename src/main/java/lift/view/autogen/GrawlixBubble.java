package lift.view.autogen;

import java.awt.geom.Path2D;

/**
 * Placeholder art: a plain speech bubble, a rounded box 100 units wide from y 5 to 29 with its
 * tail pointing down to (50, 38). PassengerView moves it to 34 units left of the passenger, so
 * the box is centered over the figure and the tail ends just above its head.
 */
public class GrawlixBubble extends Path2D.Double {

    public GrawlixBubble() {
        // Each corner is a quadratic curve spanning 8 units, on the box from (0, 5) to (100, 29).
        moveTo(8, 5);
        lineTo(92, 5);
        quadTo(100, 5, 100, 13);
        lineTo(100, 21);
        quadTo(100, 29, 92, 29);
        lineTo(56, 29);
        lineTo(50, 38);
        lineTo(46, 29);
        lineTo(8, 29);
        quadTo(0, 29, 0, 21);
        lineTo(0, 13);
        quadTo(0, 5, 8, 5);
        closePath();
    }
}

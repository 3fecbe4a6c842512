package lift.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

import lift.model.LiftState;
import lift.view.backdrops.Backdrop;
import lift.view.backdrops.EntryFloorsBackdrop;
import lift.view.backdrops.ExitFloorsBackdrop;
import lift.view.backdrops.LiftCageBackdrop;
import lift.view.passenger.PassengerView;

import util.ui.CachedScalableImage;
import util.ui.CpuLoadBar;
import util.ui.FrameTimer.Quality;
import util.ui.RateSlider;
import util.ui.ScalableAnimationView;
import util.ui.SwingAccess;

/**
 * The animated building: its floors, the lift cage in the shaft, the doors on each floor, and the
 * passengers. Its window has the clock's speed slider and a CPU load bar beside it.
 */
@SuppressWarnings("serial")
public class BuildingView extends ScalableAnimationView {

    private static final Color DOOR_COLOR = new Color(0x70, 0x78, 0x88, 0xd0);
    private static final Color DOOR_EDGE_COLOR = new Color(0x40, 0x44, 0x50);
    private static final Color LABEL_COLOR = new Color(0x30, 0x30, 0x30);
    private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 10);
    private static final Font ERROR_FONT = new Font("SansSerif", Font.BOLD, 14);
    private static final String ERROR_TEXT = "ERROR DETECTED \u2014 SEE CONSOLE MESSAGE";

    /** the door panels are as high as the floor's wall */
    private static final int DOOR_HEIGHT = 71;
    /**
     * The same 26 units as the cage floor's depth in LiftState; the door panels slant by it, so
     * the two must stay equal.
     */
    private static final int DEPTH = 26;

    private final LiftState lift;
    /**
     * Passengers add and remove themselves on their own threads while the painter iterates, hence
     * a copy-on-write list.
     */
    private final List<PassengerView> passengers = new CopyOnWriteArrayList<>();
    private final Backdrop entryFloors;
    private final Backdrop exitFloors;
    private final LiftCageBackdrop cage;
    /** the destination label for each floor */
    private final CachedScalableImage[] labelImages;

    private BuildingView(LiftState lift) {
        super(lift.width, lift.height);
        this.lift = lift;
        // The entry floors reach the cage floor's front corner, 26 units right of the shaft's left
        // side.
        this.entryFloors = new EntryFloorsBackdrop(LiftState.CAGE_X + DEPTH, lift.nbrFloors);
        this.exitFloors = new ExitFloorsBackdrop(LiftState.CAGE_X + lift.shaftWidth, lift.nbrFloors);
        this.cage = new LiftCageBackdrop(lift.shaftWidth);
        this.labelImages = new CachedScalableImage[lift.nbrFloors];
        for (int floor = 0; floor < lift.nbrFloors; floor++) {
            labelImages[floor] = new FloorLabel(floor);
        }
    }

    /**
     * Opens the window for the building and starts its animation. Call on the Swing event thread.
     */
    public static BuildingView openWindow(LiftState lift) {
        final BuildingView view = new BuildingView(lift);
        final RateSlider slider = new RateSlider(lift.clock);

        final JPanel controls = new JPanel(new BorderLayout());
        controls.add(slider, BorderLayout.WEST);
        controls.add(new CpuLoadBar(), BorderLayout.EAST);

        final JFrame frame = new JFrame("Lift");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        frame.add(view, BorderLayout.CENTER);
        frame.add(controls, BorderLayout.EAST);
        // the slider takes its keys from the window (+, -, arrows, digits)
        frame.addKeyListener(slider);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        view.startTimer();
        return view;
    }

    public void add(PassengerView passenger) {
        passengers.add(passenger);
    }

    public void remove(PassengerView passenger) {
        passengers.remove(passenger);
    }

    /**
     * Returns the live list. Iterating it sees a snapshot, so callers may iterate while passengers
     * come and go.
     */
    public List<PassengerView> passengers() {
        return passengers;
    }

    @Override
    protected void paintComponent(Graphics2D g, double scale, Quality quality) {
        g.setColor(Backdrop.SHAFT_COLOR);
        g.fillRect(0, 0, lift.width, lift.height);

        // The entry floors come last, as their front corners stand before the cage.
        final int topY = lift.floorY(lift.nbrFloors - 1);
        // Read once, so the cage and every passenger are drawn at the same y in this frame.
        final int liftY = lift.getY();
        exitFloors.draw(g, scale, topY);
        // The cage image starts at its roof, CAGE_ROOF_HEIGHT above the cage's y.
        cage.draw(g, scale, liftY - LiftState.CAGE_ROOF_HEIGHT);
        entryFloors.draw(g, scale, topY);

        // Passengers near a door stand mostly in front of it, so the doors go first.
        for (int floor = 0; floor < lift.nbrFloors; floor++) {
            final double openness = lift.doors.openness(floor);
            // Both sides of a floor use one openness, so entry and exit doors always move
            // together.
            drawDoors(g, LiftState.CAGE_X, lift.floorY(floor), openness);
            drawDoors(g, LiftState.CAGE_X + lift.shaftWidth, lift.floorY(floor), openness);
        }

        // All shadows are drawn before any passenger, so no shadow falls across a figure.
        for (PassengerView p : passengers) {
            p.drawShadow(g, liftY, scale);
        }
        g.setStroke(PassengerView.WALKER_STROKE);
        for (PassengerView p : passengers) {
            p.drawPassenger(g, liftY, labelImages, scale);
        }

        // Speech bubbles come last, so they stay on top of every passenger.
        g.setStroke(PassengerView.GRAWLIX_OUTLINE_STROKE);
        for (PassengerView p : passengers) {
            p.drawGrawlix(g, liftY);
        }

        if (lift.isErrorDetected()) {
            g.setFont(ERROR_FONT);
            final FontMetrics metrics = g.getFontMetrics();
            g.setColor(Color.RED);
            // Centered across the full width, in the strip as high as the cage roof above the top
            // floor.
            g.drawString(ERROR_TEXT, (lift.width - metrics.stringWidth(ERROR_TEXT)) / 2f,
                         SwingAccess.verticallyAlignedStringY(LiftState.CAGE_ROOF_HEIGHT / 2f, metrics));
        }
    }

    /**
     * Draws a pair of doors in the side of the shaft, at the back x and the floor's y. The two panels
     * slide apart in depth as the doors open.
     */
    private static void drawDoors(Graphics2D g, int x, int y, double openness) {
        // Fully open doors are not drawn at all.
        if (openness < 1) {
            // Each panel covers (1 - openness) / 2 of the depth: at openness 0.5, the back panel
            // spans 0 to 0.25 and the front one 0.75 to 1.
            final double panel = (1 - openness) / 2;
            g.setStroke(Backdrop.ACCENT_LINE_STROKE);
            for (Shape door : new Shape[] { doorPanel(x, y, 0, panel), doorPanel(x, y, 1 - panel, 1) }) {
                g.setColor(DOOR_COLOR);
                g.fill(door);
                g.setColor(DOOR_EDGE_COLOR);
                g.draw(door);
            }
        }
    }

    /** The part of the door plane between the depths t0 and t1 (0 at the back, 1 at the front). */
    private static Shape doorPanel(int x, int y, double t0, double t1) {
        return new Path2D.Double() {{
            // Depth runs along a 45-degree slant: at t 1 the point is DEPTH units right of and
            // below the back.
            moveTo(x + DEPTH * t0, y + DEPTH * t0);
            lineTo(x + DEPTH * t1, y + DEPTH * t1);
            lineTo(x + DEPTH * t1, y + DEPTH * t1 + DOOR_HEIGHT);
            lineTo(x + DEPTH * t0, y + DEPTH * t0 + DOOR_HEIGHT);
            closePath();
        }};
    }

    /** The destination floor's number, shown above a passenger. */
    private static class FloorLabel extends CachedScalableImage {
        private static final int WIDTH = 16, HEIGHT = 12;
        private final String text;

        FloorLabel(int floor) {
            super(WIDTH, HEIGHT);
            this.text = Integer.toString(floor);
        }

        @Override
        protected void render(Graphics2D g) {
            g.setColor(Color.WHITE);
            // WIDTH - 1 and HEIGHT - 1 keep the outline's right and bottom edges inside the image.
            g.fill(new RoundRectangle2D.Double(0, 0, WIDTH - 1, HEIGHT - 1, 5, 5));
            g.setColor(LABEL_COLOR);
            g.draw(new RoundRectangle2D.Double(0, 0, WIDTH - 1, HEIGHT - 1, 5, 5));
            g.setFont(LABEL_FONT);
            final FontMetrics metrics = g.getFontMetrics();
            g.drawString(text, (WIDTH - metrics.stringWidth(text)) / 2f,
                         SwingAccess.verticallyAlignedStringY(HEIGHT / 2f, metrics));
        }
    }
}

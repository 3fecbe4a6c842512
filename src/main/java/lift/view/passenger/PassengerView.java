package lift.view.passenger;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.SwingUtilities;

import lift.model.LiftState;
import lift.model.PassengerState;
import lift.view.autogen.AnimationFrames;
import lift.view.autogen.GrawlixBubble;

import util.ui.CachedScalableImage;
import util.ui.SwingAccess;

/**
 * View representation of a person which shows she's walking, yelling, etc.
 */
public class PassengerView extends PassengerState {
    /* styles: */
    public static final Stroke WALKER_STROKE = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    public static final Stroke GRAWLIX_OUTLINE_STROKE = new BasicStroke(1.0f);

    /* physical properties in area */
    private static final int SHADOW_VISIBILITY_RANGE = 10;
    private static final int Z = 15;

    /* temporal properties */
    private static final long PASSENGER_ERROR_FLASH_TIME = 100;

    /* displayed text */
    private static final String WTF = "#@$%?!";
    private static final Font WTF_FONT = SwingAccess.fontWithNameOrDefault("Comic Sans MS", Font.PLAIN, 15, "SansSerif");

    /* styles */
    private static final Color GRAWLIX_BUBBLE_COLOR = new Color(0f, 0f, 0f, 0.6f);
    private static final Composite INVISIBILITY = AlphaComposite.SrcOver.derive(0.2f);

    private final Animation animation;
    private final int stepDelay = 20 + ThreadLocalRandom.current().nextInt(8); // varies slightly per passenger

    private final Object walkLock = new Object();

    /* state */
    private boolean isVisible = true; // for flashing currently-failed passengers
    private Shape grawlixBubble = null;
    private float grawlixLabelX;
    private float grawlixLabelY;

    /**
     * Constructing a passenger view just does what ever the model does (which is why it extends it)
     */
    public PassengerView(int from, int to, LiftState lift) {
        super(from, to, lift);
        this.animation = new Animation(lift.clock);
    }

    /**
     * Draws a representation of the passenger on Graphics2D g.
     */
    public final void drawPassenger(Graphics2D g, int liftY, CachedScalableImage[] labelImages, double scale) {
        final Composite original = g.getComposite();

        if (!isVisible) {
            g.setComposite(INVISIBILITY);
        }

        final State state = this.state.get();
        final int drawingY = state.getDrawingY(this, liftY);
        // Offset from the drawing Y to the figure's origin, shared by drawShadow, so both stay
        // aligned.
        final int originY = drawingY + LiftState.FLOOR_HEIGHT - 60 - 15;

        if (state.labelVisible) {
            final CachedScalableImage labelImage = labelImages[to];
            // Places the label two thirds of the way down the leftover space in a 30-unit band,
            // e.g. a 12-high label sits 12 below drawingY.
            final double labelY = drawingY + 2 * (30 - labelImage.unscaledHeight) / 3;
            // Centers the label horizontally within a 32-unit-wide passenger.
            labelImage.drawIfAvailable(g, x + 0.5 * (32 - labelImage.unscaledWidth), labelY, scale);
        }

        switch (state) {

        case ERROR_TRANSFERRING:
            this.animation.drawInterpolatedPassenger(g, x , originY);
            break;

        default:
            this.animation.drawPassengerBitmap(g, x, originY, scale);
            break;
        }

        g.setComposite(original);
    }

    public final void drawShadow(Graphics2D g, int liftY, double scale) {
        final State state = this.state.get();
        final int drawingY = state.getDrawingY(this, liftY);
        final int originY  = drawingY + LiftState.FLOOR_HEIGHT - 60 - 15;

        switch (state) {
        case ERROR_TRANSFERRING: {
            final int floorY = this.lift.floorY(from);
            final int offset = floorY - drawingY;

            // Just above the floor the shadow sits at the floor and fades in as the passenger
            // nears it; just below, it follows the passenger and fades over Z units.
            if (offset >= 0 && offset < SHADOW_VISIBILITY_RANGE) {
                this.animation.drawYellingShadowBitmap(g, x, floorY + LiftState.FLOOR_HEIGHT - 60 - 15, scale,
                        (float) (SHADOW_VISIBILITY_RANGE - offset) / SHADOW_VISIBILITY_RANGE);
            } else if (offset < 0 && offset >= -Z) {
                this.animation.drawYellingShadowBitmap(g, x, originY, scale,
                        ((float) (Z + offset)) / Z);
            }
        }
        break;

        case ERROR_FLASHING:
            break;

        default:
            this.animation.drawShadowBitmap(g, x, originY, scale);
            break;
        }
    }

    public final void drawGrawlix(Graphics2D g, int liftY) {
        if (this.state.get() == State.ERROR_ANGRY) {
            g.setFont(WTF_FONT);
            // The bubble is laid out once, on first draw, with the font that has just been set,
            // and reused after that.
            if (this.grawlixBubble == null) {
                initializeGrawlixBubble(g, this.state.get().getDrawingY(this, liftY) - Z);
            }

            g.setColor(GRAWLIX_BUBBLE_COLOR);
            g.fill(this.grawlixBubble);
            g.setColor(Color.WHITE);
            g.draw(this.grawlixBubble);
            g.drawString(WTF, this.grawlixLabelX, this.grawlixLabelY);
        }
    }

    private final void initializeGrawlixBubble(Graphics graphics, final int drawingY) {
        final FontMetrics metrics = graphics.getFontMetrics();
        final int labelWidth = metrics.stringWidth(WTF);
        double bubbleX = this.x + -34.0, bubbleY = drawingY + 5.0;
        this.grawlixLabelX = (float) (this.x + 0.5 * (32 - labelWidth));
        this.grawlixLabelY = SwingAccess.verticallyAlignedStringY(drawingY + 22, metrics);
        // Keeps the bubble from leaving the top of the area, and shifts the label down by the same
        // amount so it stays inside the bubble.
        if (bubbleY < 0.0) {
            this.grawlixLabelY -= (bubbleY + 5.0);
            bubbleY = -5.0;
        }

        this.grawlixBubble = AffineTransform.getTranslateInstance(bubbleX, bubbleY)
                          .createTransformedShape(new GrawlixBubble());
    }

    /* Passenger mechanics and timings: */
    /**
     * Walks from {@code this.x} to {@code targetX}.
     *
     * @param animate whether the walk should be aligned with the walk cycle and end with a halt
     */
    public void walkTo(final double targetX, /*non-final*/ boolean animate) {
        synchronized (this.walkLock) {
            final int currentFrameIndex = this.animation.currentFrame();
            // Frames 16 to 22 lie past the 16-frame walk cycle; if a halt is in progress, its
            // frames are played backwards so the new walk starts from the standing frame rather
            // than jumping mid-halt.
            if (currentFrameIndex >= 16 && currentFrameIndex <= 22) { // then we're currently in the middle of a halt
                /* reset it to a halt: */
                final int halting = Arrays.binarySearch(AnimationFrames.HALTING_SEQUENCE, currentFrameIndex);
                if (halting >= 0) {
                    // At an infinite clock rate the delays would be meaningless, so the reversal
                    // is skipped and the frame is set straight to 0.
                    if (this.lift.clock.getRate() != Double.POSITIVE_INFINITY) {
                        for (int i = halting - 1; i >= 0; i--) {
                            this.animation.setFrame(AnimationFrames.HALTING_SEQUENCE[i]);
                            this.lift.clock.delay(this.stepDelay);
                        }
                    } else {
                        this.animation.setFrame(0);
                    }
                }
            }

            double distance = targetX - this.x;
            int numSteps = (int) Math.round(distance / 2.0);
            if (animate) {
                /* how far the step count is off from the current frame's position in the walk cycle: */
                int offStep = (numSteps + 16 - this.animation.currentFrame()) % 16;
                int alignedSteps = numSteps - offStep;

                // Short walks (under 32 steps) that need few extra frames are aligned by bunching
                // a skip into the middle of the walk; all others round the step count up to a
                // whole cycle and stretch the stride to cover the same distance.
                if (numSteps < 32 && ! (offStep >= 12.8)) {
                    advanceImage(alignedSteps);

                    /* split the remaining steps around a skip to the end of the cycle: */
                    int remainingSteps = (int) ((targetX - this.x) / 2.0);
                    int firstHalf = remainingSteps / 2;
                    int secondHalf = remainingSteps - firstHalf;
                    advanceImage(firstHalf);
                    // Skips ahead so that, after both halves, the cycle has advanced a whole 16
                    // frames in total and ends on the cycle boundary.
                    this.animation.advance(16 - remainingSteps);
                    advanceImage(secondHalf);
                } else {
                    if (offStep != 0) {
                        // Rounds up to the next multiple of 16, e.g. 37 steps become 48, so the
                        // walk ends where the cycle wraps to frame 0.
                        numSteps = ((numSteps / 16) + 1) * 16;
                    }
                    advanceImage(numSteps, distance);
                }
                // The target is set exactly here so any floating-point drift from the stride
                // division does not remain.
                this.x = targetX;
                adjustToStandingPosition(); // finish up and adjust the frames accordingly
            } else {
                // One step more than the rounded count, stretched to end exactly at targetX, since
                // with animate off there is no halt to snap the position.
                advanceImage(numSteps + 1, distance);
            }
        }
    }


    /**
     * Briefly performs a little sequence to fill the time while there's a wait for the lift.
     */
    public void intermission() {
        this.animation.setFrame(0);
        this.lift.clock.delay(this.stepDelay);
        for (int frame : AnimationFrames.INTERMISSION_SEQUENCE) {
            this.animation.setFrame(frame);
            this.lift.clock.delay(this.stepDelay);
        }
        this.animation.setFrame(0);
        advanceImage(1);
    }

    /**
     * Adjusts passenger to standing position by playing the halting sequence, unless the passenger moves meanwhile.
     */
    private void adjustToStandingPosition() {
        final double startX = this.x;

        if (this.lift.clock.getRate() == Double.POSITIVE_INFINITY) {
            this.animation.setFrame(22);

        } else {
            (new Thread(() -> {
                for (final int frame : AnimationFrames.HALTING_SEQUENCE) {
                    this.lift.clock.delay(this.stepDelay);
                    // Exact comparison against the start position detects any walk that began or
                    // ended after this thread started, and abandons the halt then.
                    if (this.x != startX) {
                        return; // we've started moving or finished moving while waiting
                    }

                    switch (this.state.get()) {

                    case IN_LIFT:
                    case ERROR_FLASHING:
                    case WAITING_TO_ENTER:
                        // |*| check the above when adding states!
                        synchronized (this.walkLock) {
                            if (this.x != startX) {
                                return; // a walk ran while this thread waited for the lock
                            }
                            this.animation.setFrame(frame);
                        }
                    break;

                    default:
                        return;
                    }
                }
            })).start();
        }
    }

    /**
     * Updates animation frames and {@link #x} with {@code steps} of constant stride distance.
     *
     * @param steps number of animation frames to advance
     */
    private void advanceImage(int steps) {
        // Constant stride of 2 units per frame, e.g. 10 steps move 20 units.
        advanceImage(steps, steps * 2.0);
    }

    /**
     * Updates animation frames and {@link #x} with {@code steps} covering the given {@code distance}.
     *
     * @param steps number of animation frames to advance
     */
    private void advanceImage(int steps, double distance) {
        // steps must be positive: zero gives a NaN stride, but the loop then never runs and x
        // still ends at finalX.
        final double dx = distance / steps;
        final double finalX = this.x + distance;
        for (int i = 0; i < steps; i++) {
            this.animation.advance(1);
            this.x += dx;
            checkLiftLevel();
            this.lift.clock.delay(this.stepDelay);
        }
        // Snaps to the exact destination, discarding rounding accumulated from repeated additions
        // of dx.
        this.x = finalX;
    }

    /**
     * During an entry or exit, makes sure lift is level and in range and bails if not.
     */
    private void checkLiftLevel() {
        final State state = this.state.get();
        // Door checks only apply while the figure actually straddles the doorway line, on either
        // the entry side or the exit side.
        final boolean doCheckDoors = state == State.ENTERING && anyPartLeftOf(LiftState.ENTRY_DOOR_X) && anyPartRightOf(LiftState.ENTRY_DOOR_X);
        final boolean doCheckDoorsOnFloor = state ==  State.EXITING && anyPartLeftOf(this.lift.exitX - 4)
                                                                    && anyPartRightOf(this.lift.exitX - 4);

        // Each failure marks the passenger, plays the return and yell animation, then throws; the
        // text is captured beforehand because the animation changes position and state.
        if (doCheckDoors && !this.lift.doors.fullyOpenOnFloor(this.from)) {
            markFailed();

            final String passengerData = toString();
            returnToEntryCorridorAndYell();
            throw new IllegalStateException("Collided with entry door: " + passengerData);
        }

        if (doCheckDoorsOnFloor && !this.lift.doorsFullyOpenOnCurrentFloor()) {
            markFailed();
            setYToLiftY();

            final String passengerData = toString();
            returnToEntryCorridorAndYell();
            throw new IllegalStateException("Collided with exit door: " + passengerData);
        }

        // Checked before the plain level check so that a lift level with some floor other than the
        // destination is reported as a wrong floor.
        if (doCheckDoorsOnFloor && this.lift.levelWithCurrentFloor() && !this.lift.levelWithFloor(this.to)) {
            markFailed();
            setYToLiftY();

            final String passengerData = toString();
            returnToEntryCorridorAndYell();
            throw new IllegalStateException("Exiting to wrong floor: " + passengerData);
        }

        if (doCheckDoors && !this.lift.levelWithFloor(this.from)) {
            markFailed();

            final String passengerData = toString();
            returnToEntryCorridorAndYell();
            throw new IllegalStateException("Entering lift not level with floor: " + passengerData);
        }

        if (doCheckDoorsOnFloor && !this.lift.levelWithCurrentFloor()) {
            markFailed();
            setYToLiftY();

            final String passengerData = toString();
            returnToEntryCorridorAndYell();
            throw new IllegalStateException("Exiting lift not level with floor: " + passengerData);
        }
    }

    /**
     * Attracts the user's attention by flashing the affected passengers.
     */
    public static void requestUserAttention(LiftState simulation, /*-*/ PassengerView... affected) {
        simulation.errorDetected();
        for (final PassengerView p : affected) {
            if (p.isInLift()) {
                p.setYToLiftY();
            }

            // Set before the flashing starts so that drawing treats the passengers as flashing
            // from the very first frame.
            p.state.set(State.ERROR_FLASHING); // immediately transition to error-flashing state
        }

        for (int i = 0; i < 15; i++) {
            // The first hide happens at once; every later one waits a period, giving 15 hide and
            // show pairs of 100 clock units each.
            if (i > 0) {
                simulation.clock.delay(PASSENGER_ERROR_FLASH_TIME);
            }
            // isVisible is read while painting, so it is only changed on the Swing event thread.
            SwingUtilities.invokeLater(() -> {
                for (final PassengerView a : affected) {
                    a.isVisible = false;
                }
            });

            simulation.clock.delay(PASSENGER_ERROR_FLASH_TIME);
            SwingUtilities.invokeLater(() -> {
                for (final PassengerView a : affected) {
                    a.isVisible = true;
                }
            });
        }

        /* transition each affected passenger out of error-flashing state: */
        for (final PassengerView a : affected) {
            a.state.set(State.ERROR_TRANSFERRING);
        }
    }

    /**
     * Returns a passenger to its entry corridor and yells.
     * <p>
     * This works differently from a normal return after entry or exit, because this implementation moves the
     * passenger along an animated arc (with a shortened delay) then passes on to {@link #yell(boolean)}.
     */
    public void returnToEntryCorridorAndYell() {
        this.lift.cageParking.release(this);
        // Released from both parking areas first so that allocate can hand back a place in the
        // entry queue even if the passenger already held one.
        this.lift.entryParking[this.from].release(this); // release it from its parking before re-allocating it

        final int returnX = this.lift.entryParking[this.from].allocate(this); // get an X in the entry queue
        requestUserAttention(this.lift, this);

        final int startY = this.y;
        final int floorY = this.lift.floorY(this.from);
        final double dx = returnX - this.x;
        final int numSteps = (int) Math.round(Math.abs(dx));
        // dx is zero when the passenger is already at returnX; then numSteps is 0, the loop does
        // not run, and the passenger is placed directly.
        final double stepX = dx / numSteps, slopeY = (startY - floorY)/dx;
        // The arc height is at least 30, so even short returns hop visibly.
        final double arc = Math.max(30.0, stepX);
        // The step delay shortens as the distance grows, so the total duration stays around 1000
        // clock units or less.
        final double stepDelay = Math.min(1000.0/Math.abs(dx), this.stepDelay);

        for (int i = 0; i < numSteps - 1; i++) {
            // Runs from just above 0 toward pi, so the sine offset rises and falls once over the
            // path, and the fraction handed to interpolateToAngry goes from near 0 toward 1.
            final double radians = (i + 1) * Math.PI / Math.abs(dx);
            final double arcOffsetY = -arc * Math.sin(radians);
            this.x += stepX;
            this.y = (int) (Math.round(startY + i*slopeY + arcOffsetY));
            this.animation.interpolateToAngry((float) (radians / Math.PI));
            this.lift.clock.delay(stepDelay);
        }

        this.x = returnX;
        this.y = floorY;
        this.animation.setFrame(27);
        yell(false);
    }

    /**
     * Have the passenger yell up at the operator with exclamation.
     *
     * @param transformFromNormalState whether the passenger is coming from a normal state, or whether the state
     *                                 emerged from someone else yelling
     */
    public void yell(boolean transformFromNormalState) {
        if (transformFromNormalState) {
            if (isInLift()) {
                setYToLiftY();
            }

            /* take them out of a waiting-to-enter or in-lift state: */
            this.state.set(State.ERROR_TRANSFERRING);
            for (int i = 0; i < 7; i++) {
                this.lift.clock.delay(this.stepDelay);
                this.animation.interpolateToAngry(i/7f);
            }
        }

        // Passengers arriving with transformFromNormalState false skipped the interpolation above,
        // so the angry frame is forced here.
        this.animation.setFrame(27); // if the above never happened, we force them onto the right image
        this.state.set(State.ERROR_ANGRY);
        for (int i = 0; i < 3; i++) {
            this.animation.animateAnger(AnimationFrames.SHAKE_FIST_SEQUENCE, 2*this.stepDelay);
        }
        this.animation.animateAnger(AnimationFrames.LOWER_HAND_SEQUENCE, 3*this.stepDelay);
    }

    /**
     * Allows a passenger to adjust themselves on the lift by walking further to the right when space allows.
     */
    public void tryFindBetterPlaceToStand() {
        // Only passengers still overlapping the area left of 378 move; a new place is taken only
        // if it is further right.
        if (anyPartLeftOf(378)) {
            final int rightwardX = this.lift.cageParking.reallocateToRight(this, 0);
            if (rightwardX > this.x) {
                walkTo(rightwardX, true); // actually walk to that position
            }
        }
    }

    /* convenience: */
    /**
     * Returns whether we're on a pixel less than {@code boundaryX} (ignoring the label image).
     *
     * @param boundaryX any X locations less than this return true
     */
    public boolean anyPartLeftOf(final int boundaryX) {
        if (this.x + this.animation.leftMostPoint() < boundaryX) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether we're on a pixel greater than {@code boundaryX} (ignoring the label image).
     *
     * @param boundaryX any X locations greater than this return true
     */
    public boolean anyPartRightOf(final int boundaryX) {
        if (this.x + this.animation.rightMostPoint() > boundaryX) {
            return true;
        }
        return false;
    }
}

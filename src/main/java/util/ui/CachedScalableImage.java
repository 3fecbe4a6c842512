package util.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.VolatileImage;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import util.Logging;

/**
 * Class offering an image that is only redrawn when its content has been invalidated or when the requested scaling
 * factor changes, in which case it is redrawn into a separate volatile image at the new scale, possibly in the
 * background. While drawing, the interpolation rendering hint of the {@code Graphics2D} resource is temporarily set
 * to "nearest neighbor" for pixel-precise lookup of the scaled bitmap.
 */
public abstract class CachedScalableImage {

    /**
     * Delay before a scheduled background rescale starts; a newer scale request within this window
     * replaces the pending task instead of rendering twice.
     */
    private static final int RELEASE_DELAY = 500;  // [ms]

    /**
     * One shared thread for all instances, so background renders run one at a time, in submission
     * order.
     */
    private static final ScheduledExecutorService renderingService = Executors.newSingleThreadScheduledExecutor();

    //------------
    // Properties
    //------------

    public final int unscaledWidth, unscaledHeight;
    private final int transparency;
    private final AffineTransform drawingTransform;
    private final Color backgroundColor;
    private final String descr;   // generated for logging purposes

    // Synchronized state
    private volatile double desiredScale = -1.0;  // value implying an initial update
    /**
     * Only the most recently scheduled rendering task is kept here; scheduling a new one tries to
     * cancel this one.
     */
    private final AtomicReference<Future<?>> previousTask = new AtomicReference<>();
    private final AtomicReference<ScaledImage> rendered = new AtomicReference<>();
    /**
     * Starts at 1, above the initial latestSubmittedVersion of -1, so the first draw always counts
     * as invalidated.
     */
    private final AtomicInteger contentVersion = new AtomicInteger(1);         // v. > rendered bitmap's v. => redraw
    /**
     * Holds the highest content version already handed to a background task; while a task for the
     * current version is pending, draws keep showing the old bitmap rather than rendering again.
     */
    private final AtomicInteger latestSubmittedVersion = new AtomicInteger(-1); // latest version submitted for rendering


    //--------------------
    // Constructor related
    //--------------------

    /**
     * Constructs a {@code CachedScalableImage}.
     *
     * @param unscaledWidth  the pixel width to be used for drawing when the scale factor is 1; this will also be the
     *                       actual pixel width of the image source after affine transformation, but the resulting
     *                       bitmap dimensions may differ slightly due to rounding
     * @param unscaledHeight the pixel height to be used for drawing when the scale factor is 1; this will also be the
     *                       actual pixel height of the image source after affine transformation, but the resulting
     *                       bitmap dimensions may differ slightly due to rounding
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight) {
        this(unscaledWidth, unscaledHeight, (AffineTransform) null);
    }

    /**
     * Constructs a {@code CachedScalableImage} with transparent background and an added affine transformation for e.g.
     * flipping the image source.
     *
     * @param unscaledWidth    the pixel width to be used for drawing when the scale factor is 1; this will also be the
     *                         actual pixel width of the image source after affine transformation, but the resulting
     *                         bitmap dimensions may differ slightly due to rounding
     * @param unscaledHeight   the pixel height to be used for drawing when the scale factor is 1; this will also be the
     *                         actual pixel height of the image source after affine transformation, but the resulting
     *                         bitmap dimensions may differ slightly due to rounding
     * @param drawingTransform a transformation to apply to the image before drawing at the desired position and scale
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight, AffineTransform drawingTransform) {
        this(unscaledWidth, unscaledHeight, drawingTransform, null);
    }

    /**
     * Constructs a {@code CachedScalableImage} with the prescribed background color.
     *
     * @param unscaledWidth   the pixel width to be used for drawing when the scale factor is 1; this will also be the
     *                        actual pixel width of the image source after affine transformation, but the resulting
     *                        bitmap dimensions may differ slightly due to rounding
     * @param unscaledHeight  the pixel height to be used for drawing when the scale factor is 1; this will also be the
     *                        actual pixel height of the image source after affine transformation, but the resulting
     *                        bitmap dimensions may differ slightly due to rounding
     * @param backgroundColor an opaque color to use for the background, if the transparency level should be set to
     *                        {@code OPAQUE}, or {@code null} if it should be set to {@code TRANSLUCENT}
     */
    public CachedScalableImage(int unscaledWidth, int unscaledHeight, Color backgroundColor) {
        this(unscaledWidth, unscaledHeight, null, backgroundColor);
    }

    public CachedScalableImage(int unscaledWidth, int unscaledHeight, AffineTransform drawingTransform,
                               Color backgroundColor) {
        this.unscaledWidth = unscaledWidth;
        this.unscaledHeight = unscaledHeight;
        this.drawingTransform = drawingTransform;
        this.transparency = backgroundColor == null ? Transparency.TRANSLUCENT : Transparency.OPAQUE;
        this.backgroundColor = backgroundColor;
        // Computed once, so log lines keep the identity and size that were set at construction.
        this.descr = String.format("%s [%dx%d]", toString(), unscaledWidth, unscaledHeight);
    }


    //-----------------
    // Public interface
    //-----------------

    /**
     * Draws the cached image, and submits a background task for redrawing the image if the scale has changed.
     * Will block and render the image in the foreground if necessary.
     *
     * @param g     the graphics resource to use
     * @param x     the origin x-coordinate to use
     * @param y     the origin y-coordinate to use
     * @param scale the scaling factor to use (may be any real positive value)
     */
    public void draw(Graphics2D g, double x, double y, double scale) {
        // A volatile image can lose its contents between validation and drawing; the loop
        // re-validates and redraws until one complete draw succeeds.
        while (true) {
            ensureScaledImageAvailable(g, scale);
            ScaledImage image = rendered.get();
            image.draw(g, x, y);
            if (!image.image.contentsLost())
                break;
        }
    }

    /**
     * If an up-to-date version of the image is available, it will be drawn and {@code true} will be returned.
     * Otherwise, a background task for rendering a new image may be submitted and {@code false} will be returned.
     * This will never block.
     *
     * @param g the graphics resource to use
     * @param x the origin x-coordinate to use
     * @param y the origin y-coordinate to use
     */
    public boolean drawIfAvailable(Graphics2D g, double x, double y, double desiredScale) {
        ScaledImage image = rendered.get();
        int currentVersion = contentVersion.get();
        // Registers the current version as submitted at the same time as reading the old value, so
        // only the first caller to see a new version treats it as invalidated.
        int latestVersion = latestSubmittedVersion.getAndAccumulate(currentVersion, Math::max);   // init -1
        // Stale means no bitmap yet, or a version newer than the bitmap that no task has been
        // submitted for yet.
        boolean invalidated = image == null || currentVersion != image.version && currentVersion != latestVersion;
        if (invalidated) {
            // Schedules a task when the requested scale changes or this caller is the first to
            // see the version, so repeated calls at one scale for a stale image submit no further
            // tasks.
            if (this.desiredScale != desiredScale || currentVersion != latestVersion) {
                this.desiredScale = desiredScale;
                // No delay here, since nothing up to date can be shown until the task finishes.
                scheduleRenderingTask(g.getDeviceConfiguration(), 0);
            }
            return false;
        }
        draw(g, x, y, desiredScale);
        return true;
    }

    /**
     * If necessary, schedules a background task for rendering a scaled image of this panel for later use,
     * at the specified scaling factor.
     *
     * @param configuration the graphics configuration of the destination screen device
     * @param desiredScale  the desired scale at which the image should be rendered in a short while
     */
    public void prepareInBackground(GraphicsConfiguration configuration, double desiredScale) {
        if (this.desiredScale != desiredScale) {
            this.desiredScale = desiredScale;
            // Delayed so that a burst of scale changes, such as during a zoom gesture, triggers
            // only the last rendering.
            scheduleRenderingTask(configuration, RELEASE_DELAY);
        }
    }

    /**
     * Invalidates the scaled image.
     */
    public void requestUpdate() {
        // Only bumps the version; the redraw happens lazily on the next draw or scheduled task.
        int updatedVersion = contentVersion.incrementAndGet();
        log("invalidating image for %s: version is now %d", descr, updatedVersion);
    }

    /**
     * Drops the current cached image, if any. If the image is redrawn at a later time, it will be fully reconstructed.
     */
    public void dispose() {
        // Flushes the old bitmap; the next draw then finds no image and renders synchronously,
        // and the next drawIfAvailable no longer counts the version as submitted.
        updateScaledImage(null);
        latestSubmittedVersion.set(-1);
    }


    //------------------
    // Abstract interface
    //------------------

    /**
     * Renders the image at unit scale.
     */
    protected abstract void render(Graphics2D g);

    /**
     * Does nothing by default. Subclasses can override to e.g. inform the EDT to refresh its hierarchy.
     */
    protected void onRescalingCompleted() {
    }


    //---------------
    // Scaled to-go image
    //---------------

    private void ensureScaledImageAvailable(Graphics2D g, double desiredScale) {
        ScaledImage image = rendered.get();
        // The previous value is kept to detect a scale change, since the field is overwritten
        // right away.
        double previousDesiredScale = this.desiredScale;
        this.desiredScale = desiredScale;
        int currentVersion = contentVersion.get();
        int latestVersion = latestSubmittedVersion.getAndAccumulate(currentVersion, Math::max);
        boolean invalidated = image == null || currentVersion != image.version && currentVersion != latestVersion;
        if (invalidated)
            updateScaledImage(new ScaledImage(g.getDeviceConfiguration()));
        else {
            // Validation can restore a lost surface (IMAGE_RESTORED) or report incompatibility;
            // either way the pixels have to be drawn again.
            int validation = image.image.validate(g.getDeviceConfiguration());
            if (validation != VolatileImage.IMAGE_OK) {
                // image must be fully redrawn
                updateScaledImage(new ScaledImage(g.getDeviceConfiguration(), image.image, validation));
            } else if (desiredScale != previousDesiredScale) {
                // rescale in the background, keep drawing the current image meanwhile
                scheduleRenderingTask(g.getDeviceConfiguration(), RELEASE_DELAY);
            }
        }
    }

    private void updateScaledImage(ScaledImage image) {
        // Swaps atomically so that exactly one caller flushes the replaced bitmap, releasing its
        // video memory; a surface that the new image reuses holds the new pixels and stays.
        ScaledImage replaced = rendered.getAndSet(image);
        if (replaced != null && (image == null || replaced.image != image.image))
            replaced.image.flush();
    }

    private static void log(String format, Object... args) {
        Logging.log(format, args);
    }


    //------------------------
    // Auxiliary inner classes
    //------------------------

    /**
     * An auxiliary data structure for holding a snapshot of the scaled and rendered panel image.
     */
    private class ScaledImage {

        private final VolatileImage image;
        private final double scale;
        private final int version;

        public ScaledImage(GraphicsConfiguration configuration) {
            // IMAGE_INCOMPATIBLE with no image forces a new volatile image to be created in the
            // loop below.
            this(configuration, null, VolatileImage.IMAGE_INCOMPATIBLE);
        }

        public ScaledImage(GraphicsConfiguration configuration, final VolatileImage volatileImage,
                           final int initialValidation) {
            VolatileImage reusableImage = volatileImage;
            int validation = initialValidation;
            // The version is read before rendering starts, so an invalidation that arrives during
            // rendering leaves this bitmap stale.
            version = contentVersion.get();
            double desiredScale;
            // Renders again if the surface was lost or if desiredScale changed while rendering, so
            // the stored scale matches the pixels.
            do {
                desiredScale = CachedScalableImage.this.desiredScale;
                // Rounded up so the bitmap covers the whole scaled area, e.g. 101 px at scale 1.5
                // gives ceil(151.5) = 152.
                int pixelWidth = (int) Math.ceil(unscaledWidth * desiredScale);
                int pixelHeight = (int) Math.ceil(unscaledHeight * desiredScale);

                // ensure that image is of desired dimensions
                while (reusableImage == null || validation == VolatileImage.IMAGE_INCOMPATIBLE
                        || reusableImage.getWidth() != pixelWidth || reusableImage.getHeight() != pixelHeight) {
                    // Releases the old surface before replacing it, instead of waiting for garbage
                    // collection.
                    if (reusableImage != null)
                        reusableImage.flush();
                    reusableImage = configuration.createCompatibleVolatileImage(pixelWidth, pixelHeight, transparency);
                    validation = reusableImage.validate(configuration);
                }

                // wipe and redraw bitmap, with prescribed anti-aliasing quality
                Graphics2D g = reusableImage.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                if (backgroundColor != null) {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 0, pixelWidth, pixelHeight);
                } else {
                    // CLEAR ignores the paint color and sets every pixel to fully transparent;
                    // SRC_OVER is restored afterwards for normal drawing.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
                    g.setColor(new Color(255, 255, 255, 255));
                    g.fillRect(0, 0, pixelWidth, pixelHeight);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                }
                // Scaling before render lets subclasses draw in unscaled coordinates while the
                // bitmap gets full resolution.
                g.scale(desiredScale, desiredScale);
                long t0 = System.nanoTime();
                CachedScalableImage.this.render(g);
                long dt = System.nanoTime() - t0;
                log("rendered %dx%d bitmap for %s (version %d, scale %.2f, %.2fms, in %s)",
                        pixelWidth, pixelHeight, descr, version, desiredScale, dt * 1e-6,
                        SwingUtilities.isEventDispatchThread() ? "EDT" : "background");
                g.dispose();
            } while (reusableImage.contentsLost() || desiredScale != CachedScalableImage.this.desiredScale);
            this.image = reusableImage;
            this.scale = desiredScale;
        }

        /**
         * Draws to the specified graphics resource the multiply scaled image at unit scale and specified origin.
         */
        private void draw(Graphics2D g, double x, double y) {
            AffineTransform ourTransform = AffineTransform.getTranslateInstance(x, y);
            // The inverse scale maps the scaled bitmap back to unit coordinates; the caller's
            // transform then scales it to the screen.
            ourTransform.scale(1 / scale, 1 / scale); // volatile image was created directly in desired scale
            if (drawingTransform != null)
                ourTransform.concatenate(drawingTransform);
            Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            // Nearest neighbor maps bitmap pixels one to one when the device scale equals the
            // rendered scale, with no blur.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(image, ourTransform, null); // ImageObserver interface not needed for volatile image
            // A null hint means none was set, and setRenderingHint cannot take null, so in that
            // case the nearest-neighbor hint stays.
            if (hint != null)
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        }

    }


    private void scheduleRenderingTask(GraphicsConfiguration configuration, long delay) {

        // register current version before submitting task
        int currentVersion = contentVersion.get();
        // Records the version before scheduling, so concurrent draws don't also treat this version
        // as invalidated.
        latestSubmittedVersion.accumulateAndGet(currentVersion, Math::max);

        // submit an image re-rendering runnable at the given scale
        Runnable runnable = () -> {
            updateScaledImage(new ScaledImage(configuration));
            onRescalingCompleted();
        };
        ScheduledFuture<?> task = renderingService.schedule(runnable, delay, TimeUnit.MILLISECONDS);

        // cancel obsolete task
        Future<?> removed = previousTask.getAndSet(task);  // register new task, retrieve the previous one
        String cancellatoryInfo;
        if (removed == null)
            cancellatoryInfo = "";
        else
            cancellatoryInfo = removed.cancel(false) ? "; obsolete task cancelled" :
                    "; unable to cancel obsolete task";
        log("submitted task for %s%s", descr, cancellatoryInfo);
    }

}

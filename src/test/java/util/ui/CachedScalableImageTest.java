/*
 * Checks CachedScalableImage through a subclass whose render only counts its calls.
 * drawIfAvailable returns whether it drew. The test polls with await, failing after five seconds,
 * because an image may not be ready on the first call. After requestUpdate a later draw at the
 * same scale leads to another render, and after dispose drawing succeeds again.
 */
package util.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The image that drawIfAvailable draws, as the lift's floor labels use it. */
class CachedScalableImageTest {
    private final AtomicInteger renders = new AtomicInteger();
    private final CachedScalableImage image = new CachedScalableImage(10, 10) {
        @Override
        protected void render(Graphics2D g) {
            renders.incrementAndGet();
        }
    };
    /**
     * A 20 by 20 ARGB image serves as the drawing target, larger than the 10 by 10 image.
     */
    private final Graphics2D g = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB).createGraphics();

    private void await(BooleanSupplier condition, String what) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            // Fails with the given message once the deadline has passed.
            assertTrue(System.currentTimeMillis() < deadline, what);
            Thread.sleep(10);
        }
    }

    @Test
    void drawIfAvailableRendersAgainAfterAnUpdateOrADisposeAtTheSameScale() throws InterruptedException {
        // The call returns false until an image at scale 1.0 is available.
        await(() -> image.drawIfAvailable(g, 0, 0, 1.0), "never drawn");
        final int rendered = renders.get();
        image.requestUpdate();
        // This draw follows requestUpdate and leads to a new render.
        image.drawIfAvailable(g, 0, 0, 1.0);
        await(() -> renders.get() > rendered, "not rendered again after requestUpdate");
        image.dispose();
        await(() -> image.drawIfAvailable(g, 0, 0, 1.0), "never drawn again after dispose");
    }
}

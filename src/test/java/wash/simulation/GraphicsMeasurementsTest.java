package wash.simulation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** In a JVM of its own: FrameTimerView reads its instrumentation property once. */
class GraphicsMeasurementsTest {
    static {
        // Set in the static initializer, before the simulator reads it. FrameTimerView reads it
        // once per JVM, so this class runs in a JVM of its own.
        System.setProperty("se.lth.cs.instrument_graphics", "minimal");
    }

    @Test
    void startingTheSimulatorOpensTheStatisticsWindowWithItsFpsTextUncovered() throws Exception {
        new WashingSimulator(100).startSimulation();
        final long deadline = System.currentTimeMillis() + 10_000;
        final AtomicReference<Component> drop = new AtomicReference<>();
        // A y of 0 means the button has not been laid out yet.
        while (drop.get() == null || drop.get().getY() == 0) {       // laid out once it has moved
            assertTrue(System.currentTimeMillis() < deadline, "no statistics window");
            Thread.sleep(50);
            // The frames and their components are read on the event thread.
            SwingUtilities.invokeAndWait(() -> Stream.of(Frame.getFrames())
                    .filter(f -> f.isShowing() && f.getTitle().equals("Graphics measurements"))
                    .map(f -> WashingSimulatorTest.find(f, "drop frames"))
                    .filter(Objects::nonNull)
                    .findFirst().ifPresent(drop::set));
        }
        // the minimal panel shows its fps text at the top, so the button sits in the lower half
        assertTrue(drop.get().getY() >= drop.get().getParent().getHeight() / 2, "button covers the fps text");
    }
}

/*
 * Checks that ThreadLoadPanel's private loads map, read by reflection and keyed by thread id,
 * gains an entry for a thread that is busy between samples. It also checks that the entry is
 * removed once that thread has ended. A thread spins for 300 ms while the panel takes samples, and
 * one sample after the thread is joined must remove it.
 */
package util.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The thread loads of the graphics measurements window. */
class FrameTimerViewTest {

    @Test
    void anEndedThreadLeavesTheThreadLoads() throws Exception {
        final FrameTimerView.ThreadLoadPanel panel = new FrameTimerView.ThreadLoadPanel();
        final Field field = FrameTimerView.ThreadLoadPanel.class.getDeclaredField("loads");
        field.setAccessible(true);
        final Map<?, ?> loads = (Map<?, ?>) field.get(panel);
        final Thread busy = new Thread(() -> {
            // 300 ms of spinning covers the samples taken at the start and 100 ms later.
            final long end = System.nanoTime() + 300_000_000L;
            while (System.nanoTime() < end) {
                Thread.onSpinWait();
            }
        });
        busy.start();
        panel.addSample();
        panel.addSample();
        // Two samples at once and one 100 ms later, with the thread busy in between.
        Thread.sleep(100);
        panel.addSample();
        assertTrue(loads.containsKey(busy.getId()), "busy thread not measured");
        busy.join();
        // A short pause after join before the sample that must drop the ended thread.
        Thread.sleep(20);
        panel.addSample();
        assertFalse(loads.containsKey(busy.getId()), "ended thread still listed");
    }
}

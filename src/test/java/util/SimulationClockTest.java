/*
 * Checks SimulationClock. delay(t) lasts t divided by the rate, in real milliseconds. Rate 0
 * blocks delays until the rate changes, and an infinite rate makes them return at once. when
 * listeners run only when setRate actually changes the rate.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SimulationClockTest {
	private final SimulationClock clock = new SimulationClock();

	@Test
	void delayLastsItsClockTimeOverTheRate() {
		clock.setRate(4);
		long t0 = System.nanoTime();
		// 200 at rate 4 should take about 50 ms; the upper bound leaves room for scheduling.
		clock.delay(200);
		double millis = (System.nanoTime() - t0) * 1e-6;
		assertTrue(millis >= 49 && millis < 500, millis + " ms");
	}

	@Test
	void zeroHaltsTheDelaysAndInfinitySkipsThem() throws InterruptedException {
		clock.setRate(0);
		Thread waiting = new Thread(() -> clock.delay(1));
		waiting.start();
		waiting.join(200);
		assertTrue(waiting.isAlive());

		// The infinite rate releases the delay blocked at rate 0.
		clock.setRate(Double.POSITIVE_INFINITY);
		waiting.join(1000);
		assertFalse(waiting.isAlive());
		// Even an enormous delay returns at once.
		clock.delay(1e9);
	}

	@Test
	void listenersHearOnlyOfChanges() {
		AtomicInteger checks = new AtomicInteger();
		// The condition counts its own checks; the count is reset after registering in case when
		// checks it then.
		clock.when(() -> checks.incrementAndGet() < 0, () -> { });
		checks.set(0);
		clock.setRate(1);
		// Setting the rate the clock already has runs no listeners.
		assertEquals(0, checks.get());
		clock.setRate(2);
		assertEquals(1, checks.get());
	}
}

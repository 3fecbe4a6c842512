package util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A clock whose time runs at an adjustable rate relative to real time. Delays are given in clock
 * milliseconds: at rate 2, a delay of 100 lasts 50 ms. Rate 0 halts every delay until the rate is
 * raised again; an infinite rate skips the waits altogether.
 */
public class SimulationClock extends Observable {
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition rateChanged = lock.newCondition();
	private volatile double rate = 1;

	public double getRate() {
		return rate;
	}

	/**
	 * Sets the rate; waits in progress go on at the new rate. The listeners are told only if the
	 * rate changes.
	 */
	public void setRate(double rate) {
		lock.lock();
		try {
			// An unchanged rate returns here, so waiters are not woken and the listeners are not
			// run.
			if (this.rate == rate) {
				return;
			}
			this.rate = rate;
			// Waking every waiter makes each one recompute its remaining wait at the new rate.
			rateChanged.signalAll();
		} finally {
			lock.unlock();
		}
		// This runs after the unlock, so listeners never run while this clock's lock is held.
		runStateChangeListeners();
	}

	public boolean rateIsOne() {
		return rate == 1;
	}

	/**
	 * Blocks for the given number of milliseconds of clock time. An interrupt does not end the
	 * wait; it is kept for the caller to see afterwards.
	 */
	public void delay(double millis) {
		double remaining = millis; // [clock ms]
		boolean interrupted = false;
		lock.lock();
		try {
			// An infinite rate ends the loop at once, also for a wait already in progress once it
			// is signalled.
			while (remaining > 0 && rate != Double.POSITIVE_INFINITY) {
				double r = rate;
				long t0 = System.nanoTime();
				try {
					if (r == 0) {
						// A wait at rate 0 counts no clock time, whatever real time passes.
						rateChanged.await();
					} else {
						// Converts clock ms to real ns: 100 remaining at rate 2 gives 50,000,000
						// ns, which is 50 ms.
						rateChanged.awaitNanos((long) (remaining * 1e6 / r));
					}
				} catch (InterruptedException e) {
					interrupted = true;
				}
				// Time waited so far counts at the rate it was waited at.
				remaining -= (System.nanoTime() - t0) * 1e-6 * r;
			}
		} finally {
			lock.unlock();
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}

package util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
	private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

	/**
	 * Sleeps for the given number of milliseconds, even if interrupted; the interrupt is kept for
	 * the caller to see afterwards.
	 */
	public static void sleepUninterruptibly(long millis) {
		sleepUninterruptibly(millis, TimeUnit.MILLISECONDS);
	}

	public static void sleepUninterruptibly(long duration, TimeUnit unit) {
		// The deadline is fixed once, so the sleeps after an interrupt only finish the original
		// duration.
		long deadline = System.nanoTime() + unit.toNanos(duration);
		boolean interrupted = false;
		long remaining;
		// Comparing differences of nanoTime values, not the values themselves, stays correct if
		// the counter wraps.
		while ((remaining = deadline - System.nanoTime()) > 0) {
			try {
				TimeUnit.NANOSECONDS.sleep(remaining);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/** Information on the calling thread, such as how often it has waited. */
	public static ThreadInfo currentThreadInfo() {
		return THREADS.getThreadInfo(Thread.currentThread().getId());
	}

	/** CPU time of the calling thread in nanoseconds, or 0 where that can't be measured. */
	public static long getCurrentThreadCpuTime() {
		// Where measurement is supported but switched off, the bean returns -1, not 0.
		return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : 0;
	}
}

/*
 * Queues user inputs and adds one Semaphore permit per input; consumers acquire a permit before
 * calling getUserInput. In emulation, getUserInput removes the oldest queued InputValue. In test
 * mode it makes up SET_TIME inputs and counts them, while System.out is swapped for a stream built
 * by InhibitedOutputStream over System.err. startTest, terminateTest and leaveTestMode move
 * testMode between its four values, and acquire clears what an aborted test left behind.
 */
package clock.model;

import clock.io.Choice;
import clock.io.ClockInput;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import util.InhibitedOutputStream;

// Input side of the clock emulator, including a test mode

public class InputState implements ClockInput {
	/**
	 * Used as the value of TOGGLE_ALARM inputs, which carry no time.
	 */
	private static final int INVALID_TIME_VALUE = 999999;
	
	private enum TestMode { EMULATION, TEST_RUNNING, TEST_ABORTED, TEST_COMPLETED }
		
	private volatile TestMode testMode = TestMode.EMULATION;
	
	public static final int TEST_TIME = 123456;
	private volatile long testCount = 0;
	private int testTime = 0;
	/**
	 * Captured at construction, so both terminateTest and leaveTestMode restore the stream that
	 * was current then.
	 */
	private final PrintStream originalSystemOut = System.out;
	private final Queue<InputValue> inputValues = new ConcurrentLinkedQueue<>();
	
	public void startTest() {
		testMode = TestMode.TEST_RUNNING;
		testCount = 0;
		// System.out is disabled during tests
		System.setOut(new PrintStream(new InhibitedOutputStream(System.err)));
		// The extra permit wakes a consumer blocked in acquire so it starts pulling test inputs.
		newDataAvailable();
	}

	public void terminateTest() {
		testMode = TestMode.TEST_COMPLETED;
		System.setOut(originalSystemOut);
	}

	public void leaveTestMode() {
		switch (testMode) {
		case TEST_RUNNING:
			testMode = TestMode.TEST_ABORTED;
			break;
		default:
			testMode = TestMode.EMULATION;
		}
		System.setOut(originalSystemOut);
	}
	
	public boolean testStarted() {
		// True while a test runs and after it completes; false in emulation and after an abort.
		return (testMode != TestMode.EMULATION) && (testMode != TestMode.TEST_ABORTED);
	}
	
	public boolean testRunning() {
		return (testMode == TestMode.TEST_RUNNING);
	}
	
	public long getTestCount() {
		return testCount;
	}

	private final Semaphore choiceSem =
			new Semaphore(0) {  
				@Override public final void acquire() throws InterruptedException {
					// TEST_RUNNING matches no case, so acquire returns at once without blocking or
					// taking a permit.
					switch (testMode) {
					case EMULATION:
					case TEST_COMPLETED:
						super.acquire();
						break;
					case TEST_ABORTED:
						// discard leftover input and return to emulation
						drainPermits();
						inputValues.clear();
						testMode = TestMode.EMULATION;
						super.acquire();
					}
				}

				// Only the no-argument release prints the warning; newDataAvailable calls
				// release(1), which is not overridden.
				@Override
				public final void release() {
			        System.err.println("** WARNING: your application release()d the input Semaphore [from ClockInput::getSemaphore].");
			        System.err.println("   This will likely not work, as this Semaphore should be used for signaling.");
			        System.err.println("   HINT: Semaphores are typically used for either signaling or mutual exclusion.");
					super.release();
				}
			};
			
	public Semaphore getSemaphore() {
		return choiceSem;
	}
	
	public UserInput getUserInput() {
		// TEST_RUNNING and TEST_COMPLETED fall through to a made-up input. TEST_ABORTED first
		// switches back to EMULATION but still returns one made-up input.
		switch (testMode) {
		case EMULATION:
			try {
				return inputValues.remove();
			}
			catch (Throwable e) {
				System.err.println("** WARNING: getUserInput() was called, but no input data was available.");
		        System.err.println("   Your program needs to block until such input is available.");
		        System.err.println("   HINT: consider acquiring a suitable Semaphore!");
		        throw e;
			}
		case TEST_ABORTED:
			testMode = TestMode.EMULATION;
			break;
		}
		
		// XOR toggles testTime between 0 and TEST_TIME: the first call gives 123456, the next 0,
		// then 123456 again.
		testTime = testTime ^ TEST_TIME;
		++testCount;
		return new InputValue(Choice.SET_TIME, testTime);
	}

	public void reportInput(Choice choice, int value) {
		inputValues.add(new InputValue(choice, value));
		newDataAvailable();
	}
	
	public void reportToggleAlarmInput() {
		reportInput(Choice.TOGGLE_ALARM,INVALID_TIME_VALUE);
	}

	private void newDataAvailable() {
		choiceSem.release(1);
	}

	private record InputValue(Choice choice, int value) implements UserInput {

		/**
		 * Values are packed as hhmmss. For example, 123456 gives hours 12, minutes 34 and seconds
		 * 56.
		 */
		public int hours() {return value/10000;}
		public int minutes() {return value/100 % 100;}
		public int seconds() {return value % 100;}

		public String toString() {
			    StringBuilder builder = new StringBuilder(choice.name());
			    if (choice == Choice.SET_TIME || choice == Choice.SET_ALARM) {
			        builder.append(String.format(" %02d:%02d:%02d", hours(), minutes(), seconds()));
			    }
			    return builder.toString();
		}
	}
}

/*
 * Creates the one emulator object, which joins a single InputState to the ClockDisplay built for
 * it and hands them out as ClockInput and ClockOutput. The static block calls the
 * GraphicsAcceleration and NimbusLookAndFeel enable hooks once, when the class loads and before
 * any constructor runs.
 */
package clock;

import clock.io.ClockInput;
import clock.io.ClockOutput;
import clock.model.InputState;
import clock.view.ClockDisplay;

import java.util.concurrent.atomic.AtomicInteger;

import util.ui.GraphicsAcceleration;
import util.ui.NimbusLookAndFeel;

public class AlarmClockEmulator {
    private final InputState input;
	private final ClockDisplay view;
	
	static { // runs when the class is loaded
		GraphicsAcceleration.enable();
		NimbusLookAndFeel.enable();
	}
	
	private static final AtomicInteger instanceCounter = new AtomicInteger(0);
	public AlarmClockEmulator() {
		// getAndIncrement returns the previous count. The first construction sees 0 and passes;
		// every later one sees 1 or more, prints the warning and throws an Error.
		if (0 < instanceCounter.getAndIncrement()) {			
	        System.err.println("** WARNING: more than one AlarmClockEmulator object was created.");
	        System.err.println("   Ensure your program only runs 'new AlarmClockEmulator()' once,");
	        System.err.println("   and then use a reference to that single object elsewhere.");
			throw new Error("created more than one AlarmClockEmulator instance");
		}
		// Built only after the check, so a refused emulator opens no window.
		input = new InputState();
		view = ClockDisplay.createViewFor(input);
	}
	
	public ClockInput getInput() {
		return input;
	}
	
	/**
	 * The display object itself is the output, so ClockDisplay must implement ClockOutput.
	 */
	public ClockOutput getOutput() {
		return view;
	}
}

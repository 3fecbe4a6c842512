package util.ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

/**
 * Accessors for Swing setup objects, such as special fonts etc.
 */
public class SwingAccess {
	
	/**
	 * Gets an object from EDT and waits for the operation to finish
	 * @param c		getter
	 * @return	object or exception
	 */
	public static <T> T getConfined(Callable<T> c) {
		
		// Blocks the caller until the EDT runs c; calling this from the EDT itself deadlocks,
		// because the task is queued behind the waiting call.
		try {
			CompletableFuture<T> result = new CompletableFuture<>();
			SwingUtilities.invokeLater(() -> {
				try {
					result.complete(c.call());
				} catch (Throwable e) {
					// Exceptions from c are carried to the caller via the future and surface as an
					// ExecutionException.
					result.completeExceptionally(e);
				}
			});
			return result.get();
		}
		catch (InterruptedException | ExecutionException e) {
			// Interruption and failures of c are rethrown as an unchecked Error.
			throw new Error(e);
		}
	}
	
	
	/**
	 * Gets a font with the given name or the specified default
	 * @param name				font name to check
	 * @param attr				font attributes
	 * @param size				font size
	 * @param defaultName		name of default font
	 * @return font
	 */
	public static Font fontWithNameOrDefault(String name, int attr, int size, String defaultName) {
		
		// Exact name match only; the default Font is built even when a match exists.
		return Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
				.filter(n -> n.equals(name))
				.map(n -> new Font(n, attr, size))
				.findAny()
				.orElse(new Font(defaultName, attr, size));
	}
	
	
	/**
	 * Calculates the y value for a string to be centered along the horizontal line y.
	 * @param y		desired vertical center
	 * @param fm	font metrics
	 */
	public static float verticallyAlignedStringY(float y, FontMetrics fm) {
		
		// Shifts the baseline by half of ascent minus descent so the glyph box is centred on y.
		return y + 0.5f * (fm.getAscent() - fm.getDescent());
	}
	
	
	/**
	 * Sets maximum priority to swing EDT.
	 * Do not call the method directly from another EDT event! This would still delay the changes to the next event.
	 */
	public static void setEdtPriorityToMax() {

		// Runs as an EDT task, so the priority change happens on the EDT thread, not the caller.
		SwingUtilities.invokeLater(() -> Thread.currentThread().setPriority(Thread.MAX_PRIORITY));
	}
}

package util.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.DoubleConsumer;

/**
 * A scale factor shared by a set of components. Each registered component keeps its bounds, or
 * its font, given at scale 1, and is resized whenever the scale changes.
 */
public class ScaleState {
	private volatile double scale = 1;
	private final Map<Component, Rectangle> boundsAtScaleOne = new ConcurrentHashMap<>();
	private final Map<Component, Font> fontsAtScaleOne = new ConcurrentHashMap<>();
	private final List<DoubleConsumer> listeners = new CopyOnWriteArrayList<>();

	public double getScale() {
		return scale;
	}

	/** Resizes every registered component for the new scale, then tells the listeners. */
	public void setScale(double scale) {
		// The new scale must be stored first, since applyBounds and applyFont read it.
		this.scale = scale;
		boundsAtScaleOne.forEach(this::applyBounds);
		fontsAtScaleOne.forEach(this::applyFont);
		for (DoubleConsumer listener : listeners) {
			listener.accept(scale);
		}
	}

	public void addScaleChangeListener(DoubleConsumer listener) {
		listeners.add(listener);
	}

	/** Gives the component these bounds at scale 1, and the same bounds scaled at any other. */
	public void scaleAutomatically(Component component, int x, int y, int width, int height) {
		scaleAutomatically(component, new Rectangle(x, y, width, height));
	}

	public void scaleAutomatically(Component component, Rectangle bounds) {
		// The rectangle is copied, so later changes by the caller don't move the stored scale-1
		// bounds.
		boundsAtScaleOne.put(component, new Rectangle(bounds));
		applyBounds(component, bounds);
	}

	/** Scales the component's current font with the scale. */
	public void scaleFontAutomatically(Component component) {
		Font font = component.getFont();
		// The current font is stored as the scale-1 font. A second call for the same component
		// would store the already scaled font, and it would then be scaled twice.
		fontsAtScaleOne.put(component, font);
		applyFont(component, font);
	}

	/** Repaints the part of the component that stands at the given rectangle at scale 1. */
	public void repaint(Component component, Rectangle rectangle) {
		Rectangle r = scaled(rectangle);
		component.repaint(r.x, r.y, r.width, r.height);
	}

	private Rectangle scaled(Rectangle r) {
		// The start is floored and the end ceiled, so every device pixel the rectangle touches is
		// covered. At scale 1.5, x 1 and width 1 give x 1 and width 2.
		int x = (int) Math.floor(scale * r.x);
		int y = (int) Math.floor(scale * r.y);
		return new Rectangle(x, y, (int) Math.ceil(scale * (r.x + r.width)) - x,
		                           (int) Math.ceil(scale * (r.y + r.height)) - y);
	}

	private void applyBounds(Component component, Rectangle bounds) {
		component.setBounds(scaled(bounds));
	}

	private void applyFont(Component component, Font font) {
		// Each call derives from the scale-1 font, so repeated scale changes don't compound.
		component.setFont(font.deriveFont((float) (scale * font.getSize2D())));
	}
}

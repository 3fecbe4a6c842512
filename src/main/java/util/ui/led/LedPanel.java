package util.ui.led;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A row of LED items (digits, colons, indicators) of one tone, drawn slanted by a shear factor,
 * on black. Items are scaled to the panel's height; a disabled item, or any item of a disabled
 * panel, is drawn dimmed.
 */
@SuppressWarnings("serial")
public class LedPanel extends JPanel {

	/** Height of every item in design units; item widths are in the same units. */
	static final int ITEM_HEIGHT = 790;

	public enum Tone {
		RED(new Color(255, 36, 24), new Color(110, 8, 4)),
		YELLOW(new Color(255, 204, 16), new Color(100, 80, 4));

		public final Color active;
		public final Color dimmed;

		Tone(Color active, Color dimmed) {
			this.active = active;
			this.dimmed = dimmed;
		}
	}

	/** One LED element of a panel, drawn in design units. */
	@SuppressWarnings("serial")
	public static abstract class Item extends JComponent {
		private final int width;
		private double shear = 0;

		protected Item(int width) {
			this.width = width;
		}

		/** Chooses the paints of the given tone; called once, before the first paint. */
		protected abstract void setColors(Tone tone);

		/** Draws the item in design units, lit when active and dimmed otherwise. */
		protected abstract void paint(Graphics2D g2, boolean active);

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// This is device pixels per design unit: at a height of 79, one unit is 0.1 pixel.
			double unit = (double) getHeight() / ITEM_HEIGHT;
			// the top leans right: x moves by shear * (height - y)
			g2.translate(shear * getHeight(), 0);
			g2.shear(-shear, 0);
			g2.scale(unit, unit);
			// The enabled state of the panel is read here, so an item needs a parent whenever it
			// paints.
			paint(g2, isEnabled() && getParent().isEnabled());
			g2.dispose();
		}
	}

	private final double padding;
	private final double shear;
	private final Item[] items;

	/**
	 * @param padding	space between items, as a fraction of the height
	 * @param shear		horizontal slant, as a fraction of the height
	 */
	public LedPanel(Tone tone, double padding, double shear, Item... items) {
		// With the null layout, doLayout places the items itself.
		super(null);
		this.padding = padding;
		this.shear = shear;
		this.items = items;
		setBackground(Color.BLACK);
		setOpaque(true);
		for (Item item : items) {
			// The shear and colours are set before the item is added, so the first paint already
			// has them.
			item.shear = shear;
			item.setColors(tone);
			add(item);
		}
	}

	/** The width that the items take at the given height. */
	public int calculateWidth(int height) {
		double unit = (double) height / ITEM_HEIGHT;
		// At height 79 with shear 0.1, padding 0.05 and two items of width 180, the width is 7.9 +
		// 3.95 + 36 = 47.85, which rounds up to 48.
		double width = shear * height + padding * height * (items.length - 1);
		for (Item item : items) {
			width += item.width * unit;
		}
		return (int) Math.ceil(width);
	}

	@Override
	public void doLayout() {
		int height = getHeight();
		double unit = (double) height / ITEM_HEIGHT;
		double x = 0;
		for (Item item : items) {
			// Each item is widened by shear * height to fit its slanted top. Since x advances
			// without it, neighbours overlap, which is why optimized drawing is off.
			item.setBounds((int) x, 0, (int) Math.ceil(item.width * unit + shear * height), height);
			x += item.width * unit + padding * height;
		}
	}

	/** Slanted items overlap their neighbours. */
	@Override
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Items read the parent's enabled state only when painting, so they must be repainted
		// here.
		repaint();
	}
}

package wash.simulation.view;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.ThreadLocalRandom;

import wash.simulation.view.autogen.HeatData;

/**
 * Fire, steam or smoke: a grid of energy values (0 to 255) that rises from a
 * source row, spreading and cooling as it goes. Each cell is drawn in the
 * colour that the tables of {@link HeatData} give for its energy, one table
 * for each of red, green, blue and alpha. The grid is drawn flipped, with
 * the source row at the bottom, and faded out radially towards its edges.
 */
public class Heat {
	public enum Kind {
		/** Flames along the whole bottom of the hatch window. */
		FIRE(HeatData.FIRE_COLORING, false, 0.10, 0.90, 80, 1.2),
		/** Puffs of steam from the water surface. */
		STEAM(HeatData.STEAM_COLORING, false, 0.15, 0.85, 12, 0.45),
		/** Dark smoke from the gears at the upper right; the steam tables, darkened. */
		SMOKE(HeatData.STEAM_COLORING, true, 0.55, 0.95, 24, 0.3);

		/**
		 * Packed ARGB colour for each energy value 0 to 255.
		 */
		private final int[] palette = new int[256];
		/** The part of the source row that energy is added to, as fractions of its width. */
		private final double sourceFrom, sourceTo;
		/** Number of source cells given full energy by each call of addEnergy. */
		private final int cellsPerAddition;
		/** Energy lost by each cell as it rises one row. */
		private final double cooling;

		Kind(final byte[][] coloring, final boolean dark, final double sourceFrom, final double sourceTo,
				final int cellsPerAddition, final double cooling) {
			for (int energy = 0; energy < 256; energy++) {
				// The mask turns the signed bytes back into 0 to 255; a stored -56 gives 200.
				int red = coloring[0][energy] & 0xFF;
				int green = coloring[1][energy] & 0xFF;
				int blue = coloring[2][energy] & 0xFF;
				if (dark) {
					// Grey derived from the red table: red 255 gives 91, red 0 gives 40.
					red = green = blue = 40 + red / 5;
				}
				final int alpha = coloring[3][energy] & 0xFF;
				// Laid out as TYPE_INT_ARGB expects.
				palette[energy] = alpha << 24 | red << 16 | green << 8 | blue;
			}
			this.sourceFrom = sourceFrom;
			this.sourceTo = sourceTo;
			this.cellsPerAddition = cellsPerAddition;
			this.cooling = cooling;
		}
	}

	/**
	 * The vertical distance, in pixels, from the drawn source row (the bottom
	 * edge of the flipped grid) to the centre of the radial fade; negative is
	 * upwards.
	 */
	public static final double FLIPPED_RADIAL_DY = -10.5;

	/** The grid is drawn as a square of the hatch window's size. */
	private static final int CELLS = 140;
	/**
	 * Integer division, so a remainder of the window diameter is left uncovered.
	 */
	private static final int CELL_SIZE = Hatch.WINDOW_DIAMETER / CELLS;
	/** Energy kept by the source row on each dispersal when none is added. */
	private static final double SOURCE_DECAY = 0.7;
	/** Milliseconds from the first added energy until fadeRatio() reaches 1. */
	private static final long FADE_MILLIS = 3000;
	private static final float[][] RADIAL_FADE = radialFade();

	private final Kind kind;
	/** energy[0] is the source row. */
	private final float[][] energy = new float[CELLS][CELLS];
	private final BufferedImage image = new BufferedImage(CELLS, CELLS, BufferedImage.TYPE_INT_ARGB);
	private boolean hasEnergy = false;
	private long firstEnergyMillis = -1;

	public Heat(final Kind kind) {
		this.kind = kind;
	}

	/** Gives full energy to some random cells of the source row. */
	public void addEnergy() {
		final ThreadLocalRandom random = ThreadLocalRandom.current();
		// from is inclusive, to exclusive; for FIRE these are cells 14 to 125. nextInt throws if
		// from is not below to.
		final int from = (int) (kind.sourceFrom * CELLS);
		final int to = (int) (kind.sourceTo * CELLS);
		for (int i = 0; i < kind.cellsPerAddition; i++) {
			// The same cell can be picked twice, so fewer cells than cellsPerAddition may be set.
			energy[0][random.nextInt(from, to)] = 255;
		}
		hasEnergy = true;
		if (firstEnergyMillis < 0) {
			firstEnergyMillis = System.currentTimeMillis();
		}
	}

	/** Lets the energy rise by one row, spreading sideways and cooling. */
	public void disperse() {
		final ThreadLocalRandom random = ThreadLocalRandom.current();
		boolean any = false;
		// from the top down, so each row is computed from the rows below as they were
		for (int y = CELLS - 1; y > 0; y--) {
			final float[] below = energy[y - 1];
			// For row 1 both rows below are the source row.
			final float[] twoBelow = energy[Math.max(0, y - 2)];
			for (int x = 0; x < CELLS; x++) {
				// Cells beyond the sides count as the edge cell itself.
				final float sum = below[Math.max(0, x - 1)] + below[x] + below[Math.min(CELLS - 1, x + 1)]
						+ twoBelow[x];
				// Average of four cells minus 0.5 to 1.5 times the cooling; four cells at 255 with
				// FIRE's 1.2 give 253.2 to 254.4.
				final float value = (float) Math.max(0, sum / 4 - kind.cooling * (0.5 + random.nextDouble()));
				energy[y][x] = value;
				// Below 1 a cell maps to palette entry 0, so it counts as empty.
				any |= value >= 1;
			}
		}
		for (int x = 0; x < CELLS; x++) {
			// Decayed only after the rows above were computed from it; 255 becomes 178.5, then
			// 124.95.
			energy[0][x] *= SOURCE_DECAY;
			any |= energy[0][x] >= 1;
		}
		hasEnergy = any;
	}

	/**
	 * Draws the grid with its top left corner at (x, y - dy), so that dy
	 * raises it.
	 */
	public void draw(final Graphics2D g, final int x, final int y, final int dy) {
		for (int row = 0; row < CELLS; row++) {
			// Row 0, the source, goes to the bottom of the image.
			final int imageRow = CELLS - 1 - row;
			for (int column = 0; column < CELLS; column++) {
				// Casting truncates; the minimum keeps the index within the palette.
				final int argb = kind.palette[Math.min(255, (int) energy[row][column])];
				final int alpha = (int) ((argb >>> 24) * RADIAL_FADE[imageRow][column]);
				image.setRGB(column, imageRow, alpha << 24 | argb & 0xFFFFFF);
			}
		}
		g.drawImage(image, x, y - dy, CELLS * CELL_SIZE, CELLS * CELL_SIZE, null);
	}

	/** Rises from 0 to 1 in the first seconds after energy was first added. */
	public float fadeRatio() {
		if (firstEnergyMillis < 0) {
			return 0;
		}
		return (float) Math.min(1.0, (System.currentTimeMillis() - firstEnergyMillis) / (double) FADE_MILLIS);
	}

	public boolean containsEnergy() {
		return hasEnergy;
	}

	/** Alpha factors of the drawn grid: 1 at the centre of the fade, 0 at a grid height from it. */
	private static float[][] radialFade() {
		final float[][] fade = new float[CELLS][CELLS];
		final double cx = CELLS / 2.0;
		// The centre in cells: FLIPPED_RADIAL_DY, converted from pixels to cells, measured from
		// the bottom edge.
		final double cy = CELLS + FLIPPED_RADIAL_DY / CELL_SIZE;
		for (int row = 0; row < CELLS; row++) {
			for (int column = 0; column < CELLS; column++) {
				// Distance as a fraction of the grid height; d = 0.5 gives alpha factor 0.75, d >=
				// 1 gives 0.
				final double d = Math.hypot(column + 0.5 - cx, row + 0.5 - cy) / CELLS;
				fade[row][column] = (float) Math.max(0, 1 - d * d);
			}
		}
		return fade;
	}
}

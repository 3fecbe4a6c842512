package util.ui;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;

/**
 * Pair of arrays for gradient fractions and colors.
 * The fractions follow a cosine curve and correspond to the interpolated colors.
 */
public class RoundedGradientParams {

	/**
	 * Gradient color sequence.
	 */
	public final Color[] colors;
	
	/**
	 * Gradient fraction sequence.
	 */
	public final float[] fractions;


	/**
	 * @param a				Gradient start color
	 * @param b				Gradient end color
	 * @param steps			number of intermediate steps
	 */
	public RoundedGradientParams(Color a, Color b, int steps) {
		this(a, b, steps, 0, 1);
	}

	
	/**
	 * @param a				Gradient start color
	 * @param b				Gradient end color
	 * @param steps			number of intermediate steps
	 * @param offset		fraction offset
	 * @param scale			fraction scale
	 */
	public RoundedGradientParams(Color a, Color b, int steps, float offset, float scale) {
		// Both arrays get exactly steps entries; steps must be at least 2, since the gradient
		// paints reject fewer than two fractions.
		this(steps);
		
		for (int i = 0; i < steps; i++) {
			
			// x runs from 0 to 1 inclusive; steps == 1 divides by zero and yields NaN.
			double x = (double) i / (steps - 1);
			
			// Sine-shaped curve: fraction rises steeply near 0 and flattens towards 1. For steps
			// 3, x 0, 0.5, 1 gives 0, about 0.707, 1 before offset and scale.
			fractions[i] = offset + scale * (float) Math.cos(0.5 * Math.PI - 0.5 * Math.PI * x);
			
			colors[i] = ColorUtil.interpolateColor(x, a, b);
		}
	}
	
	
	/** 
	 * Ensures both arrays have the same length! 
	 */
	private RoundedGradientParams(int steps) {

		this.colors = new Color[steps];
		this.fractions = new float[steps];
	}
	
	
	/**
	 * @param cx	center x
	 * @param cy	center y
	 * @param r		radius
	 * @return		radial paint
	 */
	public Paint createRadialGradientPaint(float cx, float cy, float r) {
		
		return new RadialGradientPaint(cx, cy, r, fractions, colors);
	}
	
	
	/**
	 * @param x0	start x
	 * @param y0	start y
	 * @param x1	end x
	 * @param y1	end y
	 * @return		line paint
	 */
	public Paint createLinearGradientPaint(float x0, float y0, float x1, float y1) {
		
		return new LinearGradientPaint(x0, y0, x1, y1, fractions, colors);
	}
	
	
	/**
	 * Returns a mirrored copy of the gradient
	 * @return mirrored copy 
	 */
	public RoundedGradientParams mirrored() {
		
		int dim = fractions.length;
		
		// The middle entry is shared by both halves, so 2*dim-1 entries; dim 3 gives 5.
		RoundedGradientParams result = new RoundedGradientParams(2 * dim - 1);
		
		for (int i = 0; i < dim; ++i) {
			
			// Left half reverses the source and compresses it into 0..0.5, so the original start
			// lands at the centre 0.5.
			result.fractions[i] = 0.5f - 0.5f * fractions[dim - i - 1];
			// Right half maps 0..1 onto 0.5..1; at i = 0 it rewrites index dim-1 with the same 0.5
			// value the left half wrote.
			result.fractions[i + dim - 1] = 0.5f + 0.5f * fractions[i];
			
			// Colors follow the same mirrored index order as the fractions so each fraction keeps
			// its color.
			result.colors[i] = colors[dim - i - 1];
			result.colors[i + dim - 1] = colors[i];
		}
		
		return result;
	}

}

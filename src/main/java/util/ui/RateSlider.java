/*
 * Vertical slider that sets a SimulationClock rate on a logarithmic scale. A value v gives rate
 * 2^(v/2), so every two steps double the rate. The minimum value halts the clock, and with
 * shortSpans the maximum gives an infinite rate. The KeyListener methods step by whole doublings,
 * by half-doublings with shift, jump by digit, or halt on 0. The constructor does not add itself
 * as a key listener and the slider is not focusable, so keys act only once it is registered as a
 * listener elsewhere.
 */
package util.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.plaf.basic.BasicSliderUI;

import util.SimulationClock;

@SuppressWarnings("serial")
public class RateSlider extends JSlider implements KeyListener {

	private final static int DEFAULT_RATE = 0;
	private final static int BASE = 2;
	private final static int RESOLUTION = 2;
	private final static Font FONT = new Font("SansSerif", Font.BOLD, 10);
	private final static Color TEXT_COLOR = Color.gray;
	
	
	private final int haltSetting;
	
	public RateSlider(final SimulationClock clock) {
		// The defaults give values -8 to 12, with labels every two doublings, which is every 4
		// values.
		this(clock, -4, 6, RESOLUTION, true);
	}
	
	public RateSlider(final SimulationClock clock, int minRateExponent, int maxRateExponent, int labelSpacing/* in doublings*/, boolean shortSpans) {
		// Each slider unit is half a doubling, so the exponents are multiplied by BASE. The slider
		// starts at 0, which is 1x.
		super(SwingConstants.VERTICAL,BASE*minRateExponent,BASE*maxRateExponent,DEFAULT_RATE);

		this.haltSetting = BASE*minRateExponent;
		
		setSnapToTicks(false);
		setPaintTicks(true);
		setPaintLabels(true);
		setFocusable(false);
		
		setMinorTickSpacing(RESOLUTION);
		setMajorTickSpacing(BASE*labelSpacing);

		class RateLabel extends JLabel {
			RateLabel(String text) {
				super(text);
				setFont(FONT);
				setForeground(TEXT_COLOR);
			}
		}

		// Only three labels are shown: the halt value, 1x, and the maximum, which reads "+" with
		// shortSpans or else the power, such as "64x" for exponent 6.
		Hashtable<Integer, JLabel> labels = new Hashtable<>(Map.of(
				haltSetting, new RateLabel("0"),
				DEFAULT_RATE, new RateLabel("1x"),
				maxRateExponent*BASE, new RateLabel(shortSpans ? "+" : String.format("%dx", (int) Math.pow(BASE, maxRateExponent)))
			));
		setLabelTable(labels);

        UIDefaults uiDefaults = new UIDefaults();
        uiDefaults.put("Slider.tickColor", Color.lightGray);
        putClientProperty("Nimbus.Overrides", uiDefaults);
        putClientProperty("JComponent.sizeVariant", "mini");

		// For example, value 3 gives 2^1.5, about 2.83. The halt value gives 0, and with
		// shortSpans the maximum gives infinity.
		addChangeListener(action -> {
            int effectiveSliderValue = getValue();
            if (effectiveSliderValue == haltSetting) {
                clock.setRate(0);
            } else if (effectiveSliderValue >= maxRateExponent*BASE && shortSpans) {
                clock.setRate(Double.POSITIVE_INFINITY);
            } else {
                clock.setRate(Math.pow(BASE, effectiveSliderValue/(double) BASE));
            }
        });

        addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// jump directly to the clicked position
				if (getUI() instanceof BasicSliderUI ui) {
					int value = ui.valueForYPosition(me.getY());
					setValue(value);
				}
			}
		});
		
		// When the clock's rate returns to one, the slider is reset to 1x through invokeLater, so
		// the Swing update runs on the event dispatch thread.
		clock.when(clock::rateIsOne, () -> SwingUtilities.invokeLater(() -> setValue(DEFAULT_RATE)));
		setValue(DEFAULT_RATE);
	}

	private void stepUp() {
		// Make window switch to next-higher even power if the current slider value is a power
		int value = getValue();
		if (value>=0) {
			// Java integer division rounds toward zero, so negative values use a different offset
			// to still reach the next even value above. For example, 3 goes to 4, 4 to 6, -3 to
			// -2, and -4 to -2.
			setValue(Math.min( BASE * ((value+BASE)/BASE), getMaximum() ));
		} else {
			setValue(Math.min( BASE * ((value+1)/BASE), getMaximum() ));
		}
		
	}

	private void stepDown() {
		int value = getValue();
		if (value>0) {
			// This is the mirror of stepUp. For example, 3 goes to 2, 4 to 2, 0 to -2, -3 to -4,
			// and -4 to -6. The result never goes below the halt value.
			setValue(Math.max( BASE * ((value-1)/BASE), getMinimum() ));
		} else {
			setValue(Math.max( BASE * ((value-BASE)/BASE), getMinimum() ));
		}
	}
	
	
	@Override public void keyTyped(KeyEvent e) {
        switch (e.getKeyChar()) {
        case '+' : stepUp(); break;
        case '-' : stepDown(); break;
        }
	}

	@Override public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP: case KeyEvent.VK_KP_UP :
            // Shift moves by a single half-doubling instead of a whole doubling.
            if (e.isShiftDown()) setValue(Math.min(getValue()+1, getMaximum())); else stepUp();
            break;
        case KeyEvent.VK_DOWN: case KeyEvent.VK_KP_DOWN :
            if (e.isShiftDown()) setValue(Math.max(getValue()-1, getMinimum())); else stepDown();
            break;
        // Digit d selects value floor(2 * log2(d)), capped at the maximum. So 1 gives 0 (1x), 2
        // gives 2, 3 gives 3 (about 2.83x), 4 gives 4, 8 gives 6, and 9 gives 6.
        case KeyEvent.VK_1 : setValue(Math.min((int) (BASE*Math.log(KeyEvent.VK_1-KeyEvent.VK_0)/Math.log(BASE)), getMaximum())); break;
        case KeyEvent.VK_2 : setValue(Math.min((int) (BASE*Math.log(KeyEvent.VK_2-KeyEvent.VK_0)/Math.log(BASE)), getMaximum())); break;
        case KeyEvent.VK_3 : setValue(Math.min((int) (BASE*Math.log(KeyEvent.VK_3-KeyEvent.VK_0)/Math.log(BASE)), getMaximum())); break;
        case KeyEvent.VK_4 : setValue(Math.min((int) (BASE*Math.log(KeyEvent.VK_4-KeyEvent.VK_0)/Math.log(BASE)), getMaximum())); break;
        case KeyEvent.VK_5 : setValue(Math.min((int) (BASE*Math.log(KeyEvent.VK_5-KeyEvent.VK_0)/Math.log(BASE)), getMaximum())); break;
        case KeyEvent.VK_6 : setValue(Math.min((int) (BASE*Math.log(KeyEvent.VK_6-KeyEvent.VK_0)/Math.log(BASE)), getMaximum())); break;
        case KeyEvent.VK_7 : setValue(Math.min((int) (BASE*Math.log(KeyEvent.VK_7-KeyEvent.VK_0)/Math.log(BASE)), getMaximum())); break;
        case KeyEvent.VK_8 : setValue(Math.min((int) (BASE*Math.log(KeyEvent.VK_8-KeyEvent.VK_0)/Math.log(BASE)), getMaximum())); break;
        case KeyEvent.VK_9 : setValue(Math.min((int) (BASE*Math.log(KeyEvent.VK_9-KeyEvent.VK_0)/Math.log(BASE)), getMaximum())); break;
        // 0 selects the halt value, which sets the clock rate to 0.
        case KeyEvent.VK_0 : setValue(haltSetting); break;
        }
	}

	@Override public void keyReleased(KeyEvent e) {
	}
}

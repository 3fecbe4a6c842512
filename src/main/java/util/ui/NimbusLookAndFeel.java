/*
 * Switches Swing to the Nimbus look and feel when it is installed, then applies UIManager colour
 * overrides for Nimbus keys. If Nimbus is absent or cannot be set, the default look and feel stays
 * and no override is applied.
 */
package util.ui;

import java.awt.Color;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class NimbusLookAndFeel {

	public static void enable() {
		enable(Map.of());
	}
	
	public static void enableWithControlColor(Color baseControlColor) {
		Map<String,Object> overrides = Map.of(
			"control",baseControlColor,
			"nimbusBase",new Color(0.4f,0.4f,0.6f),
			"nimbusBlueGrey",new Color(0.85f,0.85f,0.85f)
        );
		enable(overrides);
	}
	
	public static void enableWithBlueGreyColor(Color blueGreyColor) {
		Map<String,Object> overrides = Map.of("nimbusBlueGrey",blueGreyColor);
		enable(overrides);
	}
	
	public static void setGlobalProgressBarColor(Color color) {
		// Sets the Nimbus key used for progress bars, independent of whether enable has run.
		UIManager.put("nimbusOrange", color);
	}

	private static void enable(Map<?,?> overrides) {
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					// Overrides are put only after Nimbus is active, and only on this path.
					overrides.forEach(UIManager::put);
					return;
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			// fallback to non-Nimbus (default) look and feel
		}
	}



}

package com.fr.stable;

import java.awt.font.FontRenderContext;

/**
 * Never instantiated; the shared context makes text measure alike everywhere.
 */
public class CoreConstants {
	/** The font render context text is measured with: no transform, anti-aliased, fractional metrics. */
	public static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, true, true);

	private CoreConstants() {
	}
}

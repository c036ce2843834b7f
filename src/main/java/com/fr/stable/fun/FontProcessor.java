package com.fr.stable.fun;

import java.awt.Font;

/** A plugin that may give another font for the one text is measured with. */
public interface FontProcessor {
	/**
	 * Returns the font to use in place of the given one.
	 */
	Font readExtraFont(Font font);
}

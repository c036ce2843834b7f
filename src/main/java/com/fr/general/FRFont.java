/*
 * Extends the AWT font with a text colour and flags for underline, strikethrough, shadow,
 * superscript and subscript. The apply methods never change this font: each builds a new one
 * through copy, which carries every decoration over, and then changes one value. equals compares
 * the decorations as well as the AWT font, while hashCode adds only the colour.
 */
package com.fr.general;

import java.awt.Color;
import java.awt.Font;

/** A font with the colour and decorations that a report cell shows. */
public class FRFont extends Font {
	private Color foreground = Color.BLACK;
	private int underline;
	private boolean strikethrough;
	private boolean shadow;
	private boolean superscript;
	private boolean subscript;

	protected FRFont(String name, int style, float size) {
		super(name, style, Math.round(size));
		// Font's constructor takes a whole size, here Math.round(size), so the exact float is put
		// back into Font's protected pointSize: for 10.5, getSize() gives 11 and getSize2D() gives
		// 10.5.
		this.pointSize = size;
	}

	public static FRFont getInstance(String name, int style, float size) {
		return new FRFont(name, style, size);
	}

	private FRFont copy(String name, int style, float size) {
		FRFont font = new FRFont(name, style, size);
		font.foreground = foreground;
		font.underline = underline;
		font.strikethrough = strikethrough;
		font.shadow = shadow;
		font.superscript = superscript;
		font.subscript = subscript;
		return font;
	}

	public FRFont applySize(float size) {
		return copy(getName(), getStyle(), size);
	}

	public FRFont applyForeground(Color foreground) {
		FRFont font = copy(getName(), getStyle(), getSize2D());
		font.foreground = foreground;
		return font;
	}

	public FRFont applyUnderline(int underline) {
		FRFont font = copy(getName(), getStyle(), getSize2D());
		font.underline = underline;
		return font;
	}

	public FRFont applyStrikethrough(boolean strikethrough) {
		FRFont font = copy(getName(), getStyle(), getSize2D());
		font.strikethrough = strikethrough;
		return font;
	}

	/** The font scaled from points (72 per inch) to pixels of the given resolution. */
	public FRFont applyResolutionNP(int resolution) {
		// At 96 dpi a 12 pt font becomes 12 * 96 / 72 = 16; the float division keeps fractional
		// sizes.
		return applySize(getSize2D() * resolution / 72f);
	}

	public Color getForeground() {
		return foreground;
	}

	public int getUnderline() {
		return underline;
	}

	public boolean isStrikethrough() {
		return strikethrough;
	}

	public boolean isShadow() {
		return shadow;
	}

	public boolean isSuperscript() {
		return superscript;
	}

	public boolean isSubscript() {
		return subscript;
	}

	/** Equal fonts also show the same colour and decorations. */
	public boolean equals(Object obj) {
		if (!(obj instanceof FRFont) || !super.equals(obj)) {
			return false;
		}
		FRFont font = (FRFont) obj;
		return ComparatorUtils.equals(foreground, font.foreground) && underline == font.underline
				&& strikethrough == font.strikethrough && shadow == font.shadow
				&& superscript == font.superscript && subscript == font.subscript;
	}

	public int hashCode() {
		// Fonts that are equal also have equal colours, so leaving the other decorations out still
		// keeps the hash consistent with equals.
		return super.hashCode() * 31 + (foreground == null ? 0 : foreground.hashCode());
	}
}

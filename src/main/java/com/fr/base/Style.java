/*
 * Describes and paints the look of a cell: a fixed set of font, background, format, alignment,
 * spacing and border settings, copied whole on each derive. Equality and the hash code both run
 * through one ordered array of the fields. The settings are written to XML and read back from it,
 * starting from the defaults. Static painters draw the background, borders and content of a cell:
 * each translates into the cell, clips, paints in cell coordinates and then restores the caller's
 * transform and clip. Content is drawn as a picture, by a painter, or as text laid out rotated, in
 * vertical columns or in wrapped lines, with points turned into pixels by the resolution.
 */
package com.fr.base;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.fr.base.background.ColorBackground;
import com.fr.general.Background;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRFont;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/**
 * How a cell looks: font, background, format, alignments, text layout and borders. A style is
 * never changed: each derive method returns a new style.
 * Alignments use the javax.swing.SwingConstants numbers (0 centre, 1 top, 2 left, 3 bottom,
 * 4 right; -1: horizontally by the value). Text style 0 wraps; vertical text 1 puts one character
 * below the other. Lines, paddings and spacings are in points; border lines are GraphHelper line styles.
 */
public class Style implements Cloneable, java.io.Serializable {
	/**
	 * -1 makes the horizontal alignment come from the value itself; it is resolved through
	 * BaseUtils.getAlignment4Horizontal when painting.
	 */
	public static final int DEFAULT_HORIZONTAL_ALIGNMENT = -1;

	/**
	 * getInstance returns this shared default, and readStyle starts every style it reads from a
	 * copy of it. Its field initialisers are therefore also the defaults for missing XML
	 * attributes.
	 */
	public static final Style DEFAULT_STYLE = new Style();

	/**
	 * The size is in points; paintText scales the font to the resolution before drawing.
	 */
	private FRFont frFont = FRFont.getInstance("SimSun", Font.PLAIN, 12);
	private Background background;
	private Format format;
	private int horizontalAlignment = DEFAULT_HORIZONTAL_ALIGNMENT;
	private int verticalAlignment = 0;
	private int rotation;
	private int textStyle;
	private int verticalText;
	private int textDirection;
	/**
	 * imageLayout, lineSpacing, spacingBefore, spacingAfter and the paddings have no derive
	 * method, so they differ from these defaults only in styles built by readStyle.
	 */
	private int imageLayout = GraphHelper.IMAGE_CENTER;
	private int lineSpacing;
	private int spacingBefore;
	private int spacingAfter;
	/**
	 * At 96 dpi the default padding of 2 points becomes 2 * 96 / 72 = 2.67 pixels of inset for
	 * left- and right-aligned text.
	 */
	private int paddingLeft = 2;
	private int paddingRight = 2;
	/**
	 * A border of 0 means no line: paintBorder skips any side whose line style is 0.
	 */
	private int borderTop;
	private int borderLeft;
	private int borderBottom;
	private int borderRight;
	/**
	 * The border colours stay black by default even where no line is set. readStyle also falls
	 * back to black when a border colour attribute is empty.
	 */
	private Color borderTopColor = Color.BLACK;
	private Color borderLeftColor = Color.BLACK;
	private Color borderBottomColor = Color.BLACK;
	private Color borderRightColor = Color.BLACK;

	/**
	 * Private: every style comes from DEFAULT_STYLE through copy, so the initialisers above are
	 * where each style starts.
	 */
	private Style() {
	}

	public static Style getInstance() {
		return DEFAULT_STYLE;
	}

	/**
	 * This is a shallow clone, so the copy shares its font, background, format and colour objects
	 * with the source. Each derive method replaces one reference and leaves the shared objects as
	 * they are.
	 */
	private Style copy() {
		try {
			return (Style) super.clone();
		} catch (CloneNotSupportedException e) {
			// Style implements Cloneable, so this exception does not arise. It is wrapped only
			// because the clone signature declares it.
			throw new IllegalStateException(e);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public Style deriveFRFont(FRFont frFont) {
		Style style = copy();
		style.frFont = frFont;
		return style;
	}

	public Style deriveBackground(Background background) {
		Style style = copy();
		style.background = background;
		return style;
	}

	public Style deriveFormat(Format format) {
		Style style = copy();
		style.format = format;
		return style;
	}

	public Style deriveHorizontalAlignment(int horizontalAlignment) {
		Style style = copy();
		style.horizontalAlignment = horizontalAlignment;
		return style;
	}

	public Style deriveVerticalAlignment(int verticalAlignment) {
		Style style = copy();
		style.verticalAlignment = verticalAlignment;
		return style;
	}

	public Style deriveRotation(int rotation) {
		Style style = copy();
		style.rotation = rotation;
		return style;
	}

	public Style deriveTextStyle(int textStyle) {
		Style style = copy();
		style.textStyle = textStyle;
		return style;
	}

	public Style deriveVerticalText(int verticalText) {
		Style style = copy();
		style.verticalText = verticalText;
		return style;
	}

	public Style deriveTextDirection(int textDirection) {
		Style style = copy();
		style.textDirection = textDirection;
		return style;
	}

	/**
	 * The arguments go top, bottom, left, right. The fields array and the XML use the order top,
	 * left, bottom, right instead, so take care when matching them up.
	 */
	public Style deriveBorder(int top, Color topColor, int bottom, Color bottomColor, int left, Color leftColor,
							  int right, Color rightColor) {
		Style style = copy();
		style.borderTop = top;
		style.borderTopColor = topColor;
		style.borderBottom = bottom;
		style.borderBottomColor = bottomColor;
		style.borderLeft = left;
		style.borderLeftColor = leftColor;
		style.borderRight = right;
		style.borderRightColor = rightColor;
		return style;
	}

	public FRFont getFRFont() {
		return frFont;
	}

	public Background getBackground() {
		return background;
	}

	public Format getFormat() {
		return format;
	}

	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	public int getRotation() {
		return rotation;
	}

	public int getTextStyle() {
		return textStyle;
	}

	public int getVerticalText() {
		return verticalText;
	}

	public int getImageLayout() {
		return imageLayout;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	public int getSpacingBefore() {
		return spacingBefore;
	}

	public int getSpacingAfter() {
		return spacingAfter;
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}

	public int getPaddingRight() {
		return paddingRight;
	}

	public int getBorderTop() {
		return borderTop;
	}

	public int getBorderLeft() {
		return borderLeft;
	}

	public int getBorderBottom() {
		return borderBottom;
	}

	public int getBorderRight() {
		return borderRight;
	}

	public Color getBorderTopColor() {
		return borderTopColor;
	}

	public Color getBorderLeftColor() {
		return borderLeftColor;
	}

	public Color getBorderBottomColor() {
		return borderBottomColor;
	}

	public Color getBorderRightColor() {
		return borderRightColor;
	}

	/** The width in points of the left border. */
	public int getBorderLeftWidth() {
		return GraphHelper.getLineStyleSize(borderLeft);
	}

	/** The width in points of the top border. */
	public int getBorderTopWidth() {
		return GraphHelper.getLineStyleSize(borderTop);
	}

	/**
	 * Holds every field in a fixed order, with the ints boxed. equals and hashCode both go through
	 * this array, so a new field must be added here to take part in either.
	 */
	private Object[] fields() {
		return new Object[]{frFont, background, format, horizontalAlignment, verticalAlignment, rotation, textStyle,
				verticalText, textDirection, imageLayout, lineSpacing, spacingBefore, spacingAfter, paddingLeft, paddingRight,
				borderTop, borderLeft, borderBottom, borderRight, borderTopColor, borderLeftColor, borderBottomColor,
				borderRightColor};
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Style)) {
			return false;
		}
		Object[] mine = fields();
		Object[] other = ((Style) obj).fields();
		for (int i = 0; i < mine.length; i++) {
			// Elements are compared pair by pair by position. The arrays always have the same
			// length because both come from fields().
			if (!ComparatorUtils.equals(mine[i], other[i])) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		// Arrays.hashCode over the same array keeps the hash in step with equals.
		return Arrays.hashCode(fields());
	}

	/**
	 * Writes the style as a Style element: its settings as attributes, and FRFont, Background
	 * (a colour), Format (class and pattern) and Border children.
	 */
	public void writeXML(XMLPrintWriter writer) {
		// The Style start tag and its attributes must be written before any child element; the
		// final end() below closes this tag.
		writer.startTAG("Style")
				.attr("horizontal_alignment", horizontalAlignment).attr("vertical_alignment", verticalAlignment)
				.attr("rotation", rotation).attr("textStyle", textStyle).attr("verticalText", verticalText)
				.attr("textDirection", textDirection)
				.attr("imageLayout", imageLayout).attr("lineSpacing", lineSpacing)
				.attr("spacingBefore", spacingBefore).attr("spacingAfter", spacingAfter)
				.attr("paddingLeft", paddingLeft).attr("paddingRight", paddingRight);
		// The size is written as a float string. The foreground is written as a signed RGB int, or
		// as "" when there is none.
		writer.startTAG("FRFont").attr("name", frFont.getName()).attr("style", frFont.getStyle())
				.attr("size", String.valueOf(frFont.getSize2D()))
				.attr("foreground", frFont.getForeground() == null ? "" : String.valueOf(frFont.getForeground().getRGB()))
				.attr("underline", frFont.getUnderline()).attr("strikethrough", frFont.isStrikethrough()).end();
		// Only a ColorBackground that has a colour is written. Any other background, or a null
		// colour, is left out, so the style reads back with no background.
		if (background instanceof ColorBackground && ((ColorBackground) background).getColor() != null) {
			writer.startTAG("Background").attr("name", "ColorBackground")
					.attr("color", ((ColorBackground) background).getColor().getRGB()).end();
		}
		if (format != null) {
			// Only DecimalFormat and SimpleDateFormat get a pattern attribute. Other formats carry
			// just their class, and readFormat rebuilds them through getInstance or a no-argument
			// constructor.
			writer.startTAG("Format").attr("class", format.getClass().getName());
			if (format instanceof DecimalFormat) {
				writer.attr("pattern", ((DecimalFormat) format).toPattern());
			} else if (format instanceof SimpleDateFormat) {
				writer.attr("pattern", ((SimpleDateFormat) format).toPattern());
			}
			writer.end();
		}
		// readStyle matches the border sides by tag name, so it does not rely on the order they
		// are written in here.
		writer.startTAG("Border");
		writeBorder(writer, "Top", borderTop, borderTopColor);
		writeBorder(writer, "Left", borderLeft, borderLeftColor);
		writeBorder(writer, "Bottom", borderBottom, borderBottomColor);
		writeBorder(writer, "Right", borderRight, borderRightColor);
		// The first end() closes Border and the second closes Style.
		writer.end();
		writer.end();
	}

	private static void writeBorder(XMLPrintWriter writer, String tag, int line, Color color) {
		writer.startTAG(tag).attr("style", line).attr("color", color == null ? "" : String.valueOf(color.getRGB())).end();
	}

	private static Color readColor(XMLableReader reader, String name, Color defaultColor) {
		String rgb = reader.getAttrAsString(name, "");
		// An empty attribute gives the default. Otherwise the text is parsed as an ARGB int, so
		// -16777216 gives opaque black. Text that is not a number throws NumberFormatException out
		// of readStyle.
		return rgb.length() == 0 ? defaultColor : new Color(Integer.parseInt(rgb), true);
	}

	/** The style the reader stands on (a Style element as {@link #writeXML} writes it). */
	public static Style readStyle(XMLableReader reader) {
		// Any attribute or child element missing from the XML keeps the default value it has in
		// this copy.
		final Style style = DEFAULT_STYLE.copy();
		style.horizontalAlignment = reader.getAttrAsInt("horizontal_alignment", style.horizontalAlignment);
		style.verticalAlignment = reader.getAttrAsInt("vertical_alignment", style.verticalAlignment);
		style.rotation = reader.getAttrAsInt("rotation", style.rotation);
		style.textStyle = reader.getAttrAsInt("textStyle", style.textStyle);
		style.verticalText = reader.getAttrAsInt("verticalText", style.verticalText);
		style.textDirection = reader.getAttrAsInt("textDirection", style.textDirection);
		style.imageLayout = reader.getAttrAsInt("imageLayout", style.imageLayout);
		style.lineSpacing = reader.getAttrAsInt("lineSpacing", style.lineSpacing);
		style.spacingBefore = reader.getAttrAsInt("spacingBefore", style.spacingBefore);
		style.spacingAfter = reader.getAttrAsInt("spacingAfter", style.spacingAfter);
		style.paddingLeft = reader.getAttrAsInt("paddingLeft", style.paddingLeft);
		style.paddingRight = reader.getAttrAsInt("paddingRight", style.paddingRight);
		// Child elements are read through callbacks. FRFont, Background, Format and Border each
		// set their own fields, and any other tag is ignored.
		reader.readXMLObject(new XMLReadable() {
			public void readXML(XMLableReader reader) {
				// Only child nodes are handled here; any other node the reader reports is passed
				// over.
				if (!reader.isChildNode()) {
					return;
				}
				String tag = reader.getTagName();
				if ("FRFont".equals(tag)) {
					// A missing size falls back to "12" and a missing name to the current font
					// name. A size that is not a number throws NumberFormatException.
					FRFont font = FRFont.getInstance(reader.getAttrAsString("name", style.frFont.getName()),
							reader.getAttrAsInt("style", Font.PLAIN), Float.parseFloat(reader.getAttrAsString("size", "12")));
					// The foreground defaults to black. writeXML writes "" when a font has no
					// foreground, so that font reads back with a black foreground.
					style.frFont = font.applyForeground(readColor(reader, "foreground", Color.BLACK))
							.applyUnderline(reader.getAttrAsInt("underline", 0))
							.applyStrikethrough(Boolean.valueOf(reader.getAttrAsString("strikethrough", "false")).booleanValue());
				} else if ("Background".equals(tag)) {
					// A Background element always becomes a ColorBackground. An empty colour gives
					// one with a null colour, which paints nothing.
					style.background = ColorBackground.getInstance(readColor(reader, "color", null));
				} else if ("Format".equals(tag)) {
					style.format = readFormat(reader.getAttrAsString("class", null), reader.getAttrAsString("pattern", null));
				} else if ("Border".equals(tag)) {
					reader.readXMLObject(new XMLReadable() {
						public void readXML(XMLableReader reader) {
							if (!reader.isChildNode()) {
								return;
							}
							String side = reader.getTagName();
							// A side with no style attribute reads as 0, meaning no border. Its
							// colour then falls back to black.
							int line = reader.getAttrAsInt("style", 0);
							Color color = readColor(reader, "color", Color.BLACK);
							if ("Top".equals(side)) {
								style.borderTop = line;
								style.borderTopColor = color;
							} else if ("Left".equals(side)) {
								style.borderLeft = line;
								style.borderLeftColor = color;
							} else if ("Bottom".equals(side)) {
								style.borderBottom = line;
								style.borderBottomColor = color;
							} else if ("Right".equals(side)) {
								style.borderRight = line;
								style.borderRightColor = color;
							}
						}
					});
				}
			}
		});
		return style;
	}

	/** The format of the class, made from the pattern when there is one; null when it can not be made. */
	private static Format readFormat(String className, String pattern) {
		try {
			// The class is loaded without being initialised, and any class that is not a Format is
			// refused before any constructor runs.
			Class type = Class.forName(className, false, Style.class.getClassLoader());
			if (!Format.class.isAssignableFrom(type)) {
				return null;
			}
			// With a pattern, the class needs a public constructor taking one String, as
			// DecimalFormat and SimpleDateFormat have.
			if (pattern != null) {
				return (Format) type.getConstructor(String.class).newInstance(pattern);
			}
			java.lang.reflect.Method getInstance = null;
			try {
				// A public getInstance is used when the class has one, as TextFormat does, whose
				// constructor is private. The no-argument constructor is used only when there is
				// no such method.
				getInstance = type.getMethod("getInstance");
			} catch (NoSuchMethodException e) {
				return (Format) type.getConstructor().newInstance();
			}
			return (Format) getInstance.invoke(null);
		} catch (Exception e) {
			FRContext.getLogger().error("format not read: " + className, e);
			return null;
		}
	}

	/** The value as text in the format; "" for null, the plain text when the format does not take the value. */
	public static String valueToText(Object value, Format format) {
		if (value == null) {
			return "";
		}
		// Only numbers and dates go through the format; strings and other values show as toString
		// even when a format is set. For example, the number 3.5 with pattern 0.00 gives "3.50",
		// while the String "3.5" stays "3.5".
		if (format != null && (value instanceof Number || value instanceof Date)) {
			try {
				// Format.format throws IllegalArgumentException for a value it can not take, such
				// as a Date given to a DecimalFormat. The value then falls through to toString.
				return format.format(value);
			} catch (IllegalArgumentException e) {
				// the format does not take this value
			}
		}
		return value.toString();
	}

	public static void paintBackground(Graphics2D g2d, Style style, int width, int height) {
		if (style != null && style.background != null) {
			style.background.paint(g2d, new Rectangle2D.Double(0, 0, width, height));
		}
	}

	/** Paints the background of the cell at paintRect, inside clipRect (relative to paintRect). */
	public static void paintBackground(Graphics2D g2d, Style style, Rectangle paintRect, Rectangle clipRect) {
		// The transform and clip are saved first and restored afterwards. The clip is applied
		// after the translate, so clipRect is taken in cell coordinates.
		AffineTransform oldTransform = g2d.getTransform();
		Shape oldClip = g2d.getClip();
		g2d.translate(paintRect.x, paintRect.y);
		g2d.clip(clipRect);
		paintBackground(g2d, style, paintRect.width, paintRect.height);
		g2d.setTransform(oldTransform);
		g2d.setClip(oldClip);
	}

	/** Paints the four borders of a cell of width x height on its edges. */
	public static void paintBorder(Graphics2D g2d, Style style, int width, int height) {
		if (style == null) {
			return;
		}
		Color oldColor = g2d.getColor();
		if (style.borderTop != 0) {
			g2d.setColor(style.borderTopColor);
			GraphHelper.drawLine(g2d, 0, 0, width, 0, style.borderTop);
		}
		if (style.borderLeft != 0) {
			g2d.setColor(style.borderLeftColor);
			GraphHelper.drawLine(g2d, 0, 0, 0, height, style.borderLeft);
		}
		if (style.borderBottom != 0) {
			g2d.setColor(style.borderBottomColor);
			GraphHelper.drawLine(g2d, 0, height, width, height, style.borderBottom);
		}
		if (style.borderRight != 0) {
			g2d.setColor(style.borderRightColor);
			GraphHelper.drawLine(g2d, width, 0, width, height, style.borderRight);
		}
		g2d.setColor(oldColor);
	}

	/** Paints the borders of the cell at paintRect, inside clipRect (relative to paintRect). */
	public static void paintBorder(Graphics2D g2d, Style style, Rectangle paintRect, Rectangle clipRect) {
		AffineTransform oldTransform = g2d.getTransform();
		Shape oldClip = g2d.getClip();
		g2d.translate(paintRect.x, paintRect.y);
		// the borders lie on the edges: the clip takes them in
		g2d.clip(new Rectangle(clipRect.x - 2, clipRect.y - 2, clipRect.width + 4, clipRect.height + 4));
		paintBorder(g2d, style, paintRect.width, paintRect.height);
		g2d.setTransform(oldTransform);
		g2d.setClip(oldClip);
	}

	/** Paints the content of the cell at paintRect, inside clipRect (relative to paintRect). */
	public static void paintContent(Graphics2D g2d, Object value, int resolution, Style style, Rectangle paintRect,
									Rectangle clipRect) {
		AffineTransform oldTransform = g2d.getTransform();
		Shape oldClip = g2d.getClip();
		g2d.translate(paintRect.x, paintRect.y);
		g2d.clip(clipRect);
		// The inner overload takes width and height before the resolution, unlike this method's
		// order.
		paintContent(g2d, value, style, paintRect.width, paintRect.height, resolution);
		g2d.setTransform(oldTransform);
		g2d.setClip(oldClip);
	}

	/**
	 * Paints a value into a cell of width x height pixels at the resolution: a picture laid out
	 * by the style, a painter by itself, anything else as its text in the style's format and font.
	 */
	public static void paintContent(Graphics2D g2d, Object value, Style style, int width, int height, int resolution) {
		if (value == null) {
			return;
		}
		if (style == null) {
			// A null style paints with the defaults.
			style = DEFAULT_STYLE;
		}
		Shape oldClip = g2d.getClip();
		// Clipping to the cell keeps text or a picture larger than width x height from spilling
		// onto neighbouring cells.
		g2d.clip(new Rectangle(0, 0, width, height));
		if (value instanceof Image) {
			GraphHelper.paintImage(g2d, width, height, (Image) value, style.imageLayout,
					BaseUtils.getAlignment4Horizontal(style, value), style.verticalAlignment, -1, -1);
		} else if (value instanceof Painter) {
			((Painter) value).paint(g2d, width, height, resolution, style);
		} else {
			paintText(g2d, valueToText(value, style.format), style, width, height, resolution,
					BaseUtils.getAlignment4Horizontal(style, value));
		}
		g2d.setClip(oldClip);
	}

	private static double toPix(int points, int resolution) {
		return points * resolution / 72.0;
	}

	private static void paintText(Graphics2D g2d, String text, Style style, int width, int height, int resolution,
								  int hAlign) {
		if (text.length() == 0) {
			return;
		}
		// The font is scaled to the resolution once, and this same font gives the metrics, so
		// measured widths match the drawn text.
		FRFont font = style.frFont.applyResolutionNP(resolution);
		Font oldFont = g2d.getFont();
		Color oldColor = g2d.getColor();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setFont(font);
		g2d.setColor(font.getForeground() == null ? Color.BLACK : font.getForeground());
		FontMetrics fm = g2d.getFontMetrics(font);
		// left and right are the edges of the text area after padding. Only left (2) and right (4)
		// alignment use them; centring uses the full width.
		double left = toPix(style.paddingLeft, resolution);
		double right = width - toPix(style.paddingRight, resolution);
		// A rotation takes precedence over vertical text and wrapping: newlines become spaces and
		// the text is drawn as a single line.
		if (style.rotation != 0) {
			// one line, turned around the cell's centre
			AffineTransform oldTransform = g2d.getTransform();
			g2d.translate(width / 2.0, height / 2.0);
			// The angle is negated so that a positive rotation turns the text counter-clockwise on
			// screen, where y grows downward.
			g2d.rotate(-Math.toRadians(style.rotation));
			// x and the baseline centre the line's box on the origin, so after the rotation it
			// sits in the middle of the cell. The width is measured on the text before its
			// newlines are replaced.
			drawLine(g2d, text.replace('\n', ' '), font, fm, -fm.stringWidth(text) / 2.0, -fm.getHeight() / 2.0 + fm.getAscent());
			g2d.setTransform(oldTransform);
		} else if (style.verticalText == 1) {
			// The text is split into columns that fit the height. Each column is drawn from top to
			// bottom, and the columns go from left to right.
			List columns = BaseUtils.getLineTextList(text, style, font, height, width, resolution);
			// The column width is the widest advance of the font, or the line height when
			// getMaxAdvance reports -1 because the maximum is unknown.
			double columnWidth = fm.getMaxAdvance() > 0 ? fm.getMaxAdvance() : fm.getHeight();
			// For example, with 3 columns of 16 pixels in a 100-pixel cell, centring gives x =
			// (100 - 48) / 2 = 26.
			double x = hAlign == 2 ? left : hAlign == 4 ? right - columnWidth * columns.size()
					: (width - columnWidth * columns.size()) / 2;
			for (int i = 0; i < columns.size(); i++) {
				String column = (String) columns.get(i);
				// Each column is placed vertically on its own, so under centre or bottom
				// alignment, columns of different lengths start at different heights.
				double y = startY(style, height, fm.getHeight() * column.length(), resolution);
				for (int k = 0; k < column.length(); k++) {
					drawLine(g2d, String.valueOf(column.charAt(k)), font, fm, x + i * columnWidth, y + k * fm.getHeight() + fm.getAscent());
				}
			}
		} else {
			List lines = BaseUtils.getLineTextList(text, style, font, width);
			// The pitch adds lineSpacing turned from points into pixels. For example, a 16-pixel
			// line with 6 points of spacing at 96 dpi gives 16 + 8 = 24 pixels.
			double pitch = fm.getHeight() + toPix(style.lineSpacing, resolution);
			double y = startY(style, height, pitch * lines.size(), resolution);
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.get(i);
				int lineWidth = fm.stringWidth(line);
				// For a 40-pixel line in a 100-pixel cell at 72 dpi with padding 2: left alignment
				// gives x = 2, right gives 100 - 2 - 40 = 58, and any other alignment centres it
				// at 30.
				double x = hAlign == 2 ? left : hAlign == 4 ? right - lineWidth : (width - lineWidth) / 2.0;
				// drawString takes the baseline, so the ascent is added to the top of the line.
				drawLine(g2d, line, font, fm, x, y + i * pitch + fm.getAscent());
			}
		}
		g2d.setFont(oldFont);
		g2d.setColor(oldColor);
	}

	/** The top of the text block of the height, by the vertical alignment and the spacings. */
	private static double startY(Style style, int height, double textHeight, int resolution) {
		double before = toPix(style.spacingBefore, resolution);
		double after = toPix(style.spacingAfter, resolution);
		// Alignment 1 (top) starts the block after spacingBefore. Alignment 3 (bottom) ends it
		// spacingAfter above the foot of the cell. Any other value centres the block in the room
		// left between the two spacings.
		if (style.verticalAlignment == 1) {
			return before;
		}
		if (style.verticalAlignment == 3) {
			return height - after - textHeight;
		}
		// For example, with height 100, a block of 40 and no spacings, the top is 30. A block
		// taller than the room gives a negative offset and overflows both edges evenly.
		return before + (height - before - after - textHeight) / 2;
	}

	private static void drawLine(Graphics2D g2d, String line, FRFont font, FontMetrics fm, double x, double baseline) {
		g2d.drawString(line, (float) x, (float) baseline);
		int lineWidth = fm.stringWidth(line);
		if (font.getUnderline() != 0) {
			// The underline sits one pixel below the baseline, and the font's underline value is
			// used as its line style.
			GraphHelper.drawLine(g2d, x, baseline + 1, x + lineWidth, baseline + 1, font.getUnderline());
		}
		if (font.isStrikethrough()) {
			// The strikethrough is drawn a third of the ascent above the baseline, through the
			// overload of GraphHelper.drawLine that takes no line style.
			double middle = baseline - fm.getAscent() / 3.0;
			GraphHelper.drawLine(g2d, x, middle, x + lineWidth, middle);
		}
	}
}

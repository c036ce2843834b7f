package com.fr.base;

import com.fr.js.NameJavaScript;
import com.fr.js.NameJavaScriptGroup;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.stable.ParameterProvider;
import com.fr.stable.web.Repository;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Resources on the class path, text laid out in lines, alignments and copies of values. */
public class BaseUtils {
	private BaseUtils() {
	}

	/** The class path resource (a path starting with "/"); null when there is none. */
	public static InputStream readResource(String path) {
		// Without the leading "/" the path is taken relative to the package com/fr/base.
		return BaseUtils.class.getResourceAsStream(path);
	}

	/** The class path resource as UTF-8 text; null when there is none. */
	public static String readResourceAsString(String path) {
		InputStream in = readResource(path);
		if (in == null) {
			return null;
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		} finally {
			// A failure to close is ignored, since the text has been read by then.
			try {
				in.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** The picture of the class path resource; null when there is none or it is no picture. */
	public static BufferedImage readImage(String path) {
		InputStream in = readResource(path);
		try {
			return in == null ? null : readImage(in);
		} catch (IOException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/** The picture read from the stream; null when it is no picture. */
	public static BufferedImage readImage(InputStream in) throws IOException {
		return ImageIO.read(in);
	}

	/** The icon of the class path picture; null when there is none. */
	public static Icon readIcon(String path) {
		BufferedImage image = readImage(path);
		return image == null ? null : new ImageIcon(image);
	}

	/** The width in points of a border of the line style. */
	public static int getBorderWidth(int lineStyle) {
		return GraphHelper.getLineStyleSize(lineStyle);
	}

	/** The style's horizontal alignment; by default (-1) text goes left. */
	public static int getAlignment4Horizontal(Style style) {
		return getAlignment4Horizontal(style, null);
	}

	/**
	 * The style's horizontal alignment; by default (-1) numbers and dates go right, pictures to
	 * the centre and text left.
	 */
	public static int getAlignment4Horizontal(Style style, Object value) {
		int alignment = style == null ? Style.DEFAULT_HORIZONTAL_ALIGNMENT : style.getHorizontalAlignment();
		if (alignment != Style.DEFAULT_HORIZONTAL_ALIGNMENT) {
			return alignment;
		}
		if (value instanceof Number || value instanceof Date) {
			// 4 stands for right, 0 for centre and 2 for left, the same numbers paintImage takes
			// for hAlign.
			return 4;
		}
		if (value instanceof Image) {
			return 0;
		}
		return 2;
	}

	/** Letters and digits, which a line is not broken between. */
	public static boolean isNumOrLetter(char c) {
		// Only ASCII letters and digits count, so a line may break after any other letter.
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/** Punctuation, which does not begin a line. */
	public static boolean isPunctuation(char c) {
		return ",.;:!?)]}>%'\"\uff0c\u3002\uff1b\uff1a\uff01\uff1f\uff09\u3001\u300b\u201d\u2019".indexOf(c) >= 0;
	}

	/** The written line-break escape (a backslash and n) of text as a real line break. */
	public static String textToString(String text) {
		// This runs before the text is split, so a written escape breaks the line just as a real
		// break does.
		return text == null ? null : text.replace("\\n", "\n");
	}

	/**
	 * The text broken into the lines shown in a cell of the width (pixels of the font): at line
	 * breaks, and, when the style wraps (text style 0), where the next word no longer fits.
	 */
	public static List getLineTextList(String text, Style style, Font font, int width) {
		List lines = new ArrayList();
		if (text == null) {
			return lines;
		}
		FontMetrics fm = GraphHelper.getFontMetrics(font);
		// Only the left border is taken off. Example: width 100, padding 2 and 2, border 1 gives
		// 95. At zero or below, every character goes on a line of its own.
		double maxWidth = width - style.getPaddingLeft() - style.getPaddingRight() - style.getBorderLeftWidth();
		// Windows and old Mac breaks become "\n" first. The limit -1 keeps trailing empty
		// paragraphs, so text ending in a break gives a last empty line.
		String[] paragraphs = textToString(text).replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String paragraph = paragraphs[p];
			// Other text styles and rotated text are not wrapped: each paragraph is one line.
			if (style.getTextStyle() != 0 || style.getRotation() != 0) {
				lines.add(paragraph);
				continue;
			}
			wrap(paragraph, fm, maxWidth, lines);
		}
		return lines;
	}

	/**
	 * Appends the paragraph's lines to lines. It always adds at least one, so an empty paragraph
	 * gives an empty line.
	 */
	private static void wrap(String paragraph, FontMetrics fm, double maxWidth, List lines) {
		StringBuilder line = new StringBuilder();
		int i = 0;
		while (i < paragraph.length()) {
			// a run of letters and digits moves to the next line as a whole, when it fits there
			int end = i + 1;
			// A run grows only while this character and the one before are both letters or digits.
			// Anything else is a word of one character, e.g. "ab cd" gives "ab", " ", "cd".
			while (end < paragraph.length() && isNumOrLetter(paragraph.charAt(end)) && isNumOrLetter(paragraph.charAt(end - 1))) {
				end++;
			}
			String word = paragraph.substring(i, end);
			// A punctuation mark stays at the end of the current line even when that makes the
			// line wider than maxWidth.
			if (line.length() > 0 && fm.stringWidth(line + word) > maxWidth && !isPunctuation(word.charAt(0))) {
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() == 0 && fm.stringWidth(word) > maxWidth) {
				// a run longer than the line is cut
				for (int k = 0; k < word.length(); k++) {
					if (line.length() > 0 && fm.stringWidth(line.toString() + word.charAt(k)) > maxWidth) {
						lines.add(line.toString());
						line.setLength(0);
					}
					line.append(word.charAt(k));
				}
			} else {
				line.append(word);
			}
			i = end;
		}
		// The last line is added even when empty.
		lines.add(line.toString());
	}

	/**
	 * The text in lines for a cell of width x height pixels at the resolution: for vertical text
	 * (one character below the other) each line is a column of characters fitting the height,
	 * else the lines of {@link #getLineTextList(String, Style, Font, int)}.
	 */
	public static List getLineTextList(String text, Style style, Font font, int height, int width, int resolution) {
		if (style.getVerticalText() != 1) {
			return getLineTextList(text, style, font, width);
		}
		List lines = new ArrayList();
		if (text == null) {
			return lines;
		}
		FontMetrics fm = GraphHelper.getFontMetrics(font);
		// The floor of 1 keeps the division below from failing for a font with no height.
		int charHeight = Math.max(fm.getHeight(), 1);
		// At least one character per column, even in a cell lower than one character. Example:
		// height 50 and character height 16 give 3.
		int perColumn = Math.max(1, height / charHeight);
		String[] paragraphs = textToString(text).split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String paragraph = paragraphs[p];
			// The loop below adds nothing for an empty paragraph, so its empty column is added
			// here.
			if (paragraph.length() == 0) {
				lines.add(paragraph);
			}
			for (int i = 0; i < paragraph.length(); i += perColumn) {
				lines.add(paragraph.substring(i, Math.min(paragraph.length(), i + perColumn)));
			}
		}
		return lines;
	}

	/** The hyperlinks of a group as JSON: each its name and the values of its parameters. */
	public static JSONArray createJSLink(NameJavaScriptGroup group, Repository repo) throws JSONException {
		JSONArray links = new JSONArray();
		for (int i = 0; i < group.size(); i++) {
			NameJavaScript link = group.getNameHyperlink(i);
			JSONArray values = new JSONArray();
			ParameterProvider[] parameters = link.getJavaScript().getParameters();
			// null parameters count as none, giving an empty parameters array.
			for (int j = 0; parameters != null && j < parameters.length; j++) {
				values.put(parameters[j].getValue());
			}
			links.put(new JSONObject().put("name", link.getName()).put("parameters", values));
		}
		return links;
	}

	/**
	 * The text of createJSLink.
	 */
	public static String writeJSLinkContent(NameJavaScriptGroup group, Repository repo) throws JSONException {
		return createJSLink(group, repo).toString();
	}

	/** A copy of the value: arrays and cloneable values are cloned, anything else is returned as it is. */
	public static Object cloneObject(Object value) throws CloneNotSupportedException {
		if (value == null) {
			return null;
		}
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			Object copy = Array.newInstance(value.getClass().getComponentType(), length);
			for (int i = 0; i < length; i++) {
				Array.set(copy, i, cloneObject(Array.get(value, i)));
			}
			return copy;
		}
		if (value instanceof Cloneable) {
			try {
				// getMethod finds only a public clone. A Cloneable class whose clone is still
				// protected is returned uncopied.
				Method clone = value.getClass().getMethod("clone");
				return clone.invoke(value);
			} catch (NoSuchMethodException e) {
				return value;
			} catch (IllegalAccessException e) {
				return value;
			} catch (InvocationTargetException e) {
				// A CloneNotSupportedException thrown by clone is passed on as it is. Any other
				// failure is wrapped with the cause's text.
				if (e.getCause() instanceof CloneNotSupportedException) {
					throw (CloneNotSupportedException) e.getCause();
				}
				throw new CloneNotSupportedException(String.valueOf(e.getCause()));
			}
		}
		return value;
	}
}

package com.fr.base;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fr.stable.UtilEvalError;
import com.fr.stable.script.CalculatorProvider;

/** Texts with ${...} places: filled from a map (page templates) or by formulas (titles, tooltips). */
public class TemplateUtils {
	/**
	 * Captures the text between ${ and }. Braces are not allowed inside, so places do not nest and
	 * ${a{b}} is no place.
	 */
	private static final Pattern PLACE = Pattern.compile("\\$\\{([^{}]*)\\}");

	private TemplateUtils() {
	}

	/** The class path template with each ${name} replaced by the map's value ("" when it has none). */
	public static String renderTemplate(String resourcePath, Map map) throws IOException {
		String template = BaseUtils.readResourceAsString(resourcePath);
		if (template == null) {
			throw new IOException("template not found: " + resourcePath);
		}
		Matcher m = PLACE.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Keys are trimmed, so ${ name } reads "name". quoteReplacement keeps $ and \ in
			// values literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(Utils.objectToString(map.get(m.group(1).trim()))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The text of the file in the encoding. */
	public static String readTemplate2String(String path, String encoding) throws IOException {
		// The encoding must be a name Charset knows; otherwise forName throws an unchecked
		// exception.
		return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(encoding));
	}

	/** The text with each ${formula} replaced by the formula's value; a formula in error stays as written. */
	public static String renderTpl(CalculatorProvider calculator, String text) {
		if (text == null) {
			return null;
		}
		Matcher m = PLACE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value;
			try {
				// Unlike the map keys, the formula text is not trimmed.
				value = Utils.objectToString(calculator.evalValue(m.group(1)));
			} catch (UtilEvalError e) {
				FRContext.getLogger().error(e.getMessage(), e);
				// group() is the whole ${...} place, so the failed formula stays in the text as
				// written.
				value = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The text of a rich text with its ${formula} places filled, as {@link #renderTpl}. */
	public static String rederExtendTpl(CalculatorProvider calculator, String text) {
		return renderTpl(calculator, text);
	}
}

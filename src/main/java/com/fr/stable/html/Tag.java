package com.fr.stable.html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTML element: its name, attributes, classes, style properties and children. The setters
 * return the tag, so that a tree is built in one expression. Attribute values are escaped on
 * output; strings given to sub are HTML as they stand.
 */
public class Tag extends Html {
	/**
	 * Tags with these names and no children are closed with "/>"; names are matched ignoring case.
	 */
	private static final String[] VOID_TAGS = {"area", "br", "col", "hr", "img", "input", "link", "meta"};

	private String tagName;
	/**
	 * The linked map keeps the first-set order on output; setting a name again keeps its place.
	 */
	private final Map attributes = new LinkedHashMap();
	private final List classes = new ArrayList();
	private final Map css = new LinkedHashMap();
	private final List children = new ArrayList();

	public Tag(String tagName) {
		this.tagName = tagName;
	}

	public Tag attr(String name, String value) {
		// A null value removes the attribute, so the tag never holds a null value.
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
		return this;
	}

	/** The attribute's value; null when it is not set. */
	public String getAttr(String name) {
		return (String) attributes.get(name);
	}

	/** Sets the tag's id. */
	public Tag ids(String id) {
		return attr("id", id);
	}

	public Tag cls(String cls) {
		// Null, empty and already-present classes are ignored, so each class is written once.
		if (cls != null && cls.length() > 0 && !classes.contains(cls)) {
			classes.add(cls);
		}
		return this;
	}

	public Tag css(String name, String value) {
		if (value == null) {
			css.remove(name);
		} else {
			css.put(name, value);
		}
		return this;
	}

	/** The style property's value; null when it is not set. */
	public String getCss(String name) {
		return (String) css.get(name);
	}

	public Tag sub(Html html) {
		if (html != null) {
			children.add(html);
		}
		return this;
	}

	public Tag sub(String html) {
		if (html != null) {
			// The string is wrapped in a TextHtml and written without escaping.
			children.add(new TextHtml(html));
		}
		return this;
	}

	/** The tags and texts inside this tag, in order. */
	public List getSubHtmlList() {
		// This is the tag's own list, so changes to it change the tag.
		return children;
	}

	/** The "id" attributes of this tag and the tags below it, in document order. */
	public List getIDList() {
		List ids = new ArrayList();
		collectIDs(ids);
		return ids;
	}

	private void collectIDs(List ids) {
		// Values are never null (attr removes on null), so every collected id is a string.
		if (attributes.containsKey("id")) {
			ids.add(attributes.get("id"));
		}
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Tag) {
				((Tag) children.get(i)).collectIDs(ids);
			}
		}
	}

	public void writeHtml(StringBuilder out) {
		out.append('<').append(tagName);
		if (!classes.isEmpty()) {
			out.append(" class=\"");
			for (int i = 0; i < classes.size(); i++) {
				out.append(i == 0 ? "" : " ").append(escape((String) classes.get(i)));
			}
			out.append('"');
		}
		for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Only the value is escaped, not the name: value a"b is written as a&quot;b.
			out.append(' ').append(entry.getKey()).append("=\"").append(escape((String) entry.getValue())).append('"');
		}
		if (!css.isEmpty()) {
			out.append(" style=\"");
			for (Iterator it = css.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// The name and value are escaped together; css("width", "10px") gives
				// style="width:10px;".
				out.append(escape(entry.getKey() + ":" + entry.getValue())).append(';');
			}
			out.append('"');
		}
		// A childless void tag is written as <br/>. Other childless tags get an end tag, e.g.
		// <div></div>.
		if (children.isEmpty() && isVoid()) {
			out.append("/>");
			return;
		}
		out.append('>');
		for (int i = 0; i < children.size(); i++) {
			((Html) children.get(i)).writeHtml(out);
		}
		out.append("</").append(tagName).append('>');
	}

	private boolean isVoid() {
		for (int i = 0; i < VOID_TAGS.length; i++) {
			if (VOID_TAGS[i].equalsIgnoreCase(tagName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only &, ", < and > are replaced; single quotes pass through, as values are always written in
	 * double quotes.
	 */
	private static String escape(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}

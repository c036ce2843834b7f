package com.fr.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fr.base.Style;
import com.fr.report.cell.FloatElement;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/**
 * The styles of the document being written or read on this thread, each stored once in a
 * StyleList element: elements refer to a style by its index (Style index="n").
 */
public class SynchronizedStyleList {
	/**
	 * Each thread has its own list, so documents handled on different threads never share indexes.
	 */
	private static final ThreadLocal<SynchronizedStyleList> CURRENT = new ThreadLocal<SynchronizedStyleList>() {
		protected SynchronizedStyleList initialValue() {
			return new SynchronizedStyleList();
		}
	};

	/** The styles of the document being written. */
	private List<Style> styles = new ArrayList<Style>();
	/** Elements read before the StyleList, waiting for their style, by index. */
	private final Map<Integer, List<FloatElement>> waiting = new HashMap<Integer, List<FloatElement>>();

	private SynchronizedStyleList() {
	}

	public static SynchronizedStyleList getSynchronizedStyleList() {
		return CURRENT.get();
	}

	/** The index of the style in the list, added when it is not there yet. */
	public int indexOfStyle(Style style) {
		// Styles are found by equals, so equal styles share one index.
		int index = styles.indexOf(style);
		if (index < 0) {
			styles.add(style);
			// A new style takes the next index: the third distinct style gets 2.
			index = styles.size() - 1;
		}
		return index;
	}

	/** The element takes the style of the index once the StyleList (written after the elements) is read. */
	public void put(int index, FloatElement element) {
		List<FloatElement> elements = waiting.get(index);
		if (elements == null) {
			elements = new ArrayList<FloatElement>();
			waiting.put(index, elements);
		}
		elements.add(element);
	}

	/** Writes the styles referred to so far as a StyleList element, and starts a new list. */
	public void xmlizeStyleList(XMLPrintWriter writer) {
		writer.startTAG("StyleList");
		for (int i = 0; i < styles.size(); i++) {
			styles.get(i).writeXML(writer);
		}
		writer.end();
		// A new list, so the next document's indexes start again at 0.
		styles = new ArrayList<Style>();
	}

	/** Reads the StyleList element the reader stands on, and gives the waiting elements their styles. */
	public void deXmlizeStyleList(XMLableReader reader) {
		final List<Style> read = new ArrayList<Style>();
		// Only Style children count, and their file order gives their indexes.
		reader.readXMLObject(new XMLReadable() {
			public void readXML(XMLableReader reader) {
				if (reader.isChildNode() && "Style".equals(reader.getTagName())) {
					read.add(Style.readStyle(reader));
				}
			}
		});
		for (Map.Entry<Integer, List<FloatElement>> entry : waiting.entrySet()) {
			// An index beyond the styles read leaves its elements with the style they already had.
			if (entry.getKey().intValue() < read.size()) {
				for (FloatElement element : entry.getValue()) {
					element.setStyle(read.get(entry.getKey().intValue()));
				}
			}
		}
		// Cleared so elements of this document do not wait on the next StyleList.
		waiting.clear();
	}
}

package com.fr.xml;

import java.util.List;

import com.fr.base.Style;
import com.fr.report.cell.FloatElement;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/** Report parts in XML: float element lists, and styles written by their index in the style list. */
public class ReportXMLUtils {
	private ReportXMLUtils() {
	}

	/** Writes a Style element holding the index of the style in the document's style list. */
	public static void writeIndexStyle(XMLPrintWriter writer, Style style) {
		// Adds the style to this thread's list the first time it is seen. The list is written
		// after the elements that refer to it.
		writer.startTAG("Style").attr("index", SynchronizedStyleList.getSynchronizedStyleList().indexOfStyle(style)).end();
	}

	/** Reads each FloatElement child of the element the reader stands on into the list, in file order. */
	public static void readFloatElementList(XMLableReader reader, final List list, Object block) {
		reader.readXMLObject(new XMLReadable() {
			public void readXML(XMLableReader reader) {
				// Only direct FloatElement children are read; other children are skipped.
				if (reader.isChildNode() && "FloatElement".equals(reader.getTagName())) {
					FloatElement element = new FloatElement();
					reader.readXMLObject(element);
					list.add(element);
				}
			}
		});
	}
}

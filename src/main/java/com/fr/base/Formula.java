package com.fr.base;

import com.fr.general.xml.GeneralXMLTools;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.FormulaProvider;
import com.fr.stable.StringUtils;
import com.fr.stable.script.ColumnRowRange;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLWriter;
import com.fr.stable.xml.XMLableReader;

import java.io.Serializable;

/**
 * A formula held by a cell, a parameter or a condition: its text ("=SUM(A1)") and its last result.
 * XML: its text, and its last result as an O element (GeneralXMLTools); reserveOnWriteOrAnaly="true"
 * when it is kept for data entry and analysis.
 */
public class Formula implements Serializable, Cloneable, FormulaProvider, XMLReadable, XMLWriter {
	private String content;
	private Object result;
	private boolean reserveInResult;
	private boolean reserveOnWriteOrAnaly;

	/** An empty formula, its text read from XML. */
	public Formula() {
		// readXML fills the text in later.
		this("");
	}

	public Formula(String content) {
		setContent(content);
	}

	public void readXML(XMLableReader reader) {
		// The attribute pass carries the flag and the text. An O element carries the last result.
		if (reader.isAttr()) {
			reserveOnWriteOrAnaly = reader.getAttrAsBoolean("reserveOnWriteOrAnaly", false);
			setContent(reader.getElementValue());
		} else if ("O".equals(reader.getTagName())) {
			setResult(GeneralXMLTools.readObject(reader, false));
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		// Written only when true; a missing attribute reads back as false.
		if (reserveOnWriteOrAnaly) {
			writer.attr("reserveOnWriteOrAnaly", true);
		}
		writer.textNode(content);
		// reserveInResult is not part of the XML.
		GeneralXMLTools.writeObject(writer, result);
	}

	/** The text without its leading '='. */
	public static String getPureFormulaContent(String content) {
		return StringUtils.cutStringStartWith(content == null ? null : content.trim(), "=");
	}

	public String getContent() {
		return content;
	}

	/** Kept with a leading '='. */
	public void setContent(String content) {
		// null is taken as empty text, and surrounding whitespace is trimmed before the '=' goes
		// on.
		this.content = StringUtils.perfectStart(content == null ? "" : content.trim(), "=");
	}

	public String getPureContent() {
		return getPureFormulaContent(content);
	}

	/** The first cell of each range the formula references; none when it does not parse. */
	public ColumnRow[] getRelatedColumnRows() {
		try {
			// Any failure while parsing gives no cells rather than an exception.
			ColumnRowRange[] ranges = Calculator.relatedColumnRowRangeArray(getPureContent());
			ColumnRow[] columnRows = new ColumnRow[ranges.length];
			for (int i = 0; i < ranges.length; i++) {
				// Only the start of each range: A1:B5 gives A1.
				columnRows[i] = ranges[i].getFrom().getTargetColumnRow();
			}
			return columnRows;
		} catch (Exception e) {
			return new ColumnRow[0];
		}
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/** Whether the result report keeps the formula, not only its value. */
	public boolean isReserveInResult() {
		return reserveInResult;
	}

	public void setReserveInResult(boolean reserveInResult) {
		this.reserveInResult = reserveInResult;
	}

	/** Whether data entry and analysis keep the formula, to recalculate it. */
	public boolean isReserveOnWriteOrAnaly() {
		return reserveOnWriteOrAnaly;
	}

	public void setReserveOnWriteOrAnaly(boolean reserveOnWriteOrAnaly) {
		this.reserveOnWriteOrAnaly = reserveOnWriteOrAnaly;
	}

	public Object clone() throws CloneNotSupportedException {
		// A shallow copy: the copy shares the result object.
		return super.clone();
	}

	public String toString() {
		// The text with its '='.
		return content;
	}
}

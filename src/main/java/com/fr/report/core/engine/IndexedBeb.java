package com.fr.report.core.engine;

import com.fr.report.core.box.BoxElementBox;
import com.fr.stable.ColumnRow;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/**
 * The expansion of a template cell read back from a saved result sheet: its place, and the places
 * of its left and up parents.
 */
public class IndexedBeb extends BoxElementBox implements XMLReadable {
	private final int row;
	private final int column;

	public IndexedBeb(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRowIndex() {
		return row;
	}

	public int getColumnIndex() {
		return column;
	}

	public void readXML(XMLableReader reader) {
		// Only a BEBParent child tag carries the parents; other tags are passed over. A missing lp
		// or up attribute leaves that parent null.
		if (reader.isChildNode() && "BEBParent".equals(reader.getTagName())) {
			setLeftParBEB(at(reader.getAttrAsString("lp", null)));
			setUpParBEB(at(reader.getAttrAsString("up", null)));
		}
	}

	/**
	 * The parent made here holds only its place; its own parents are never read.
	 */
	private static IndexedBeb at(String place) {
		if (place == null) {
			return null;
		}
		ColumnRow cr = ColumnRow.valueOf(place);
		return new IndexedBeb(cr.getRow(), cr.getColumn());
	}
}

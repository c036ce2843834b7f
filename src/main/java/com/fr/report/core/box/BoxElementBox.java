package com.fr.report.core.box;

import com.fr.stable.ColumnRow;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLWriter;

/**
 * What the data analysis view keeps of a template cell after the expansion: its place, its left
 * and up parents and sons, and the cells leading its expansion (itself, another cell, or one of
 * the two marks).
 */
public abstract class BoxElementBox implements XMLWriter, Cloneable {

	/** The lead of a cell whose leads clash. */
	public static final BoxElementBox BEB_ERROR = new Mark();
	/** The left lead of a cell whose formula expanded it by itself (an array). */
	public static final BoxElementBox BEB_SELF_MARK_EXPAND_FORMULA = new Mark();

	/**
	 * Public, unlike the other links: it can be set directly as well as through the setter.
	 */
	public BoxElementBox leftLeadBEB;
	private BoxElementBox upLeadBEB;
	private BoxElementBox leftParBEB;
	private BoxElementBox upParBEB;
	private BoxElementBox[] sonBEBs;

	public abstract int getRowIndex();

	public abstract int getColumnIndex();

	public BoxElementBox getLeftLeadBEB() {
		return leftLeadBEB;
	}

	public void setLeftLeadBEB(BoxElementBox leftLeadBEB) {
		this.leftLeadBEB = leftLeadBEB;
	}

	public BoxElementBox getUpLeadBEB() {
		return upLeadBEB;
	}

	public void setUpLeadBEB(BoxElementBox upLeadBEB) {
		this.upLeadBEB = upLeadBEB;
	}

	public BoxElementBox getLeftParBEB() {
		return leftParBEB;
	}

	public void setLeftParBEB(BoxElementBox leftParBEB) {
		this.leftParBEB = leftParBEB;
	}

	public BoxElementBox getUpParBEB() {
		return upParBEB;
	}

	public void setUpParBEB(BoxElementBox upParBEB) {
		this.upParBEB = upParBEB;
	}

	public BoxElementBox[] getSonBEBs() {
		return sonBEBs;
	}

	public void setSonBEBs(BoxElementBox[] sonBEBs) {
		this.sonBEBs = sonBEBs;
	}

	/** The places of its parents, which the view reads back (attributes lp, up). */
	public void writeXML(XMLPrintWriter writer) {
		writer.startTAG("BEBParent");
		if (leftParBEB != null) {
			// Parents are written by place only; a missing parent writes no attribute.
			writer.attr("lp", ColumnRow.valueOf(leftParBEB.getColumnIndex(), leftParBEB.getRowIndex()).toString());
		}
		if (upParBEB != null) {
			writer.attr("up", ColumnRow.valueOf(upParBEB.getColumnIndex(), upParBEB.getRowIndex()).toString());
		}
		writer.end();
	}

	/**
	 * Shallow: the clone shares the linked boxes and the son array with this box.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Each mark is a single instance, told apart by identity; both stand at column and row -1,
	 * outside any sheet.
	 */
	private static class Mark extends BoxElementBox {
		public int getRowIndex() {
			return -1;
		}

		public int getColumnIndex() {
			return -1;
		}
	}
}

package com.fr.base;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;

/**
 * A formula kept in a result report: the template formula, and its text rewritten for the result cell
 * (the transfer content) that is evaluated on recalculation.
 * XML: as a formula, the transfer content its attribute "transfer".
 */
public class ResultFormula extends Formula {
	private String transferContent;
	private boolean executed;

	/** An empty one, read from XML. */
	public ResultFormula() {
	}

	/**
	 * Copies the content and the flags of the template formula. The transfer content starts null
	 * and executed starts false.
	 */
	public ResultFormula(Formula formula) {
		super(formula.getContent());
		setResult(formula.getResult());
		setReserveInResult(formula.isReserveInResult());
		setReserveOnWriteOrAnaly(formula.isReserveOnWriteOrAnaly());
	}

	public void readXML(XMLableReader reader) {
		if (reader.isAttr()) {
			// The transfer attribute is taken from the start tag before the formula reads the rest
			// of the element.
			transferContent = reader.getAttrAsString("transfer", null);
		}
		super.readXML(reader);
	}

	public void writeXML(XMLPrintWriter writer) {
		writer.attr("transfer", transferContent);
		super.writeXML(writer);
	}

	public String getTransferContent() {
		return transferContent;
	}

	public void setTransferContent(String transferContent) {
		this.transferContent = transferContent;
	}

	/** Whether it ran in the current recalculation. */
	public boolean isExecuted() {
		return executed;
	}

	/**
	 * This stays set until resetExecuted, so each recalculation must reset it first for isExecuted
	 * to mean the current run.
	 */
	public void setExecuted() {
		executed = true;
	}

	public void resetExecuted() {
		executed = false;
	}
}

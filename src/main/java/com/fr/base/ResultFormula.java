package com.fr.base;

/**
 * A formula kept in a result report: the template formula, and its text rewritten for the result cell
 * (the transfer content) that is evaluated on recalculation.
 */
public class ResultFormula extends Formula {
	private String transferContent;
	private boolean executed;

	public ResultFormula(Formula formula) {
		super(formula.getContent());
		setResult(formula.getResult());
		setReserveInResult(formula.isReserveInResult());
		setReserveOnWriteOrAnaly(formula.isReserveOnWriteOrAnaly());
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

	public void setExecuted() {
		executed = true;
	}

	public void resetExecuted() {
		executed = false;
	}
}

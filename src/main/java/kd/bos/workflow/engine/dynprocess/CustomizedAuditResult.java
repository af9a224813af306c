package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;

/**
 * The result a third-party plug-in gives for a joint audit: whether the node is decided, whether it
 * passed, and with which decision.
 */
public class CustomizedAuditResult implements Serializable {

	/**
	 * The version stays fixed at 1, so instances serialized before a field change are still read
	 * back, with the changed fields missing or ignored.
	 */
	private static final long serialVersionUID = 1L;

	private boolean over;
	private boolean pass;
	private String resultNumber;

	/**
	 * This leaves over and pass false and resultNumber null: an undecided, failing result with no
	 * decision.
	 */
	public CustomizedAuditResult() {
	}

	public CustomizedAuditResult(boolean over, boolean pass, String resultNumber) {
		this.over = over;
		this.pass = pass;
		this.resultNumber = resultNumber;
	}

	public boolean isOver() {
		return over;
	}

	public void setOver(boolean over) {
		this.over = over;
	}

	public boolean isPass() {
		return pass;
	}

	public void setPass(boolean pass) {
		this.pass = pass;
	}

	public String getResultNumber() {
		return resultNumber;
	}

	public void setResultNumber(String resultNumber) {
		this.resultNumber = resultNumber;
	}

	@Override
	public String toString() {
		return "CustomizedAuditResult [over=" + over + ", pass=" + pass + ", resultNumber=" + resultNumber + "]";
	}

}

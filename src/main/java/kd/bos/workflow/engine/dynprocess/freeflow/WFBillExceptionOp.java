package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * What a process does when an operation runs on its bill while it is running (for example withdraw it
 * on unsubmit).
 */
public class WFBillExceptionOp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every value is an unchecked string and stays null until set. Each entry pairs one bill
	 * operation with one procaction.
	 */
	private String id;
	private String number;
	private String oper;
	/**
	 * The display name is stored apart from oper, so the two can drift apart.
	 */
	private String opername;
	private String procaction;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getOpername() {
		return opername;
	}

	public void setOpername(String opername) {
		this.opername = opername;
	}

	public String getProcaction() {
		return procaction;
	}

	public void setProcaction(String procaction) {
		this.procaction = procaction;
	}

}

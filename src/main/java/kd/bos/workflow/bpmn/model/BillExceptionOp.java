/*
 * Holds five plain strings describing an operation on a bill, along with four public string
 * constants for operation codes. clone copies the five strings into a new instance.
 */
package kd.bos.workflow.bpmn.model;

public class BillExceptionOp extends BaseElement{
	public static final String TERMINATE="terminate";
	public static final String PROCESSDELETE="processdelete";
	public static final String BIZFLOWDRAWBACK="procinstiddelete";
	public static final String BILLDELETE="billdelete";
	/**
	 * The setters store any string without checks, and nothing in this class compares oper against
	 * the constants above.
	 */
	private String oper;
	private String procaction;
	private String opername;
	private String billname;
	private String billnumber;
	public String getBillname() {
		return billname;
	}
	public void setBillname(String billname) {
		this.billname = billname;
	}
	public String getBillnumber() {
		return billnumber;
	}
	public void setBillnumber(String billnumber) {
		this.billnumber = billnumber;
	}
	public String getOper() {
		return oper;
	}
	public void setOper(String oper) {
		this.oper = oper;
	}
	public String getProcaction() {
		return procaction;
	}
	public void setProcaction(String procaction) {
		this.procaction = procaction;
	}
	
	public String getOpername() {
		return opername;
	}
	public void setOpername(String opername) {
		this.opername = opername;
	}

	
	/**
	 * Only the five string fields reach the new instance. Strings are immutable, so sharing their
	 * references is enough.
	 */
	public BillExceptionOp clone() {
		BillExceptionOp op = new BillExceptionOp();
		op.setOper(getOper());
		op.setOpername(getOpername());
		op.setProcaction(getProcaction());
		op.setBillname(getBillname());
		op.setBillnumber(getBillnumber());
		return op;
	}
}

/* Stand-in for the host platform: what a bill form is shown with. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

	private String pkId;
	private BillOperationStatus billStatus;

	public String getPkId() {
		return pkId;
	}

	public void setPkId(String pkId) {
		this.pkId = pkId;
	}

	public BillOperationStatus getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
	}
}

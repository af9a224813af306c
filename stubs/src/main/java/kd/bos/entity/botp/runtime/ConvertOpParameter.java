/* Stand-in for the host platform: what the conversion (push/draw) dialog is opened with. */
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ConvertOpParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private ConvertOpType opType;
	private String entityNumber;
	private final List<ConvertBill> bills = new ArrayList<>();
	private ListSelectedRowCollection selectedRows;
	private String defTargetBill;
	private String defSourceBill;
	private String defRuleId;
	private String targetBillPageId;

	public ConvertOpType getOpType() {
		return opType;
	}

	public void setOpType(ConvertOpType opType) {
		this.opType = opType;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public List<ConvertBill> getBills() {
		return bills;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}

	public String getDefTargetBill() {
		return defTargetBill;
	}

	public void setDefTargetBill(String defTargetBill) {
		this.defTargetBill = defTargetBill;
	}

	public String getDefSourceBill() {
		return defSourceBill;
	}

	public void setDefSourceBill(String defSourceBill) {
		this.defSourceBill = defSourceBill;
	}

	public String getDefRuleId() {
		return defRuleId;
	}

	public void setDefRuleId(String defRuleId) {
		this.defRuleId = defRuleId;
	}

	public String getTargetBillPageId() {
		return targetBillPageId;
	}

	public void setTargetBillPageId(String targetBillPageId) {
		this.targetBillPageId = targetBillPageId;
	}
}

/*
 * Describes the process root of a free-flow model as a WFFlowElement. It inherits the id, number,
 * type, extra properties and the list of next nodes from which the graph is walked. It adds the
 * bill the process runs for, plus process-wide lists of WFBillExceptionOp, WFListener and
 * WFVariable. It is not a WFFlowNode, so addNextNode cannot make it the target of a flow.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The process of a free-flow model: its bill, its name and type, and its process-wide settings.
 */
public class WFProcess extends WFFlowElement {

	private LocaleString name;
	/**
	 * The bill is identified by number, id and localized name, held in separate fields with no
	 * check that they match.
	 */
	private String entraBill;
	private String entraBillId;
	private LocaleString entraBillName;
	private String processType;
	/**
	 * A boxed Boolean, unlike the primitive flags elsewhere, so null (not set) is distinct from
	 * false. Unboxing it directly throws NullPointerException when it is unset.
	 */
	private Boolean autoAuditWhenSamePerson;
	/**
	 * All three lists start as null rather than empty, so readers must handle a process that has
	 * none of them set.
	 */
	private List<WFBillExceptionOp> billExceptionOp;
	private List<WFListener> executionListeners;
	private List<WFVariable> variables;

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getEntraBill() {
		return entraBill;
	}

	public void setEntraBill(String entraBill) {
		this.entraBill = entraBill;
	}

	public String getEntraBillId() {
		return entraBillId;
	}

	public void setEntraBillId(String entraBillId) {
		this.entraBillId = entraBillId;
	}

	public LocaleString getEntraBillName() {
		return entraBillName;
	}

	public void setEntraBillName(LocaleString entraBillName) {
		this.entraBillName = entraBillName;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public Boolean getAutoAuditWhenSamePerson() {
		return autoAuditWhenSamePerson;
	}

	public void setAutoAuditWhenSamePerson(Boolean autoAuditWhenSamePerson) {
		this.autoAuditWhenSamePerson = autoAuditWhenSamePerson;
	}

	public List<WFBillExceptionOp> getBillExceptionOp() {
		return billExceptionOp;
	}

	public void setBillExceptionOp(List<WFBillExceptionOp> billExceptionOp) {
		this.billExceptionOp = billExceptionOp;
	}

	public List<WFListener> getExecutionListeners() {
		return executionListeners;
	}

	public void setExecutionListeners(List<WFListener> executionListeners) {
		this.executionListeners = executionListeners;
	}

	public List<WFVariable> getVariables() {
		return variables;
	}

	public void setVariables(List<WFVariable> variables) {
		this.variables = variables;
	}

}

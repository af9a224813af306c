/*
 * Holds the variables object of a job's handler configuration, as Jackson reads it into
 * HandlerConfig. SendMessageToCreator and HandlerConfig.acquireInitiator read its initiator.
 * equals, hashCode and toString cover all ten fields.
 */
package kd.bos.workflow.engine.impl.cmd.system.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class Variables {
	@JsonProperty("calledWay")
	private String calledWay;
	/**
	 * Read from _initiator_ as a string. Both initiator lookups parse it to a Long, and when it is
	 * null they fall back to the request context's user id.
	 */
	@JsonProperty("_initiator_")
	private String initiator;
	@JsonProperty("addressKey")
	private String addressKey;
	/**
	 * Unlike the other ids, the current activity instance id is kept as a string, taken from the
	 * key currentActInstId.
	 */
	@JsonProperty("currentActInstId")
	private String currentActInstanceId;
	/**
	 * The id fields are Longs. Jackson accepts a JSON number or a numeric string here, but any
	 * other text fails the whole parse, which makes SendMessageToCreator stop and
	 * HandlerConfig.build return an empty config.
	 */
	@JsonProperty("superExecutionId")
	private Long superExecutionId;
	@JsonProperty("_operation_")
	private String operation;
	@JsonProperty("rootProcessInstanceId")
	private Long rootProcessInstanceId;
	@JsonProperty("jobAction")
	private String jobAction;
	@JsonProperty("parentProcDefId")
	private Long parentProcessDefId;
	/**
	 * Separate from HandlerConfig's own biztraceno, which is read from the top level of the
	 * configuration rather than from inside variables.
	 */
	@JsonProperty("biztraceno")
	private String bizTraceNo;

	@Override
	public String toString() {
		return "Variables{" +
				"calledWay='" + calledWay + '\'' +
				", initiator='" + initiator + '\'' +
				", addressKey='" + addressKey + '\'' +
				", currentActInstanceId='" + currentActInstanceId + '\'' +
				", superExecutionId=" + superExecutionId +
				", operation='" + operation + '\'' +
				", rootProcessInstanceId=" + rootProcessInstanceId +
				", jobAction='" + jobAction + '\'' +
				", parentProcessDefId=" + parentProcessDefId +
				", bizTraceNo='" + bizTraceNo + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Variables))
			return false;
		Variables variables = (Variables) o;
		return Objects.equal(getCalledWay(), variables.getCalledWay()) && Objects.equal(getInitiator(),
				variables.getInitiator()) && Objects.equal(getAddressKey(), variables.getAddressKey()) &&
				Objects.equal(getCurrentActInstanceId(), variables.getCurrentActInstanceId()) && Objects.equal(
				getSuperExecutionId(), variables.getSuperExecutionId()) && Objects.equal(getOperation(),
				variables.getOperation()) && Objects.equal(getRootProcessInstanceId(),
				variables.getRootProcessInstanceId()) && Objects.equal(getJobAction(), variables.getJobAction()) &&
				Objects.equal(getParentProcessDefId(), variables.getParentProcessDefId()) && Objects.equal(
				getBizTraceNo(), variables.getBizTraceNo());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getCalledWay(), getInitiator(), getAddressKey(), getCurrentActInstanceId(),
				getSuperExecutionId(), getOperation(), getRootProcessInstanceId(), getJobAction(),
				getParentProcessDefId(), getBizTraceNo());
	}

	public String getCalledWay() {
		return calledWay;
	}

	public void setCalledWay(String calledWay) {
		this.calledWay = calledWay;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public String getAddressKey() {
		return addressKey;
	}

	public void setAddressKey(String addressKey) {
		this.addressKey = addressKey;
	}

	public String getCurrentActInstanceId() {
		return currentActInstanceId;
	}

	public void setCurrentActInstanceId(String currentActInstanceId) {
		this.currentActInstanceId = currentActInstanceId;
	}

	public Long getSuperExecutionId() {
		return superExecutionId;
	}

	public void setSuperExecutionId(Long superExecutionId) {
		this.superExecutionId = superExecutionId;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Long getRootProcessInstanceId() {
		return rootProcessInstanceId;
	}

	public void setRootProcessInstanceId(Long rootProcessInstanceId) {
		this.rootProcessInstanceId = rootProcessInstanceId;
	}

	public String getJobAction() {
		return jobAction;
	}

	public void setJobAction(String jobAction) {
		this.jobAction = jobAction;
	}

	public Long getParentProcessDefId() {
		return parentProcessDefId;
	}

	public void setParentProcessDefId(Long parentProcessDefId) {
		this.parentProcessDefId = parentProcessDefId;
	}

	public String getBizTraceNo() {
		return bizTraceNo;
	}

	public void setBizTraceNo(String bizTraceNo) {
		this.bizTraceNo = bizTraceNo;
	}
}

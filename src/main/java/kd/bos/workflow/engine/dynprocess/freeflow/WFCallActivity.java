/*
 * Describes a sub-process node as a WFFlowNode with extra bean properties. It inherits the id,
 * number, next nodes and incoming flows, and adds the bill entity and the process to start.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A sub-process node of a free-flow model: the bill it runs for, how the process is chosen, which
 * process, and whether the main process waits for it.
 */
public class WFCallActivity extends WFFlowNode {

	/**
	 * The entity is kept three ways, as number, name and id, all strings, with no check that they
	 * refer to the same entity.
	 */
	private String entityNumber;
	private String entityName;
	private String entityId;
	/**
	 * Free text here: the code puts no rule on which values it takes, or on which of the
	 * callProcess fields each value needs.
	 */
	private String calledWay;
	/**
	 * Primitive, so it is false unless set.
	 */
	private boolean blockMainProcess;
	/**
	 * Boxed Long, so null means no process id was given. The number and name beside it are kept
	 * separately and are not checked against it.
	 */
	private Long callProcessId;
	private String callProcessNumber;
	private String callProcessName;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getCalledWay() {
		return calledWay;
	}

	public void setCalledWay(String calledWay) {
		this.calledWay = calledWay;
	}

	public boolean isBlockMainProcess() {
		return blockMainProcess;
	}

	public void setBlockMainProcess(boolean blockMainProcess) {
		this.blockMainProcess = blockMainProcess;
	}

	public Long getCallProcessId() {
		return callProcessId;
	}

	public void setCallProcessId(Long callProcessId) {
		this.callProcessId = callProcessId;
	}

	public String getCallProcessNumber() {
		return callProcessNumber;
	}

	public void setCallProcessNumber(String callProcessNumber) {
		this.callProcessNumber = callProcessNumber;
	}

	public String getCallProcessName() {
		return callProcessName;
	}

	public void setCallProcessName(String callProcessName) {
		this.callProcessName = callProcessName;
	}

}

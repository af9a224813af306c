/*
 * Holds the identifiers one operation reads: the task id, the ids of its process instance and
 * definition, the bill's business key, the entity number and the element id. The bean has no
 * checks and no logic. Each setter stores the value as given and each getter returns it, so any
 * field never set reads as null.
 */
package kd.bos.workflow.engine.task.center.operation.ctx;

import java.io.Serializable;

/**
 * What an expiry operation works on: the task, its process instance and definition, the bill and the node.
 */
public class OperationContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskId;
	private Long processInstanceId;
	private Long processDefinitionId;
	private String businessKey;
	private String entityNumber;
	private String elementId;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getElementId() {
		return elementId;
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

}

/*
 * Base class of the event implementations. It holds the event type, which must not be null, along
 * with the ids and business key that builders fill in through setters after construction.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Base event: its type and the execution, process instance, definition and bill it concerns.
 */
public class ActivitiEventImpl implements ActivitiEvent {

	/**
	 * Only the constructor checks this field for null; setType stores whatever it is given.
	 */
	protected ActivitiEventType type;
	protected Long executionId;
	protected Long processInstanceId;
	protected Long processDefinitionId;
	protected String businessKey;

	public ActivitiEventImpl(ActivitiEventType type) {
		// Starts with all ids null; businessKey is never set by a constructor, only by
		// setBusinessKey.
		this(type, null, null, null);
	}

	public ActivitiEventImpl(ActivitiEventType type, Long executionId, Long processInstanceId, Long processDefinitionId) {
		// Throws WFIllegalArgumentException before any field is assigned.
		if (type == null) {
			throw new WFIllegalArgumentException("type is null");
		}
		this.type = type;
		this.executionId = executionId;
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
	}

	@Override
	public ActivitiEventType getType() {
		return type;
	}

	public void setType(ActivitiEventType type) {
		this.type = type;
	}

	@Override
	public Long getExecutionId() {
		return executionId;
	}

	public void setExecutionId(Long executionId) {
		this.executionId = executionId;
	}

	@Override
	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	@Override
	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public String toString() {
		// getClass() gives the runtime subclass, so an entity event prints as "class
		// kd.bos.workflow.engine.delegate.event.impl.ActivitiEntityEventImpl - " followed by its
		// type.
		return getClass() + " - " + type;
	}
}

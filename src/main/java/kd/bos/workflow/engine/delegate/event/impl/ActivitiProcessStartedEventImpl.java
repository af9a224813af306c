/*
 * A process-started event that, when the started process has a super execution, records that super
 * execution's process instance and definition ids; in every other case both ids are null. The ids
 * are fixed once, in the constructor.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.ActivitiProcessStartedEvent;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ActivitiProcessStartedEventImpl extends ActivitiEntityWithVariablesEventImpl
		implements ActivitiProcessStartedEvent {

	protected final Long nestedProcessInstanceId;
	protected final Long nestedProcessDefinitionId;

	@SuppressWarnings("rawtypes")
	public ActivitiProcessStartedEventImpl(Object entity, Map variables, boolean localScope) {
		super(entity, variables, localScope, ActivitiEventType.PROCESS_STARTED);
		if (entity instanceof ExecutionEntity) {
			ExecutionEntity executionEntity = (ExecutionEntity) entity;
			// An execution that is not the process instance is replaced by its parent before the
			// super execution is read.
			if (!executionEntity.isProcessInstanceType()) {
				executionEntity = executionEntity.getParent();
			}
			ExecutionEntity superExecution = executionEntity.getSuperExecution();
			if (superExecution == null) {
				this.nestedProcessDefinitionId = null;
				this.nestedProcessInstanceId = null;
			} else {
				this.nestedProcessDefinitionId = superExecution.getProcessDefinitionId();
				this.nestedProcessInstanceId = superExecution.getProcessInstanceId();
			}
		} else {
			this.nestedProcessDefinitionId = null;
			this.nestedProcessInstanceId = null;
		}
	}

	@Override
	public Long getNestedProcessInstanceId() {
		return this.nestedProcessInstanceId;
	}

	@Override
	public Long getNestedProcessDefinitionId() {
		return this.nestedProcessDefinitionId;
	}

}

/*
 * Adds persistence-side members to the variable contract: a deleted flag, an owning
 * ExecutionEntity, a forced update, a VariableType object and an activity instance id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.variable.VariableType;

public interface VariableInstanceEntity extends VariableInstance {

	@Override
	void setDeleted(boolean deleted);

	void setExecution(ExecutionEntity execution);

	void forceUpdate();

	VariableType getType();

	void setType(VariableType type);

	Long getActInstId();

	void setActInstId(Long actInstId);
}

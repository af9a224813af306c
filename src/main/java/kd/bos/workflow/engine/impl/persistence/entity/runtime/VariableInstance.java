/*
 * Declares the writable side of a stored variable: its name, its process instance, execution and
 * task ids, its value and its type name. It also re-declares several getters it inherits from
 * ValueFields or Entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.variable.ValueFields;

public interface VariableInstance extends ValueFields, Entity {

	void setName(String name);

	void setProcessInstanceId(Long processInstanceId);

	void setExecutionId(Long executionId);

	@Override
	Object getValue();

	void setValue(Object value);

	String getTypeName();

	void setTypeName(String typeName);

	@Override
	Long getProcessInstanceId();

	@Override
	Long getTaskId();

	void setTaskId(Long taskId);

	@Override
	Long getExecutionId();
}

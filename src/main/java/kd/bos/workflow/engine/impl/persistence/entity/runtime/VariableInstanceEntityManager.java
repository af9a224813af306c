/*
 * Declares the persistence contract for workflow variable instances. It covers creating one from a
 * name, type and value, and finding variables by task, execution, process instance or arbitrary
 * filters. It also covers deleting the variables held by a task. Lookups come in entity-returning
 * and map-returning forms, and the map forms pair each variable's name with its value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.impl.variable.VariableType;

public interface VariableInstanceEntityManager extends EntityManager<VariableInstanceEntity> {

	VariableInstanceEntity create(String key, VariableType type, Object value);

	List<VariableInstanceEntity> findVariableInstancesByTaskId(Long taskId);

	List<VariableInstanceEntity> findVariableInstancesByTaskIds(Set<Long> taskids);

	List<VariableInstanceEntity> findVariableInstancesByExecutionId(Long executionId);

	VariableInstanceEntity findVariableInstanceByExecutionAndName(Long executionId, String variableName);

	List<VariableInstanceEntity> findVariableInstancesByExecutionAndNames(Long executionId,
			Collection<String> variableNames);

	/**
	 * This overloads the Collection variant by parameter type only, and returns a name-to-value
	 * map instead of entities.
	 */
	Map<String, Object> findVariableInstancesByExecutionAndNames(Long executionId, String[] variableNames);

	VariableInstanceEntity findVariableInstanceByTaskAndName(Long taskId, String variableName);

	List<VariableInstanceEntity> findVariableInstancesByTaskAndNames(Long taskId, Collection<String> variableNames);

	void deleteVariableInstanceByTask(TaskEntity task);

	List<VariableInstanceEntity> findVariableInstancesByProcessInstanceId(Long processInstanceId);
	
	/**
	 * The filters come from the caller as-is, while parameter and checkCache are handed on to the
	 * cache-aware list lookup.
	 */
	List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters,Object parameter,boolean checkCache);
	Map<String, String> findBizApplierInfoByProcessInstanceId(Long processInstanceId);

	Map<String, Object> findVariablesByTaskId(Long taskId);

	/**
	 * This overloads the single-argument finder, narrowing it to the given names and returning the
	 * rows as ValueFields.
	 */
	List<ValueFields> findVariableInstancesByProcessInstanceId(Long procInstanceId, String[] name);

	List<VariableInstanceEntity> findVariableInstancesByProcessInstanceIdsAndnames(List<Long> procInstanceIds,
			List<String> variableNames);
}

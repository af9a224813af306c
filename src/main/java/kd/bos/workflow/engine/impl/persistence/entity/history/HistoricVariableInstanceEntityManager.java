/*
 * Declares storage operations for history copies of process variables: a history row is created
 * from a runtime variable, its value can be refreshed from that variable later, and rows can be
 * read back by task, execution or process instance, or deleted by process instance or task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;

/**
 * 历史变量的管理类
 */
public interface HistoricVariableInstanceEntityManager extends EntityManager<HistoricVariableInstanceEntity> {

	/**
	 * 按运行时变量新建并插入历史变量（两者 id 相同）
	 */
	HistoricVariableInstanceEntity copyAndInsert(VariableInstanceEntity variableInstance);

	/**
	 * 把运行时变量的当前值写入历史变量
	 */
	void copyVariableValue(HistoricVariableInstanceEntity historicVariableInstance, VariableInstanceEntity variableInstance);

	/**
	 * Returns at most one entity for the given task and name, or null when none matches.
	 */
	HistoricVariableInstanceEntity findHistoricVariableInstancesByTaskIdAndVarName(Long taskId, String variableName);

	/**
	 * 任务上指定名称的历史变量，按变量名索引
	 */
	Map<String, HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskIdAndVarNames(Long taskId,
			String... variableNames);

	/**
	 * 执行实例上指定名称的历史变量值
	 */
	Map<String, Object> findHistoricVariableInstancesByExecutionId(Long executionId, String[] variableNames);

	/**
	 * Entities come back typed as ValueFields, which exposes only their stored value columns.
	 */
	List<ValueFields> findHistoricVariableInstancesByProcessInstanceId(Long processInstanceId, String[] variableNames);

	List<HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskId(Long taskId);

	Map<String, Object> findVariablesByTaskId(Long taskId);

	Map<String, String> findBizApplierInfoByProcessInstanceId(Long processInstanceId);

	void deleteHistoricVariableInstanceByProcessInstanceId(Long processInstanceId);

	void deleteHistoricVariableInstancesByTaskId(Long taskId);
}

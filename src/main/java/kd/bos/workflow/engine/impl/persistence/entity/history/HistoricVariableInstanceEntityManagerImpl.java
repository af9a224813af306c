/*
 * Stores history variables in wf_hivarinst by giving the shared entity manager its table names,
 * select list and filter queries. copyAndInsert builds a history row from a runtime variable,
 * reusing its id, and calls copyVariableValue; callers can also run that method on an existing row
 * to refresh its type, value columns and time. The finders build QFilter arrays on taskId,
 * executionId or processInstanceId plus name, and return entities or map variable names to decoded
 * values or text. Deletion runs either as one filtered delete or entity by entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;

/**
 * 历史变量管理类（实体 wf_hivarinst）
 */
public class HistoricVariableInstanceEntityManagerImpl extends AbstractEntityManager<HistoricVariableInstanceEntity>
		implements HistoricVariableInstanceEntityManager {

	/**
	 * Property names shared by the task and name filters below.
	 */
	private static final String TASKID = "taskId";
	private static final String NAME = "name";

	public HistoricVariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends HistoricVariableInstanceEntity> getManagedEntityClass() {
		return HistoricVariableInstanceEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_hivarinst";
	}

	@Override
	public String getTableName() {
		return "t_wf_hivarinst";
	}

	@Override
	public String getMultiLangTableName() {
		return "t_wf_hivarinst_l";
	}

	@Override
	public String getSelectFields() {
		// Columns loaded for each finder, including the four value columns that copyVariableValue
		// fills.
		return "id,name,typeName,processInstanceId,executionId,taskId,actInstId,time,longValue,doubleValue,textValue,textValue2,createDate,modifyDate";
	}

	@Override
	public HistoricVariableInstanceEntity copyAndInsert(VariableInstanceEntity variableInstance) {
		HistoricVariableInstanceEntity historicVariableInstance = create();
		// The history row reuses the runtime variable's id rather than taking a new one, so both
		// rows share one key.
		historicVariableInstance.setId(variableInstance.getId());
		historicVariableInstance.setProcessInstanceId(variableInstance.getProcessInstanceId());
		historicVariableInstance.setExecutionId(variableInstance.getExecutionId());
		historicVariableInstance.setTaskId(variableInstance.getTaskId());
		historicVariableInstance.setActInstId(variableInstance.getActInstId());
		historicVariableInstance.setName(variableInstance.getName_2());
		// Value fields are copied before the insert, so the row is written with the current value
		// in one step.
		copyVariableValue(historicVariableInstance, variableInstance);
		// The false argument is the create-event flag, so no create event is fired for history
		// rows.
		insert(historicVariableInstance, false);
		return historicVariableInstance;
	}

	@Override
	public void copyVariableValue(HistoricVariableInstanceEntity historicVariableInstance,
			VariableInstanceEntity variableInstance) {
		historicVariableInstance.setVariableType(variableInstance.getType());
		historicVariableInstance.setTypeName(variableInstance.getTypeName());
		historicVariableInstance.setTextValue(variableInstance.getTextValue());
		historicVariableInstance.setTextValue2(variableInstance.getTextValue2());
		historicVariableInstance.setDoubleValue(variableInstance.getDoubleValue());
		historicVariableInstance.setLongValue(variableInstance.getLongValue());
		// Clearing the cache means a later read of the value comes from the columns just copied,
		// not from an earlier value.
		historicVariableInstance.setCachedValue(null);
		// Time records the moment of this copy, so each refresh moves it forward.
		historicVariableInstance.setTime(WfUtils.now());
	}

	@Override
	public HistoricVariableInstanceEntity findHistoricVariableInstancesByTaskIdAndVarName(Long taskId,
			String variableName) {
		// An empty task id returns null without running a query.
		if (WfUtils.isEmpty(taskId)) {
			return null;
		}
		// Both filters apply together: the task id and the exact variable name.
		return findOneByCondition(new QFilter[] { new QFilter(TASKID, "=", taskId), new QFilter(NAME, "=", variableName) },
				getSelectFields(), null);
	}

	@Override
	public Map<String, HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskIdAndVarNames(Long taskId,
			String... variableNames) {
		Map<String, HistoricVariableInstanceEntity> result = new HashMap<String, HistoricVariableInstanceEntity>();
		// An empty task id, null names or zero names each give an empty, mutable map without
		// querying.
		if (WfUtils.isEmpty(taskId) || variableNames == null || variableNames.length == 0) {
			return result;
		}
		List<HistoricVariableInstanceEntity> variables = findByQueryFilters(
				new QFilter[] { new QFilter(TASKID, "=", taskId), new QFilter(NAME, "in", variableNames) });
		for (HistoricVariableInstanceEntity variable : variables) {
			// The map is keyed by name, so if two rows for the task share a name, the one iterated
			// last replaces the earlier one.
			result.put(variable.getName_2(), variable);
		}
		return result;
	}

	@Override
	public Map<String, Object> findHistoricVariableInstancesByExecutionId(Long executionId, String[] variableNames) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<HistoricVariableInstanceEntity> variables = findByQueryFilters(
				new QFilter[] { new QFilter("executionId", "=", executionId), new QFilter(NAME, "in", variableNames) });
		for (HistoricVariableInstanceEntity variable : variables) {
			// Each matching row adds its name and decoded value; a requested name with no row is
			// absent from the map, so callers get null for it rather than a default.
			result.put(variable.getName_2(), variable.getValue());
		}
		return result;
	}

	@Override
	public List<ValueFields> findHistoricVariableInstancesByProcessInstanceId(Long processInstanceId,
			String[] variableNames) {
		List<HistoricVariableInstanceEntity> variables = findByQueryFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId), new QFilter(NAME, "in", variableNames) });
		// The entities are copied into a new list so the result can be typed as a list of
		// ValueFields.
		return new ArrayList<ValueFields>(variables);
	}

	@Override
	public List<HistoricVariableInstanceEntity> findHistoricVariableInstancesByTaskId(Long taskId) {
		if (WfUtils.isEmpty(taskId)) {
			return new ArrayList<HistoricVariableInstanceEntity>(0);
		}
		return findByQueryFilters(new QFilter[] { new QFilter(TASKID, "=", taskId) });
	}

	@Override
	public Map<String, Object> findVariablesByTaskId(Long taskId) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Reuses the task finder, so an empty task id yields an empty map.
		for (HistoricVariableInstanceEntity variable : findHistoricVariableInstancesByTaskId(taskId)) {
			result.put(variable.getName_2(), variable.getValue());
		}
		return result;
	}

	@Override
	public Map<String, String> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
		Map<String, String> bizApplierInfo = new HashMap<String, String>();
		List<HistoricVariableInstanceEntity> variables = findByQueryFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId),
				new QFilter(NAME, "in", new String[] { VariableConstants.BIZAPPLIER, VariableConstants.BIZAPPLIERNAME }) });
		for (HistoricVariableInstanceEntity variable : variables) {
			bizApplierInfo.put(variable.getName_2(), variable.getTextValue());
		}
		return bizApplierInfo;
	}

	@Override
	public void deleteHistoricVariableInstanceByProcessInstanceId(Long processInstanceId) {
		if (WfUtils.isEmpty(processInstanceId)) {
			return;
		}
		// One filtered delete removes every history variable of the process instance.
		deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
	}

	@Override
	public void deleteHistoricVariableInstancesByTaskId(Long taskId) {
		if (WfUtils.isEmpty(taskId)) {
			return;
		}
		// Deletes row by row through delete, with the event flag false, rather than as one
		// filtered delete.
		for (HistoricVariableInstanceEntity variable : findByQueryFilters(new QFilter[] { new QFilter(TASKID, "=", taskId) })) {
			delete(variable, false);
		}
	}
}

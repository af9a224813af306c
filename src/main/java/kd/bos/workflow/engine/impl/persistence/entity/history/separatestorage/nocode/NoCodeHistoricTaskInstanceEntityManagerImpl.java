/*
 * Maps historic task instance persistence onto the no-code entity, its tables and the NOCODE
 * storage key, and builds NoCodeHistoricTaskInstanceEntityImpl from a task and its execution. Its
 * query for the tasks an assignee has handled passes straight to the parent, so it returns exactly
 * the parent's results.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class NoCodeHistoricTaskInstanceEntityManagerImpl extends HistoricTaskInstanceEntityManagerImpl {

	public NoCodeHistoricTaskInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public String getEntityName() {
		return "wf_nocode_hitaskinst";
	}

	@Override
	public String getTableName() {
		return "t_wf_nocode_hitaskinst";
	}

	@Override
	public String getMultiLangTableName() {
		// Derived from the base table by adding "_l": "t_wf_nocode_hitaskinst_l".
		return "t_wf_nocode_hitaskinst_l";
	}

	@Override
	public String getSeparateStorageKey() {
		return SeparateStorageType.NOCODE.getKey();
	}

	@Override
	public Class<? extends HistoricTaskInstanceEntity> getManagedEntityClass() {
		return NoCodeHistoricTaskInstanceEntityImpl.class;
	}

	/**
	 * Returns the same class that getManagedEntityClass() reports, so the created and managed
	 * types agree.
	 */
	@Override
	public HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution) {
		return new NoCodeHistoricTaskInstanceEntityImpl(task, execution);
	}

	/**
	 * Forwards all nine arguments unchanged and in order. Paging (start, limit), the extra filter
	 * SQL with its parameter list, showType and orderBy are all interpreted by the parent.
	 */
	@Override
	public DynamicObjectCollection getNoCodeFlowHandledTasksByAssigneeid(String uid, String billType,
			String entityNumber, int start, int limit, String filterSql, String showType,
			List<Object> paramsList, String orderBy) {
		return super.getNoCodeFlowHandledTasksByAssigneeid(uid, billType, entityNumber, start, limit, filterSql,
				showType, paramsList, orderBy);
	}
}

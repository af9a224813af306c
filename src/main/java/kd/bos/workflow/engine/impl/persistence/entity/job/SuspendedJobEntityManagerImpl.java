/*
 * Keeps suspended jobs in wf_suspendedjob and keeps a per-execution count of them in step with
 * inserts and deletes. insert stores the row first; then, when counting is enabled globally and
 * for that execution, it loads the execution and raises its suspended job count by one. delete
 * lowers the count before removing the row. The finders query by execution, by process instance,
 * or by business key together with a set of handler types.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 挂起作业管理类（实体 wf_suspendedjob）：流程实例挂起时其作业移到这里，激活时移回
 */
public class SuspendedJobEntityManagerImpl extends AbstractEntityManager<SuspendedJobEntity> implements SuspendedJobEntityManager {

	public SuspendedJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends SuspendedJobEntity> getManagedEntityClass() {
		return SuspendedJobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_suspendedjob";
	}

	@Override
	public String getSelectFields() {
		// Unlike the timer job column list, these columns include active and leave out the lock
		// owner and lock expiry fields.
		return "id,jobType,exclusive,executionid,processinstanceid,processdefinitionid,retries,entityNumber,businessKey,"
				+ "operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,"
				+ "elementid,srcjobid,rootTraceNo,biztraceno,active";
	}

	@Override
	public void insert(SuspendedJobEntity jobEntity, boolean fireCreateEvent) {
		super.insert(jobEntity, fireCreateEvent);
		if (jobEntity.getExecutionId() != null && isExecutionRelatedEntityCountEnabledGlobally()) {
			// The cast requires the execution manager to return a CountingExecutionEntity for this
			// id.
			CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager().findById(jobEntity.getExecutionId());
			if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
				// For example, an execution with two suspended jobs shows three after this insert.
				executionEntity.setSuspendedJobCount(executionEntity.getSuspendedJobCount() + 1);
			}
		}
	}

	@Override
	public void delete(SuspendedJobEntity jobEntity, boolean fireDeleteEvent) {
		// A null job, or one without an execution, skips counting and still reaches super.delete.
		if (jobEntity != null && jobEntity.getExecutionId() != null && isExecutionRelatedEntityCountEnabledGlobally()) {
			CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager().findById(jobEntity.getExecutionId());
			if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
				// The count drops before the row is deleted, so an execution with one suspended
				// job goes to zero.
				executionEntity.setSuspendedJobCount(executionEntity.getSuspendedJobCount() - 1);
			}
		}
		super.delete(jobEntity, fireDeleteEvent);
	}

	@Override
	public List<SuspendedJobEntity> findJobsByExecutionId(Long executionId) {
		return findByQueryFilters(new QFilter[] { new QFilter("executionId", "=", executionId) });
	}

	@Override
	public List<SuspendedJobEntity> findJobsByProcessInstanceId(Long processInstanceId) {
		return findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
	}

	@Override
	public List<SuspendedJobEntity> findJobByMsgTypeAndBusKey(String[] cmdTypes, String businessKey) {
		// Null or empty handler types give an empty list without a query, so no empty in filter is
		// built.
		if (cmdTypes == null || cmdTypes.length == 0) {
			return new ArrayList<SuspendedJobEntity>(0);
		}
		return findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey),
				new QFilter("jobHandlerType", "in", cmdTypes) });
	}
}

/*
 * Manages timer jobs in wf_timerjob: creation, insertion with a per-execution timer count,
 * lookups, and selection of jobs ready to run. findTimerJobsToExecute reads the engine clock and
 * returns a page of due jobs whose lock is absent or expired, earliest first.
 * createAndCalculateNextTimer builds the follow-up job for a repeating timer but does not insert
 * it, so the caller decides whether to store it through insert. insert and delete adjust the
 * execution's timer job count when counting is enabled globally and for that execution.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.calendar.DurationBusinessCalendar;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 定时作业管理类（实体 wf_timerjob）
 */
public class TimerJobEntityManagerImpl extends AbstractEntityManager<TimerJobEntity> implements TimerJobEntityManager {

	/**
	 * Handler type that marks timer start jobs; findTimerStartJobsByProcessDefinitionKey uses it.
	 */
	private static final String TIMERSTART = "timer-start-event";

	public TimerJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends TimerJobEntity> getManagedEntityClass() {
		return TimerJobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_timerjob";
	}

	@Override
	public String getSelectFields() {
		// Includes the lock columns plus maxIterations and endDate, which the repeat logic reads.
		return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,retries,"
				+ "entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,"
				+ "createdate,modifydate,elementid,srcjobid,rootTraceNo,biztraceno,maxIterations,endDate";
	}

	@Override
	public TimerJobEntity create(String businessKey) {
		TimerJobEntity timerJob = create();
		// The business key is the only field set here, and the job is not inserted.
		timerJob.setBusinessKey(businessKey);
		return timerJob;
	}

	@Override
	public boolean insertTimerJobEntity(TimerJobEntity timerJobEntity) {
		// Fires the create event and returns true whenever insert returns normally.
		insert(timerJobEntity, true);
		return true;
	}

	@Override
	public void insert(TimerJobEntity jobEntity, boolean fireCreateEvent) {
		super.insert(jobEntity, fireCreateEvent);
		if (jobEntity.getExecutionId() != null && isExecutionRelatedEntityCountEnabledGlobally()) {
			CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager().findById(jobEntity.getExecutionId());
			if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
				// For example, an execution with one timer job shows two after this insert; the
				// count stays unchanged when counting is off for that execution.
				executionEntity.setTimerJobCount(executionEntity.getTimerJobCount() + 1);
			}
		}
	}

	@Override
	public void delete(TimerJobEntity jobEntity, boolean fireDeleteEvent) {
		// A null job, or one without an execution, skips counting but still goes to super.delete.
		if (jobEntity != null && jobEntity.getExecutionId() != null && isExecutionRelatedEntityCountEnabledGlobally()) {
			CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager().findById(jobEntity.getExecutionId());
			if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
				executionEntity.setTimerJobCount(executionEntity.getTimerJobCount() - 1);
			}
		}
		super.delete(jobEntity, fireDeleteEvent);
	}

	/**
	 * 已到期且未被锁定（或锁已过期）的定时作业，按到期时间先后
	 */
	@Override
	public List<TimerJobEntity> findTimerJobsToExecute(Page page) {
		// Both the due check and the lock check compare against this single instant from the
		// engine clock.
		Date now = getClock().getCurrentTime();
		// The lock condition is part of the query, so jobs still locked by other executors do not
		// fill the page.
		EntityQueryBuilder<TimerJobEntity> eb = createQueryBuilder().addFilters(new QFilter("duedate", "<=", now),
				new QFilter("lockExpirationTime", "is null", null).or(new QFilter("lockExpirationTime", "<=", now)))
				.orderBy("duedate asc").setStart(page.getFirstResult()).setLimit(page.getMaxResults());
		return findByQueryBuilder(eb, false);
	}

	@Override
	public List<TimerJobEntity> findJobsByTypeAndProcessDefinitionId(String type, Long processDefinitionId) {
		return findByQueryFilters(new QFilter[] { new QFilter("jobHandlerType", "=", type),
				new QFilter("processDefinitionId", "=", processDefinitionId) });
	}

	/**
	 * 流程定义键对应的流程定义上的定时启动作业
	 */
	@Override
	public List<TimerJobEntity> findTimerStartJobsByProcessDefinitionKey(String processDefinitionKey, String processEngineType) {
		// Delegates using the fixed timer start handler type.
		return findJobsByTypeAndProcessDefinitionKey(TIMERSTART, processDefinitionKey);
	}

	@Override
	public List<TimerJobEntity> findJobsByTypeAndProcessDefinitionKey(String jobHandlerType, String processDefinitionKey) {
		List<TimerJobEntity> result = new ArrayList<TimerJobEntity>();
		List<Long> procDefIds = new ArrayList<Long>();
		// Collects the ids of every process definition with this key before querying jobs by those
		// ids.
		for (kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity processDefinition : getProcessDefinitionEntityManager()
				.findByQueryFilters(new QFilter[] { new QFilter("key", "=", processDefinitionKey) })) {
			procDefIds.add(processDefinition.getId());
		}
		// When no definition is found, the query is skipped and an empty list is returned, so no
		// empty in filter is built.
		if (!procDefIds.isEmpty()) {
			result = findByQueryFilters(new QFilter[] { new QFilter("jobHandlerType", "=", jobHandlerType),
					new QFilter("processDefinitionId", "in", procDefIds) });
		}
		return result;
	}

	@Override
	public List<TimerJobEntity> findJobsByExecutionId(Long executionId) {
		// An empty execution id gives an empty list without querying.
		if (WfUtils.isEmpty(executionId)) {
			return new ArrayList<TimerJobEntity>(0);
		}
		return findByQueryFilters(new QFilter[] { new QFilter("executionId", "=", executionId) });
	}

	@Override
	public List<TimerJobEntity> findJobsByProcessInstanceId(Long processInstanceId, String jobHandlerType) {
		return findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId),
				new QFilter("jobHandlerType", "=", jobHandlerType) });
	}

	@Override
	public List<TimerJobEntity> findJobsByProcessInstanceId(Long processInstanceId) {
		return findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
	}

	@Override
	public List<TimerJobEntity> findJobsByBusinessKey(String businessKey, String jobHandlerType) {
		return findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey),
				new QFilter("jobHandlerType", "=", jobHandlerType) });
	}

	@Override
	public List<TimerJobEntity> findJobsByBusinessKeys(List<String> businessKeyList, String jobHandlerType) {
		// A key list that WfUtils.isEmptyForCollection reports as empty returns an empty list
		// before any in filter is built.
		if (WfUtils.isEmptyForCollection(businessKeyList)) {
			return new ArrayList<TimerJobEntity>(0);
		}
		return findByQueryFilters(new QFilter[] { new QFilter("businessKey", "in", businessKeyList),
				new QFilter("jobHandlerType", "=", jobHandlerType) });
	}

	/**
	 * 按重复表达式计算下一次到期时间，复制出新的定时作业；没有下一次（或已过结束时间）时返回 null
	 */
	@Override
	public TimerJobEntity createAndCalculateNextTimer(JobEntity timerEntity, VariableScope variableScope) {
		String repeat = timerEntity.getRepeat();
		// Without a repeat expression the timer does not recur, so null is returned.
		if (WfUtils.isEmpty(repeat)) {
			return null;
		}
		// The calendar resolves the repeat expression against the engine clock, with the job's
		// maxIterations passed along.
		Date nextDuedate = new DurationBusinessCalendar(getClock()).resolveDuedate(repeat, timerEntity.getMaxIterations());
		// For example, with endDate at 12:00 and a next due time of 12:30, the timer stops and
		// null is returned; a null endDate never stops it here.
		if (nextDuedate == null || (timerEntity.getEndDate() != null && nextDuedate.after(timerEntity.getEndDate()))) {
			return null;
		}
		// Lock owner and lock expiry are not among the fields copied to the new job.
		TimerJobEntity newTimer = create();
		newTimer.setJobHandlerConfiguration(timerEntity.getJobHandlerConfiguration());
		newTimer.setJobHandlerType(timerEntity.getJobHandlerType());
		newTimer.setJobType(timerEntity.getJobType());
		newTimer.setExclusive(timerEntity.isExclusive());
		newTimer.setRepeat(repeat);
		newTimer.setRetries(timerEntity.getRetries());
		newTimer.setEndDate(timerEntity.getEndDate());
		newTimer.setMaxIterations(timerEntity.getMaxIterations());
		newTimer.setExecutionId(timerEntity.getExecutionId());
		newTimer.setProcessInstanceId(timerEntity.getProcessInstanceId());
		newTimer.setProcessDefinitionId(timerEntity.getProcessDefinitionId());
		newTimer.setBusinessKey(timerEntity.getBusinessKey());
		newTimer.setEntityNumber(timerEntity.getEntityNumber());
		newTimer.setElementId(timerEntity.getElementId());
		newTimer.setDuedate(nextDuedate);
		// Only an ExecutionEntity scope is attached; any other scope leaves just the copied
		// execution id.
		if (variableScope instanceof ExecutionEntity) {
			newTimer.setExecution((ExecutionEntity) variableScope);
		}
		return newTimer;
	}
}

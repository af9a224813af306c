/*
 * Stores and looks up dead-letter jobs through the shared entity-manager base, filtering by
 * execution id or process instance id. Insert and delete keep the owning execution's dead-letter
 * job counter in step when related-entity counting is on. Insert adds one before the base insert,
 * and delete subtracts one after the base delete. Delete then dispatches its own ENTITY_DELETED
 * event. Running-job lookups restrict jobHandlerType to the running-job list from RuntimeUtil.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Arrays;
import java.util.List;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.DeadLetterJobsByExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.DeadLetterJobsByProcessInstanceIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

public class DeadLetterJobEntityManagerImpl extends AbstractEntityManager<DeadLetterJobEntity>
		implements DeadLetterJobEntityManager {

	/**
	 * Matchers that pick dead-letter jobs by execution id and by process instance id; the
	 * process-instance one is handed to getList in findRunningJobsByProcessInstanceId.
	 */
	protected CachedEntityMatcher<DeadLetterJobEntity> deadLetterByExecutionIdMatcher = new DeadLetterJobsByExecutionIdMatcher();
	protected CachedEntityMatcher<DeadLetterJobEntity> deadLetterByProcessInstanceIdMatcher = new DeadLetterJobsByProcessInstanceIdMatcher();

	public DeadLetterJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public DeadLetterJobEntity create(String dynObjTypeName) {
		return new DeadLetterJobEntityImpl(dynObjTypeName);
	}

	@Override
	public Class<? extends DeadLetterJobEntity> getManagedEntityClass() {
		return DeadLetterJobEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Full column list for loading a job; existRunningDeadLetterJob narrows its own query to
		// id alone because it only checks whether rows exist.
		return "id,jobType,exclusive,executionId,processInstanceId,processDefinitionId,exceptionMessage,entityNumber,"
				+ "businessKey,operation,errorCode,errorType,solution,exceptionStackMessage,duedate,repeat,jobHandlerType,"
				+ "jobHandlerConfiguration,createdate,modifydate,elementid,subject,entrabillname,keyversion,srcjobid,"
				+ "rootTraceNo,elementName,biztraceno,orgunitid,orgviewid,retries,processtype";
	}

	@Override
	public List<DeadLetterJobEntity> findJobsByExecutionId(final Long executionId) {
		EntityQueryBuilder eb = this.createQueryBuilder().addFilter("executionId", executionId);
		return this.findByQueryBuilder(eb);
	}

	@Override
	public List<DeadLetterJobEntity> findJobsByProcessInstanceId(final Long processInstanceId) {
		EntityQueryBuilder eb = this.createQueryBuilder().addFilter("processInstanceId", processInstanceId);
		return this.findByQueryBuilder(eb);
	}

	@Override
	public void insert(DeadLetterJobEntity jobEntity, boolean fireCreateEvent) {
		// The execution is fetched whenever the job names one, even if counting turns out to be
		// off; a job with no execution id skips counting and goes straight to the base insert.
		if (jobEntity.getExecutionId() != null) {
			ExecutionEntity execution = this.getExecutionEntityManager()
					.findById(jobEntity.getExecutionId());
			if (this.isExecutionRelatedEntityCountEnabledGlobally()) {
				CountingExecutionEntity countingExecutionEntity = (CountingExecutionEntity) execution;
				// Both the global switch and the execution's own flag must be on before the
				// counter moves, e.g. from 2 to 3.
				if (this.isExecutionRelatedEntityCountEnabled(countingExecutionEntity)) {
					countingExecutionEntity.setDeadLetterJobCount(countingExecutionEntity.getDeadLetterJobCount() + 1);
				}
			}
		}
		super.insert(jobEntity, fireCreateEvent);
	}

	@Override
	public void insert(DeadLetterJobEntity jobEntity) {
		// Without an explicit flag, the create event is fired.
		this.insert(jobEntity, true);
	}

	@Override
	public void delete(DeadLetterJobEntity jobEntity) {
		// The base delete runs with false passed, and this method dispatches ENTITY_DELETED itself
		// at the end, after the counter is adjusted.
		super.delete(jobEntity, false);

		// Unlike insert, the execution is loaded only when counting is enabled globally; the
		// counter then falls by one, e.g. from 3 to 2.
		if (jobEntity.getExecutionId() != null && this.isExecutionRelatedEntityCountEnabledGlobally()) {
			CountingExecutionEntity executionEntity = (CountingExecutionEntity) this.getExecutionEntityManager()
					.findById(jobEntity.getExecutionId());
			if (this.isExecutionRelatedEntityCountEnabled(executionEntity)) {
				executionEntity.setDeadLetterJobCount(executionEntity.getDeadLetterJobCount() - 1);
			}
		}

		// The delete event carries the deleted job.
		if (this.getEventDispatcher().isEnabled()) {
			this.getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, jobEntity));
		}
	}

	@Override
	public boolean existRunningDeadLetterJob(Long processInstanceId) {
		EntityQueryBuilder<DeadLetterJobEntity> eb = this.createQueryBuilder().setSelectFields("id")
				.addFilter("processInstanceId", processInstanceId)
				.addFilter("jobHandlerType", "in", RuntimeUtil.getRunningJobStr());
		List<DeadLetterJobEntity> rt = findByQueryBuilder(eb);
		// A null result and an empty result both mean no running dead-letter job exists for the
		// process instance.
		return rt != null && rt.size() > 0;
	}

	@Override
	public List<DeadLetterJobEntity> findRunningJobsByProcessInstanceId(Long processInstanceId) {
		EntityQueryBuilder<DeadLetterJobEntity> eb = this.createQueryBuilder()
				.addFilter("processInstanceId", processInstanceId).addFilter("jobHandlerType", "in",
						Arrays.asList(RuntimeUtil.getRunningJobStr()));
		// Goes through getList with the process-instance matcher and the id, rather than
		// findByQueryBuilder as the other lookups here do.
		return this.getList(eb, this.deadLetterByProcessInstanceIdMatcher, processInstanceId, true);
	}

}

/*
 * Builds failed jobs from dead-letter, timer or job entities, or from query rows for each, and
 * turns a failed job back into a JobEntity. The failed job can be given directly or by id. The
 * job-entity builders are deprecated.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface FailedJobEntityManager extends EntityManager<FailedJobEntity> {

	FailedJobEntity createFailedJobByDeadLetterJob(DeadLetterJobEntity deadLetterJobEntity);

	FailedJobEntity createFailedJobByDeadLetterJob(Row row);

	FailedJobEntity createFailedJobByTimerJob(final TimerJobEntity timerJob);

	FailedJobEntity createFailedJobByTimerJob(Row row);

	@Deprecated
	FailedJobEntity createFailedJobByJobEntity(final JobEntity job);

	@Deprecated
	FailedJobEntity createFailedJobByJobEntity(Row row);

	JobEntity getJobEntityFromFailedJob(Long failedJobId);

	JobEntity getJobEntityFromFailedJob(FailedJobEntity failedJobEntity);
}

/*
 * Keeps cached dead-letter jobs whose execution id equals the parameter; a job with no execution
 * id never matches.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;


import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;

public class DeadLetterJobsByExecutionIdMatcher extends CachedEntityMatcherAdapter<DeadLetterJobEntity> {

	@Override
	public boolean isRetained(DeadLetterJobEntity entity, Object param) {
		// param is the execution id itself.
		return entity.getExecutionId() != null && entity.getExecutionId().equals(param);
	}
}

/*
 * Keeps a cached dead-letter job whose process instance id equals the parameter itself, passed
 * bare rather than in a map; jobs with no instance id never match.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;

public class DeadLetterJobsByProcessInstanceIdMatcher extends CachedEntityMatcherAdapter<DeadLetterJobEntity>{
	@Override
	public boolean isRetained(DeadLetterJobEntity jobEntity, Object param) {
        return jobEntity.getProcessInstanceId()!=null && jobEntity.getProcessInstanceId().equals(param);
    }
}

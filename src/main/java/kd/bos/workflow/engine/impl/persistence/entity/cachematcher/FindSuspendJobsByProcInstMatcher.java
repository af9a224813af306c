/*
 * Keeps a cached suspended job whose process instance id equals the bare parameter; a job with no
 * instance id is never kept.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;

public class FindSuspendJobsByProcInstMatcher	extends CachedEntityMatcherAdapter<SuspendedJobEntity>{
	@Override
	public boolean isRetained(SuspendedJobEntity entity, Object param) {
        return entity.getProcessInstanceId() !=null && entity.getProcessInstanceId().equals(param);
    }
}

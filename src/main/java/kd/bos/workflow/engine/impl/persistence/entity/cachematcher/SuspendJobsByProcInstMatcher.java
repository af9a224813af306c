package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * @description 只保留未删除的作业，参数不参与匹配
 */
public class SuspendJobsByProcInstMatcher extends CachedEntityMatcherAdapter<JobEntity> {

	@Override
	public boolean isRetained(JobEntity entity, Object param) {
		// The parameter is ignored, so every job in the cache that is not deleted is retained.
		return !entity.isDeleted();
	}

}

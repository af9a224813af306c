package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * @description 只保留未删除且属于参数所指流程实例的作业
 */
public class SuspendJobsByProcInstMatcher extends CachedEntityMatcherAdapter<JobEntity> {

	@Override
	public boolean isRetained(JobEntity entity, Object param) {
		// Only jobs that are not deleted and belong to the given process instance are retained.
		return !entity.isDeleted() && param != null && entity.getProcessInstanceId() != null
				&& String.valueOf(entity.getProcessInstanceId()).equals(String.valueOf(param));
	}

}

/*
 * Cache filter that keeps a process configuration whose process definition id equals the
 * parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;

/**
 * @description 用来从缓存中获取流程配置实例的CachedEntityMatcher
 */
public class ProcessConfigByDefIdEntityMatcher extends CachedEntityMatcherAdapter<ProcessConfigEntity> {

	@Override
	public boolean isRetained(ProcessConfigEntity entity, Object param) {
		// The isNotEmpty check runs first, so equals is only called once WfUtils reports the
		// definition id as not empty; otherwise the entry is dropped.
		return WfUtils.isNotEmpty(entity.getProcDefId()) && entity.getProcDefId().equals(param);
	}

}

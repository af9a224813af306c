/*
 * Keeps a cached dynamic resource only when its process instance id and activity id are both set
 * and equal the processInstanceId and activityId entries of the parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

public class DynamicResourceByProcInstIdAndActivityIdEntityMatcher
		extends CachedEntityMatcherAdapter<DynamicResourceEntity> {
	@Override
	public boolean isRetained(DynamicResourceEntity dynamicResourceEntity, Object parameter) {
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) parameter;
		Object processInstanceId = params.get("processInstanceId");
		Object activityId = params.get("activityId");
		return dynamicResourceEntity.getProcessInstanceId() != null
				&& dynamicResourceEntity.getProcessInstanceId().equals(processInstanceId)
				&& dynamicResourceEntity.getActivityId() != null
				&& dynamicResourceEntity.getActivityId().equals(activityId);
	}
}

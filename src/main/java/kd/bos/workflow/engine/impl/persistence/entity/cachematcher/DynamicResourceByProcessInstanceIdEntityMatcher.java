/*
 * Keeps a cached dynamic resource whose process instance id equals the bare parameter; resources
 * lacking an instance id are never kept.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

public class DynamicResourceByProcessInstanceIdEntityMatcher
		extends CachedEntityMatcherAdapter<DynamicResourceEntity> {
	@Override
	public boolean isRetained(DynamicResourceEntity entity, Object parameter) {
		return entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(parameter);
	}
}

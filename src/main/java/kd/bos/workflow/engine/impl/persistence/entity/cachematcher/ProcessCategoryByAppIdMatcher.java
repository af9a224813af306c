/*
 * Cache filter that keeps a process category whose application id equals the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

/**
 * 
 * 根据appId获取ProcessCategory的CachedEntityMatcher
 */
public class ProcessCategoryByAppIdMatcher extends CachedEntityMatcherAdapter<ProcessCategoryEntity> {

	@Override
	public boolean isRetained(ProcessCategoryEntity entity, Object param) {
		// A category with no application id never matches, and a null parameter matches nothing
		// because equals(null) is false.
		return (entity.getApplicationId() != null && entity.getApplicationId().equals(param));
	}

}

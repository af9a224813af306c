/*
 * Keeps cached executions that are direct children of a given parent and that sit at one of a set
 * of activities.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Collection;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ExecutionsByParentExecutionIdAndActivityIdEntityMatcher extends CachedEntityMatcherAdapter<ExecutionEntity> {

	@Override
	public boolean isRetained(ExecutionEntity entity, Object param) {
		// The parameter must be a Map holding "parentExecutionId" and a collection under
		// "activityIds". A missing collection, or an execution without a parent or activity id,
		// means no match.
		Map<String, Object> paramMap = (Map<String, Object>) param;
		Object parentExecutionId = paramMap.get("parentExecutionId");
		Collection<String> activityIds = (Collection<String>) paramMap.get("activityIds");
		return entity.getParentId() != null && entity.getParentId().equals(parentExecutionId)
				&& entity.getActivityId() != null && activityIds != null && activityIds.contains(entity.getActivityId());
	}
}

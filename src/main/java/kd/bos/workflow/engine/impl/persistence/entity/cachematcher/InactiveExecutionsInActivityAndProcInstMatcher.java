/*
 * Filters cached execution entities. isRetained casts the parameter to a map and keeps an
 * execution only when it is inactive and both its non-null activity id and its non-null process
 * instance id equal the map's "activityId" and "processInstanceId" entries.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class InactiveExecutionsInActivityAndProcInstMatcher extends CachedEntityMatcherAdapter<ExecutionEntity> {

	@Override
	public boolean isRetained(ExecutionEntity entity, Object param) {
		// A null or non-map param fails at this cast or the get below. A missing key yields null,
		// which no non-null id equals, so nothing is retained.
		Map<String, Object> paramMap = (Map<String, Object>) param;
		Object activityId = paramMap.get("activityId");
		Object processInstanceId = paramMap.get("processInstanceId");
		return !entity.isActive() && entity.getActivityId() != null && entity.getActivityId().equals(activityId)
				&& entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(processInstanceId);
	}
}

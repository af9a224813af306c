/*
 * Keeps a cached comment whose process instance id and activity id equal the processInstanceId and
 * activityId entries of the parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class CommentsByProcInstIdAndActivityIdMatcher extends CachedEntityMatcherAdapter<CommentEntity>{
	@Override
	public boolean isRetained(CommentEntity entity, Object parameter) {
		// There is no instanceof check, so the parameter must be a Map or the cast throws
		// ClassCastException; a missing key makes equals fail.
		@SuppressWarnings("unchecked")
		Map<String, Object> paramMap = (Map<String, Object>) parameter;
		Object processInstanceId = paramMap.get("processInstanceId");
		Object activityId = paramMap.get("activityId");
		
		return entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(processInstanceId)
				&& entity.getActivityId() != null && entity.getActivityId().equals(activityId);
	}
}

/*
 * Keeps a cached comment by task id, and narrows by comment type only when the parameter map
 * supplies one.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class CommentsByTaskIdMatcher extends CachedEntityMatcherAdapter<CommentEntity> {

	@Override
	public boolean isRetained(CommentEntity entity, Object parameter) {
		@SuppressWarnings("unchecked")
		Map<String, Object> paramMap = (Map<String, Object>) parameter;
		Object taskId = paramMap.get("taskId");
		Object type = paramMap.get("type");
		// When WfUtils.isNotEmptyString rejects type, type plays no part, so every comment of the
		// task is kept whatever its type.
		if(WfUtils.isNotEmptyString(type)) {
			return entity.getTaskId() != null && entity.getTaskId().equals(taskId) 
					&& entity.getType() != null && entity.getType().equals(type);  
		}
		return entity.getTaskId() != null && entity.getTaskId().equals(taskId); 
	}



}

/*
 * Keeps a cached task only when its execution id is non-null and equal to the parameter, so a null
 * param matches no task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;


import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class TasksByExecutionIdMatcher extends CachedEntityMatcherAdapter<TaskEntity> {

	@Override
	public boolean isRetained(TaskEntity entity, Object param) {
		// param is the execution id itself.
		return entity.getExecutionId() != null && entity.getExecutionId().equals(param);
	}
}

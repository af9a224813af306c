package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;


import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Same process instance filter as ExecutionByProcessInstanceMatcher plus a non-null parent id, so
 * the two differ only by executions without a parent.
 */
public class ExecutionsByProcessInstanceIdEntityMatcher extends CachedEntityMatcherAdapter<ExecutionEntity> {

	@Override
	public boolean isRetained(ExecutionEntity entity, Object param) {
		// Child executions of the process instance only, not the process instance execution itself.
		return entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(param)
				&& entity.getParentId() != null;
	}
}

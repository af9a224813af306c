/*
 * Keeps cached executions whose root process instance id equals the parameter; executions with no
 * root id are dropped.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;


import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ExecutionsByRootProcessInstanceMatcher extends CachedEntityMatcherAdapter<ExecutionEntity> {

	@Override
	public boolean isRetained(ExecutionEntity entity, Object param) {
		return entity.getRootProcessInstanceId() != null && entity.getRootProcessInstanceId().equals(param);
	}
}

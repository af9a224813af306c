package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;


import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Keeps every cached execution of one process instance; executions with a null process instance id
 * never match, even for a null param.
 */
public class ExecutionByProcessInstanceMatcher extends CachedEntityMatcherAdapter<ExecutionEntity> {

	@Override
	public boolean isRetained(ExecutionEntity entity, Object param) {
		// param is the process instance id; the process instance execution itself is kept too.
		return entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(param);
	}
}

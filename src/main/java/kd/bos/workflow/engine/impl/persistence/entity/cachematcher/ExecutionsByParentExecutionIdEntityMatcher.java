/*
 * Keeps a cached execution whose parent id passes WfUtils.isNotEmpty and equals the bare
 * parameter, so executions without a parent id never match.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ExecutionsByParentExecutionIdEntityMatcher extends CachedEntityMatcherAdapter<ExecutionEntity> {

	@Override
	public boolean isRetained(ExecutionEntity entity, Object parameter) {
		return WfUtils.isNotEmpty(entity.getParentId()) && entity.getParentId().equals(parameter);
	}
}

/*
 * Cache filter that keeps the execution whose super execution id equals the parameter; it is also
 * declared as a SingleCachedEntityMatcher.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.SingleCachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * @description 根据父执行id查找子流程实例的执行
 */
public class SubProcessInstanceExecutionBySuperExecutionIdMatcher extends CachedEntityMatcherAdapter<ExecutionEntity>
		implements SingleCachedEntityMatcher<ExecutionEntity> {

	@Override
	public boolean isRetained(ExecutionEntity executionEntity, Object parameter) {
		// The parameter must not be null, since equals is called on it for every execution that
		// has a super execution id; executions without one are skipped before that call.
		return executionEntity.getSuperExecutionId() != null && parameter.equals(executionEntity.getSuperExecutionId());
	}

}

/*
 * Keeps a cached variable instance only when its execution id is non-null and equal to the
 * parameter. Variables with a null execution id never match, and a null param matches nothing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;


import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;

public class VariableByExecutionIdMatcher extends CachedEntityMatcherAdapter<VariableInstanceEntity> {

	@Override
	public boolean isRetained(VariableInstanceEntity entity, Object param) {
		// param is the execution id itself.
		return entity.getExecutionId() != null && entity.getExecutionId().equals(param);
	}
}

/*
 * Cache filter that keeps top-level executions, those with no parent id, whose process definition
 * id equals the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * @description 根据流程定义id获取流程实例Matcher
 */
public class ProcessInstancesByProcessDefinitionMatcher extends CachedEntityMatcherAdapter<ExecutionEntity> {

	@Override
	public boolean isRetained(ExecutionEntity entity, Object parameter) {
		// The null-parent test drops child executions; e.g. for definition X with one parentless
		// execution and two children pointing to it, only the parentless one matches.
		return entity.getParentId() == null
				&& (entity.getProcessDefinitionId() != null && entity.getProcessDefinitionId().equals(parameter));
	}

}

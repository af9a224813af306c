/*
 * Cache filter that keeps process definition info whose process definition id equals the
 * parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;

public class ProcessDefinitionInfoMatcher extends CachedEntityMatcherAdapter<ProcessDefinitionInfoEntity> {

	@Override
	public boolean isRetained(ProcessDefinitionInfoEntity entity, Object processDefinitionId) {
		// equals is called on the parameter, so a null parameter is rejected up front, while an
		// entity whose id is null simply compares unequal.
		return processDefinitionId != null && processDefinitionId.equals(entity.getProcessDefinitionId());
	}
	
}

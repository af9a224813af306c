/*
 * Keeps a cached dynamic config scheme whose procDefId equals a Long parameter; any other
 * parameter, including null or an Integer with the same number, keeps nothing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

public class DynamicConfigSchemeByProcDefIdMatcher extends CachedEntityMatcherAdapter<DynamicConfigSchemeEntity> {
	
	@Override
	public boolean isRetained(DynamicConfigSchemeEntity entity, Object param) {
		if (param instanceof Long) {
			Long procDefId = (Long) param;
			return procDefId.equals(entity.getProcDefId());
		}
		return false;
	}
	
}

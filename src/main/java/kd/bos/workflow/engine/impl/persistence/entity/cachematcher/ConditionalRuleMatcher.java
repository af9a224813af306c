/*
 * Keeps a cached conditional rule when a Map parameter matches it on procdefid, type and
 * elementid; a non-Map parameter keeps nothing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class ConditionalRuleMatcher extends CachedEntityMatcherAdapter<ConditionalRuleEntity> {

	@Override
	public boolean isRetained(ConditionalRuleEntity entity, Object param) {
		if(param instanceof Map) {
			Map<String,Object> paramMap=(Map<String, Object>)param;
			// The casts require procdefid to be a Long and the other two entries to be Strings;
			// any other value type throws ClassCastException.
			Long procDefId = (Long)paramMap.get("procdefid");
			String type = (String)paramMap.get("type");
			String elementId = (String)paramMap.get("elementid");
			return procDefId!=null && procDefId.equals(entity.getProcdefid()) && type!=null && type.equals(entity.getType())
					&& elementId!=null && elementId.equals(entity.getElementid());
		}
		return false;
	}

}

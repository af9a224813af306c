/*
 * Keeps a cached bill dynamic-info entity only when a Map parameter carries processDefinitionId
 * and activityId that both equal the entity's own; a non-Map parameter keeps nothing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillDynInfoEntity;

public class BillDynInfoMatcher extends CachedEntityMatcherAdapter<BillDynInfoEntity> {

	
	
	@Override
	public boolean isRetained(BillDynInfoEntity entity, Object param) {
		if(param instanceof Map){
			Map<String,Object> paramMap=(Map<String, Object>) param;
		    Object processDefinitionId=paramMap.get("processDefinitionId");
		    Object activityId=paramMap.get("activityId");
		    
		    // A key absent from the map fails the match, and equals also requires the same type,
		    // so an Integer 5 never matches a Long 5.
		    return processDefinitionId!=null && processDefinitionId.equals(entity.getProcessDefinitionId()) &&
		    		activityId!=null && activityId.equals(entity.getActivityId());
		}	
		return false;
	}

	

	
}

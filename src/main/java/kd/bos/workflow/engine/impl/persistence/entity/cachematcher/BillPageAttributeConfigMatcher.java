/*
 * Keeps a cached page-attribute configuration only when a Map parameter matches the entity on
 * process definition id, task definition key and page number, all three required.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

public class BillPageAttributeConfigMatcher extends CachedEntityMatcherAdapter<BillPageAttributeConfigEntity> {

	@Override
	public boolean isRetained(BillPageAttributeConfigEntity entity, Object param) {
		if(param instanceof Map){
			Map<String,Object> paramMap=(Map<String, Object>) param;
			// Keys here are lower case, and the page number key comes from ManagementConstants; a
			// map built with other spellings matches nothing.
			Object processdefinitionid=paramMap.get("processdefinitionid");
			Object taskdefinitionkey=paramMap.get("taskdefinitionkey");
			Object pagenumber=paramMap.get(ManagementConstants.PAGENUMBER);
		    
		    return processdefinitionid!=null && processdefinitionid.equals(entity.getProcessdefinitionid()) &&
		    		taskdefinitionkey!=null && taskdefinitionkey.equals(entity.getTaskdefinitionkey()) && 
		    		pagenumber!=null && pagenumber.equals(entity.getPagenumber());
		}	
		return false;
	}
}

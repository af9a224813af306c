/*
 * Loads and deletes bill page attribute configuration records for a process definition, optionally
 * narrowed by task definition key and page number. A lookup builds an EntityQueryBuilder and a
 * parallel filter map holding the same criteria. It passes both to the inherited getList, together
 * with condRuleMatcher and the caller's checkCache flag. Deletions pass QFilter conditions to
 * deleteByFilters. The managed class and entity name returned here tie all of these operations to
 * BillPageAttributeConfigEntityImpl records.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.BillPageAttributeConfigMatcher;

@Deprecated
public class BillPageAttributeConfigEntityManagerImpl extends AbstractEntityManager<BillPageAttributeConfigEntity> implements BillPageAttributeConfigEntityManager {

	public static final String PROCESSDEFINITIONID = "processdefinitionid";

	public BillPageAttributeConfigEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	/**
	 * Matcher passed to getList on every lookup, alongside the filter map.
	 */
	protected CachedEntityMatcher<BillPageAttributeConfigEntity> condRuleMatcher = new BillPageAttributeConfigMatcher();

	@Override
	public Class<? extends BillPageAttributeConfigEntity> getManagedEntityClass() {
		return BillPageAttributeConfigEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "id,number,pagenumber,fieldnumber,hide,modify,processdefinitionid,taskdefinitionkey,name,pagename,fieldname,creatorid,modifierid,createdate,modifydate";
	} 
	
	@Override
	public String getEntityName() {
		return "wf_billpageattrcfgmodel";
	}
	
	@Override
	public List<BillPageAttributeConfigEntity> findEntitysByProcdefidAndTaskdefid(Long processDefinitionId, String activityId,  String pageNumber, boolean checkCache) {
		// A null process definition id returns a new empty list at once, without building a query
		// or consulting the cache.
		if(processDefinitionId == null) {
			return new ArrayList<BillPageAttributeConfigEntity>();
		}
		// Every criterion added to qb is mirrored into this map. When adding a filter, keep the
		// two in step, since both are handed to getList.
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put(PROCESSDEFINITIONID, processDefinitionId);
		filters.put("taskdefinitionkey", activityId);
	    EntityQueryBuilder<BillPageAttributeConfigEntity> qb = createQueryBuilder()
	    		.addFilter(PROCESSDEFINITIONID, processDefinitionId)
	    		.addFilter("taskdefinitionkey", activityId);
	    // With no page number the page filter is skipped, so results cover every page for that
	    // process definition and task key.
	    if(null != pageNumber) {
	    	filters.put(ManagementConstants.PAGENUMBER, pageNumber);
	    	qb.addFilter(ManagementConstants.PAGENUMBER, pageNumber);
	    }
		return getList(qb, condRuleMatcher, filters, checkCache);
	}
	
	@Override
	public void deleteByprocdeId(Long procdefid) {
		// Removes every row of the process definition, whatever its task key or page.
		QFilter qf=new QFilter(PROCESSDEFINITIONID, "=", procdefid);
		deleteByFilters(new QFilter[]{qf});
	}
	
	@Override
	public void deleteEntitysByProcdefidAndTaskdefid(Long procdefid, String actid) {
		QFilter qf1=new QFilter(PROCESSDEFINITIONID, "=", procdefid);
		// The task-key filter is passed together with the process definition filter, so unlike
		// deleteByprocdeId the task key also limits which rows are deleted.
		QFilter qf2=new QFilter("taskdefinitionkey", "=", actid);
		QFilter[] filters = {qf1,qf2};
		deleteByFilters(filters);
	}

}

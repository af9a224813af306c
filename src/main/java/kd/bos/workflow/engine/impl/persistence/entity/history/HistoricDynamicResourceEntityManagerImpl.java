/*
 * Manages history dynamic resources kept in table "t_wf_hidynresource", whose localized text lives
 * in "t_wf_hidynresource_l", under entity "wf_hidynamicresource". create only builds an in-memory
 * entity from a runtime resource. findByProcessInstanceId reads through getList with a cache
 * matcher, while findByActivityInstId queries directly and keeps the first row.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HistoricDynResourceByProcessInstanceIdEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;

/**
 * 流程历史动态资源数据业务处理实现类
 * 继承于AbstractEntityManager抽象类
 */
public class HistoricDynamicResourceEntityManagerImpl extends AbstractEntityManager<HistoricDynamicResourceEntity> implements HistoricDynamicResourceEntityManager {
	
    /**
     * Passed to getList together with the process instance id in findByProcessInstanceId.
     */
    protected CachedEntityMatcher<HistoricDynamicResourceEntity> hisDynResourceByProcessInstanceIdMatcher = new HistoricDynResourceByProcessInstanceIdEntityMatcher();
	
	public HistoricDynamicResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}
	
	@Override
	public Class<? extends HistoricDynamicResourceEntity> getManagedEntityClass() {
		return HistoricDynamicResourceEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
	    // Also loads endTime, durationInMillis and deletereason, which the copy constructor does
	    // not set.
	    return "id,name,content,processInstanceId,processDefinitionId,activityId,activityInstanceId,endTime,durationInMillis,deletereason,createDate,modifyDate,type,ownerId,taskId";
	}

	@Override
	public HistoricDynamicResourceEntity create(DynamicResourceEntity dynamicResource) {
		// Nothing is written here; the caller has to persist the returned entity.
		return  new HistoricDynamicResourceEntityImpl(dynamicResource);
	}
	/**
	 *根据流程实例主键获取动态资源列表
	 *	
	 * @param processInstanceId
	 *            输入参数：流程实例ID
	 */
	@Override
	public List<HistoricDynamicResourceEntity> findByProcessInstanceId(Long processInstanceId) {
		// Sorted by createDate ascending, so the earliest resource of the instance comes first.
		EntityQueryBuilder eb = createQueryBuilder()
				.addFilter("processInstanceId", processInstanceId).orderBy("createDate asc");
		return getList(eb, hisDynResourceByProcessInstanceIdMatcher, processInstanceId, true);
	}
	
	/**
	 *根据流程实例主键和节点实例主键获取第一条动态资源
	 *	
	 * @param processInstId
	 *            输入参数：流程实例ID
	 * @param activityInstId
	 *            输入参数：节点实例ID
	 */
	@Override
	public HistoricDynamicResourceEntity findByActivityInstId(Long processInstId, Long activityInstId) {
		EntityQueryBuilder<HistoricDynamicResourceEntity> eb = createQueryBuilder()
				.addFilter("processInstanceId", processInstId)
				.addFilter("activityInstanceId", activityInstId);
		List<HistoricDynamicResourceEntity> entities = findByQueryBuilder(eb);
		// A null or empty result gives null; if several rows share both ids, the first one is
		// used, and no order is set to decide which.
		return entities != null && !entities.isEmpty() ? entities.get(0) : null;
	}
	
	@Override
	public String getEntityName() {
		return "wf_hidynamicresource";
	}

	@Override
	public String getTableName() {
		return "t_wf_hidynresource";
	}

	@Override
	public String getMultiLangTableName() {
		return "t_wf_hidynresource_l";
	}

}

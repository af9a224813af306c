/*
 * Stores workflow process models and keeps the data tied to them in step. Inserting or updating a
 * model also rewrites its app relation rows, and deleting one also removes the resources
 * referenced by its BPMN, PNG and graph ids and its relations. The app ids for those relations
 * come from parsing the model's BPMN JSON resource and mapping the main process bill and each user
 * task entity to a business app. Queries either go through the inherited query builder or load raw
 * DynamicObject records, and one of them is limited to a category and its child categories.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ModelEntityByIdMatcher;

/**
 * @see ModelEntityManager
 */
public class ModelEntityManagerImpl extends AbstractEntityManager<ModelEntity> implements ModelEntityManager {

    /**
     * Passed with the requested ids to findByQueryBuilder in findModelEntitiesByIds; this manager
     * uses it nowhere else.
     */
    private CachedEntityMatcher<ModelEntity> byIdMatcher = new ModelEntityByIdMatcher();
    
    public ModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ModelEntity> getManagedEntityClass() {
        return ModelEntityImpl.class;
    }

    /**
     * Comma-separated column list used as the select list when getModelByProcessCategoryId loads
     * raw records.
     */
    public String getSelectFields() {
        return "id, key, name, description, orgunitid, entrabill, entrabillid, categoryid, version, deploymentid, " + 
                "bpmnxmlid, pngid, graphid, operation, parentprocid, type, publish, creatorid, createdate, modifierid, modifydate, discard, " + 
                "applicationid,businessid,orgviewid,template,templatenumber,templateversion,primarysubprocess";
    }
    
    /**
     * The row is inserted first so the model id exists before insertRelation writes relation rows
     * keyed by it.
     */
    public void insert(ModelEntity entity) {
        super.insert(entity);
        insertRelation(entity);
    }

    /**
     * The modify date is stamped before update so the stored row carries the new time, and the
     * relations are then rebuilt from the possibly changed BPMN resource.
     */
    public void updateModel(ModelEntity updatedModel) {
        updatedModel.setModifyDate(getClock().getCurrentTime());
        update(updatedModel);
        updateRelation(updatedModel);
    }

    /**
     * The model is looked up first because its resource ids and id are needed after the row itself
     * is removed.
     */
    public void delete(Long modelId) {
        ModelEntity modelEntity = findById(modelId);
        super.delete(modelEntity);

        // With no model found there are no resource ids to follow, so the cleanup below is
        // skipped.
        if (modelEntity == null) {
            return;
        }

        deleteEditorSource(modelEntity);
        deleteEditorSourceExtra(modelEntity);
        deleteEditorSourceGraph(modelEntity);
        
        deleteRelation(modelEntity);
    }

    /**
     * Each of the three resource deletes runs only when its id is non-empty, so a model saved
     * without that resource goes through delete without a resource lookup.
     */
    public void deleteEditorSource(ModelEntity model) {
        if (WfUtils.isNotEmpty(model.getBPMNXMLID())){
            processEngineConfiguration.getResourceEntityManager().delete(model.getBPMNXMLID());
        }
    }

    public void deleteEditorSourceExtra(ModelEntity model) {
        if (WfUtils.isNotEmpty(model.getPNGID())){
            processEngineConfiguration.getResourceEntityManager().delete(model.getPNGID());
        }
    }

    public void deleteEditorSourceGraph(ModelEntity model) {
        if (WfUtils.isNotEmpty(model.getGraphId())){
            processEngineConfiguration.getResourceEntityManager().delete(model.getGraphId());
        }
    }

    public byte[] findEditorSourceByModelId(Long modelId) {
        byte[] source = new byte[0];
        ModelEntity model = findById(modelId);
        if (model != null && model.getBPMNXMLID() != null) {
            return source;
        }
        return source;
    }

    public byte[] findEditorSourceExtraByModelId(Long modelId) {
        byte[] source = new byte[0];
        ModelEntity model = findById(modelId);
        if (model != null && model.getPNGID() != null) {
            return source;
        }
        return source;
    }
    
    /**
     * Filters by id with "in"; a null fields value keeps the builder's default select list instead
     * of a custom one.
     */
    @SuppressWarnings("unchecked")
    public List<ModelEntity> findModelEntitiesByIds(Collection<Long> modelIds, String fields) {
        EntityQueryBuilder<ModelEntity> queryBuilder = createQueryBuilder()
            .addFilter("id", "in", modelIds);

        if (fields != null) {
            queryBuilder.setSelectFields(fields);
        }
        
        return findByQueryBuilder(queryBuilder, byIdMatcher, modelIds, true);
    }

    /**
     * Returns every model row whose key equals the given key, so a key with several versions gives
     * several entries.
     */
    public List<ModelEntity> findModelsByKey(String key) {
        EntityQueryBuilder eb = createQueryBuilder().addFilter(
                "key",
                key);
        return findByQueryBuilder(eb);
    }
    
    /**
     * Hands the caller's filters straight to the inherited filter query, with no select list of
     * its own.
     */
    public List<ModelEntity> findModelEntitysByQFilters(QFilter[] filters) {
        return findByQueryFilters(filters);
    }
    
    private void insertRelation(ModelEntity entity) {
        updateRelation(entity);
    }
    
    /**
     * Relations are replaced, not merged: all rows for the model are deleted, then one row is
     * inserted per app id. Running it twice therefore leaves no duplicates, and a model whose apps
     * changed loses its stale rows.
     */
    private void updateRelation(ModelEntity entity) {
        processEngineConfiguration.getAppModelRelationEntityManager().deleteByModelId(entity.getId());
        
        // May be empty when the BPMN resource is missing or fails to parse, in which case the
        // model ends up with no relations.
        Set<String> appIds = getModelRelationAppIds(entity);
        for(String appId : appIds) {
            AppModelRelationEntityImpl relation = getAppModelRelationEntity(entity, appId);
            processEngineConfiguration.getAppModelRelationEntityManager().insert(relation);
        }
    }
    
    /**
     * Skipped for an empty id, since no relation rows can be keyed by it.
     */
    private void deleteRelation(ModelEntity model) {
        if (WfUtils.isNotEmpty(model.getId())){
            processEngineConfiguration.getAppModelRelationEntityManager().deleteByModelId(model.getId());
        }
    }
    
    /**
     * Returns null when the bill has no business app, so callers can skip adding a relation for
     * it.
     */
    private String getAppIdByBillId(String billId) {
        DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(billId);
        if (dynamicObject == null) {
            logger.warn("获取流程模型单据所属的应用分类错误。");
            return null;
        }
        
        return (String) dynamicObject.get("id");
    }
    
    /**
     * Every relation built here has type "model" and links this model id to one app id.
     */
    private AppModelRelationEntityImpl getAppModelRelationEntity(ModelEntity model , String appId) {
        AppModelRelationEntityImpl relation = new AppModelRelationEntityImpl();
        relation.setModelId(model.getId());
        relation.setAppId(appId);
        relation.setType("model");
        return relation;
    }
    
    /**
     * Collects the distinct app ids used by the model, starting with the main process's bill and
     * then each user task's entity. The HashSet merges repeats, so a bill and two tasks that all
     * belong to one app give one id. Any exception is logged and the ids gathered so far are
     * returned, so a parse failure never stops the save.
     */
    private Set<String> getModelRelationAppIds(ModelEntity model){
        Set<String> appIds = new HashSet<>();
        
        try {
            Long resourceId = model.getBPMNXMLID();
            // No BPMN resource id means there is nothing to parse, so an empty set is returned.
            if (WfUtils.isEmpty(resourceId)) {
                return appIds;
            }
            
            ResourceEntity resourceEntity = processEngineConfiguration.getResourceEntityManager().findById(resourceId);
            if (resourceEntity == null) {
                return appIds;
            }
            
            String modelJson = resourceEntity.getData();
            // The resource data is BPMN stored as JSON, so it is parsed into a tree and then
            // converted to a model before the process can be read.
            JsonNode jsonNode = new ObjectMapper().readTree(modelJson);
            BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
            
            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
            
            String appId = getAppIdByBillId(process.getEntraBillId());
            if (appId != null ) {
                appIds.add(appId);
            }
            
            // A null or empty task list ends the scan with only the main bill's app id, if one was
            // found.
            List<UserTask> userTasks = process.findFlowElementsOfType(UserTask.class);
            if (userTasks == null || userTasks.size() == 0) {
                return appIds;
            }
            
            for (UserTask userTask : userTasks) {
                appId = getAppIdByBillId(userTask.getEntityId());
                if (appId != null ) {
                    appIds.add(appId);
                }
            }
        } catch (Exception e) {
            // Swallowed here, so insert and updateModel still finish with whatever app ids were
            // collected.
            logger.error("更新阶段解析单据对应的应用Id出错",e);
        }
        
        return appIds;
    }
    
    /**
     * Resolves the model's category from its bill's app. If the app has a category, that id is
     * used. Otherwise the app's cloud category is looked up, a non-leaf root category is created
     * for the cloud if none is found, and a leaf category for the app is created under it. The
     * result is stored on the model.
     */
    @Deprecated
    private void procateOperation(ModelEntity model) {
        // 绑定的分类相关逻辑(应用--云)
        String billId = model.getEntraBillId();
        // A blank bill id leaves the model's category unchanged.
        if (!StringUtils.isBlank(billId)) {
            Long pAppId = null;
            Long pCloudId = null;

            DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(billId);
            // A bill with no business app also leaves the category unchanged.
            if (dynamicObject == null) {
                return;
            }

            String appId = (String) dynamicObject.get("id");

            // 获取分类
            Long appProcateId = processEngineConfiguration.getProcessCategoryEntityManager().getProcateIdByApplicationId(appId);

            Long tempId = appProcateId == null ? null : appProcateId;

            if (StringUtils.isNotBlank(tempId)) {
                // 应用存在分类
                pAppId = tempId;
            } else {
                // 应用不存在分类

                // 不存在应用依赖云分类是否存在
                String cloudId = (String) dynamicObject.get("bizcloud.id");

                // 获取云的分类
                Long cloudProcateId = processEngineConfiguration.getProcessCategoryEntityManager().getProcateIdByApplicationId(cloudId);

                tempId = cloudProcateId == null ? null : cloudProcateId;

                if (StringUtils.isNotBlank(tempId)) {
                    // 存在云分类
                    pCloudId = tempId;
                } else {
                    // 不存在云分类，需新增
                    DynamicObject cloudInfo = (DynamicObject) dynamicObject.get("bizcloud");
                    // The cloud category is created with no parent and as a non-leaf, so the app
                    // category created next can hang under it.
                    pCloudId = insertProcessCategory(cloudInfo, false, null);

                }

                // 新增应用分类
                pAppId = insertProcessCategory(dynamicObject, true, pCloudId);
            }

            // pAppId is set on both branches, either the found app category or the newly created
            // one.
            model.setCategory(pAppId);
        }
    }

    @Deprecated
    private Long insertProcessCategory(DynamicObject dynamicObject, boolean isLeaf, Long parentId) {

        ProcessCategoryEntity procateEntity = new ProcessCategoryEntityImpl();
        procateEntity.setILocaleStringName(dynamicObject.getLocaleString("name"));

        if (isLeaf) {
            procateEntity.setDescription(dynamicObject.get("description").toString());
        } else {
            procateEntity.setDescription("");
        }

        procateEntity.setNumber((String) dynamicObject.get("number"));
        procateEntity.setApplicationId((String) dynamicObject.get("id"));
        procateEntity.setLeaf(isLeaf);
        procateEntity.setParentId(parentId);
        procateEntity.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
        procateEntity.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
        processEngineConfiguration.getProcessCategoryEntityManager().insert(procateEntity);

        return procateEntity.getId();
    }

	@Override
	public DynamicObject[] getModelByIds(Long[] modelIds) {
		// A null or empty id array returns an empty result without calling the loader.
		if(modelIds== null
				|| modelIds.length == 0){
			return new DynamicObject[0];
		}
		return BusinessDataServiceHelper.load(modelIds, EntityMetadataCache.getDataEntityType(getEntityName()));
	}

    @Override
    public DynamicObject[] getModelByProcessCategoryId(Long processCategoryId) {
        // A null or zero category id yields no models.
        if (processCategoryId == null || processCategoryId == 0){
            return new DynamicObject[0];
        }

        QFilter filter = null;

        ProcessCategoryEntityManager processCategoryEntityManager = processEngineConfiguration.getProcessCategoryEntityManager();
        Long rootId = processCategoryEntityManager.getRootEntity().getId();
        // The root is the single top-level category, so asking for it means all models outside the
        // root category itself.
        if(processCategoryId.equals(rootId)) {
            // 根目录：查询分类不是根目录本身的模型
            filter = new QFilter("categoryid", "not in", new Long[]{processCategoryId});
        }else{
            //如果目录不是根目录，即可以获取自己和子目录的数据
            List<ProcessCategoryEntity> processCategoryEntities = processEngineConfiguration.getRepositoryService()
                    .getProcateByParentId(processCategoryId);
            // For category 10 with children 11 and 12, ids becomes [11, 12, 10]: one extra slot
            // keeps the category's own id after its children.
            if (processCategoryEntities != null && processCategoryEntities.size() > 0){
                Long[] ids = new Long[processCategoryEntities.size() + 1];
                int i = 0;
                for (ProcessCategoryEntity processCategoryEntity : processCategoryEntities) {
                    ids[i] = processCategoryEntity.getId();
                    i++;
                }
                ids[i] = processCategoryId;

                filter = new QFilter("categoryid", "in", ids);
            }else{
                // With no child categories, only models filed directly in this category match.
                filter = new QFilter("categoryid", "=", processCategoryId);
            }
        }

        // Loads raw records with the column list from getSelectFields, not ModelEntity objects.
        return BusinessDataServiceHelper.load(getEntityName(), getSelectFields(), new QFilter[]{filter});
    }

}

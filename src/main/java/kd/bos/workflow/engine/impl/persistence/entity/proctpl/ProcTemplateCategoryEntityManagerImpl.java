/*
 * Queries and builds process-template category entities on top of AbstractEntityManager, with
 * ProcTemplateCategoryEntityImpl as the managed class. The inherited createQueryBuilder,
 * findByQueryBuilder and create do the persistence work. Each finder builds one query with filters
 * and an order. createProcTemplateCategory only copies fields from a given object into a new
 * entity and runs no query.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcTemplateCategoryEntityManagerImpl extends AbstractEntityManager<ProcTemplateCategoryEntity>
        implements ProcTemplateCategoryEntityManager {


    public ProcTemplateCategoryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcTemplateCategoryEntity> getManagedEntityClass() {
        return ProcTemplateCategoryEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Yields
        // createDate,modifyDate,name,number,parent,creatorid,modifierid,processtype,applicationid.
        // The nine placeholders match the nine arguments, so adding a field means adding both.
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "createDate",
                "modifyDate",
                ProcTemplateCategoryEntityConstants.NAME,
                ProcTemplateCategoryEntityConstants.NUMBER,
                ProcTemplateCategoryEntityConstants.PARENT,
                ProcTemplateCategoryEntityConstants.CREATORID,
                ProcTemplateCategoryEntityConstants.MODIFIERID,
                ProcTemplateCategoryEntityConstants.PROCESSTYPE,
                ProcTemplateCategoryEntityConstants.APPLICATIONID);
    }

    @Override
    public List<ProcTemplateCategoryEntity> findAllProcTemplateCategories(String selectProperties) {
        // Two != filters drop the category whose id is CATEGORY_NOCODE and every category whose
        // parent is that id. Rows come back in ascending id order. Unlike the lookup by
        // application id, selectProperties goes to setSelectFields even when it is null.
        String orderBy = String.format("%s ASC", "id");
        EntityQueryBuilder<ProcTemplateCategoryEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("id", "!=", ProcTemplateCategoryEntityConstants.CATEGORY_NOCODE);
        queryBuilder.addFilter(ProcTemplateCategoryEntityConstants.PARENT, "!=", ProcTemplateCategoryEntityConstants.CATEGORY_NOCODE);
        queryBuilder.setSelectFields(selectProperties).orderBy(orderBy);
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public ProcTemplateCategoryEntity createProcTemplateCategory(DynamicObject dynamicObject) {
        // Only id, number, name and parent are copied, and the parent id is read from the
        // parent_id key, not from parent. Process type, application id, creator and modifier stay
        // as create() left them.
        ProcTemplateCategoryEntity procTemplateCategoryEntity = create();
        procTemplateCategoryEntity.setId(dynamicObject.getLong("id"));
        procTemplateCategoryEntity.setNumber(dynamicObject.getString(ProcTemplateCategoryEntityConstants.NUMBER));
        procTemplateCategoryEntity.setName(dynamicObject.getLocaleString(ProcTemplateCategoryEntityConstants.NAME));
        procTemplateCategoryEntity.setParentId(dynamicObject.getLong(ProcTemplateCategoryEntityConstants.EXPORT_MODEL_PARENTID));
        return procTemplateCategoryEntity;
    }
    
    @Override
    public ProcTemplateCategoryEntity findProcTemplateCategoryByAppId(String applicationId, String selectProperties) {
        // Sorting by id descending and taking the first row returns the match with the highest id.
        // For example, if categories 10 and 25 share the application id, 25 is returned. With no
        // match the result is null. A null selectProperties keeps whatever selection the builder
        // starts with.
        EntityQueryBuilder<ProcTemplateCategoryEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter(ProcTemplateCategoryEntityConstants.APPLICATIONID, applicationId);
        if (selectProperties != null) {
            queryBuilder.setSelectFields(selectProperties);
        }
        queryBuilder.orderBy("id desc");
        List<ProcTemplateCategoryEntity> procTemplateCategoryEntities = findByQueryBuilder(queryBuilder);
        if (!procTemplateCategoryEntities.isEmpty()) {
            return procTemplateCategoryEntities.get(0);
        } else {
            return null;
        }
    }
}

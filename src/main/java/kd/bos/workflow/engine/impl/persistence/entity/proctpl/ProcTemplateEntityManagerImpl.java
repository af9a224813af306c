/*
 * Loads and deletes process templates through AbstractEntityManager, with ProcTemplateEntityImpl
 * as the managed class and getSelectFields as the default column list. The single-id and
 * id-collection lookups pass a CachedEntityMatcher and their key to findByQueryBuilder along with
 * the query. The category lookup uses the plain query form without a matcher. Deleting a template
 * removes its resource record first, then the template itself.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.Collection;
import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcTemplateByIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcTemplatesByIdsMatcher;

public class ProcTemplateEntityManagerImpl extends AbstractEntityManager<ProcTemplateEntity> implements ProcTemplateEntityManager {

    /**
     * One matcher for each lookup shape, a single id or a collection of ids, each created once and
     * held for the life of the manager.
     */
    private CachedEntityMatcher<ProcTemplateEntity> procTemplateByIdMatcher = new ProcTemplateByIdMatcher();
    private CachedEntityMatcher<ProcTemplateEntity> procTemplatesByIdsMatcher = new ProcTemplatesByIdsMatcher();

    public ProcTemplateEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcTemplateEntity> getManagedEntityClass() {
        return ProcTemplateEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // The format string has 19 placeholders for the 19 arguments: the two dates plus seventeen
        // property keys, the same names getPersistentState fills. Adding a field means adding a
        // placeholder and an argument.
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "createDate",
                "modifyDate",
                ProcTemplateEntityConstants.NAME,
                ProcTemplateEntityConstants.NUMBER,
                ProcTemplateEntityConstants.IDENTIFICATION,
                ProcTemplateEntityConstants.ENTITY,
                ProcTemplateEntityConstants.DESCRIPTION,
                ProcTemplateEntityConstants.LEVEL,
                ProcTemplateEntityConstants.CATEGORY,
                ProcTemplateEntityConstants.ORG,
                ProcTemplateEntityConstants.CREATORID,
                ProcTemplateEntityConstants.MODIFIERID,
                ProcTemplateEntityConstants.PARENTID,
                ProcTemplateEntityConstants.RESOURCEID,
                ProcTemplateEntityConstants.COPYFROM,
                ProcTemplateEntityConstants.PROCESSTYPE,
                ProcTemplateEntityConstants.STATUS,
                ProcTemplateEntityConstants.PRESET,
                ProcTemplateEntityConstants.PARENTVERSION);
    }

    /**
     * The resource id is read before super.delete, while the template is still intact. If the
     * resource deletion throws, super.delete is never reached and the template stays.
     */
    @Override
    public void delete(ProcTemplateEntity templateEntity) {
        // 删除resource
        Long resourceId = templateEntity.getResourceId();
        getResourceEntityManager().delete(resourceId);
        // 删除流程
        super.delete(templateEntity);
    }

    @Override
    public ProcTemplateEntity getProcTemplateById(Long templateId) {
        EntityQueryBuilder<ProcTemplateEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("id", templateId);
        // The id serves both as the query filter and as the matcher's parameter. Returns the first
        // match, or null when nothing matches.
        List<ProcTemplateEntity> entities = findByQueryBuilder(queryBuilder, procTemplateByIdMatcher, templateId, true);
        if (!entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
    }

    @Override
    public List<ProcTemplateEntity> getProcTemplatesByIds(Collection<Long> templateIds, String selectFields) {
        // An in filter over templateIds, with the whole collection handed to the matcher as its
        // parameter. A null selectFields keeps whatever selection the builder starts with.
        EntityQueryBuilder<ProcTemplateEntity> queryBuilder = createQueryBuilder().addFilter("id", "in", templateIds);
        if (selectFields != null) {
            queryBuilder.setSelectFields(selectFields);
        }
        return findByQueryBuilder(queryBuilder, procTemplatesByIdsMatcher, templateIds, true);
    }

    @Override
    public List<ProcTemplateEntity> getProcTemplatesByCategoryId(Long categoryId, String selectFields) {
        EntityQueryBuilder<ProcTemplateEntity> queryBuilder = createQueryBuilder();
        if (selectFields != null) {
            queryBuilder.setSelectFields(selectFields);
        }
        // Filters on the category property with no matcher and no orderBy, so the result order is
        // not fixed here.
        queryBuilder.addFilter(ProcTemplateEntityConstants.CATEGORY, categoryId);
        return findByQueryBuilder(queryBuilder);
    }
}

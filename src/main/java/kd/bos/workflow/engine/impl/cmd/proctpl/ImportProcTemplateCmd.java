/*
 * Imports an exported process template together with its category and resource.
 * importCategoryModelAndResource first resolves the category, reusing a stored one or inserting
 * new ones. It then either overwrites the stored template with the same number or inserts a new
 * template that carries the exported ID. Both paths copy fields through updateTemplateFields and
 * store the resource through createOrUpdateResource, which finds the exported resource by ID. Only
 * the first exported template is read.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.DeployModelCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;

/**
 * 导入流程模板数据
 */
public class ImportProcTemplateCmd extends DeployModelCmd {

    /**
     * Holds the same export model that is passed to the parent; its templates, resources and
     * categories are read from here.
     */
    private transient ProcTemplateExportModel templateExportModel;

    public ImportProcTemplateCmd(ProcTemplateExportModel templateExportModel, boolean isCover, Boolean isCoverSummaryCfg) {
        super(templateExportModel, isCover, isCoverSummaryCfg);

        this.templateExportModel = templateExportModel;
    }

    @Override
    protected Long importCategoryModelAndResource(CommandContext commandContext) {
        ProcTemplateCategoryEntity category = importCategory(commandContext);
        if (isCoverModel) {
            coverImportTemplate(commandContext, category);
        } else {
            importNewTemplate(commandContext, category);
        }
        return null;
    }

    /**
     * Overwrites the template found by number. It keeps that template's own ID, number and
     * resource ID, while replacing the other copied fields and the resource data.
     */
    private void coverImportTemplate(CommandContext commandContext, ProcTemplateCategoryEntity category) {
        ProcTemplateEntityManager templateManager = commandContext.getProcTemplateEntityManager();
        List<DynamicObject> templates = templateExportModel.getTemplates();
        // currently only could import single procedure template
        DynamicObject template = templates.get(0);
        String templateNumber = template.getString("number");
        QFilter[] filters = new QFilter[] { new QFilter("number", "=", templateNumber) };
        // If several stored templates share the number, only the first one returned is updated.
        List<ProcTemplateEntity> entities = templateManager.findByQueryFilters(filters);
        // Without an existing template of this number, the template is imported as a new one.
        if (entities.isEmpty()) {
            importNewTemplate(commandContext, category);
            return;
        }
        ProcTemplateEntity templateEntity = entities.get(0);
        updateTemplateFields(commandContext, template, templateEntity);
        // The imported category replaces the exported category_id set by updateTemplateFields.
        templateEntity.setCategoryId(category.getId());
        // update proc template
        templateManager.update(templateEntity);
        // The exported resource ID selects which data to copy, and the stored template's resource
        // ID selects which row to update.
        createOrUpdateResource(commandContext, template.getLong("resourceid"), templateEntity.getResourceId(), false);
    }

    private void importNewTemplate(CommandContext commandContext, ProcTemplateCategoryEntity category) {
        ProcTemplateEntityManager templateManager = commandContext.getProcTemplateEntityManager();
        List<DynamicObject> templates = templateExportModel.getTemplates();
        // currently only could import single procedure template
        DynamicObject template = templates.get(0);
        // The new entity takes the exported template ID, so the template keeps its ID across
        // systems.
        ProcTemplateEntity templateEntity = templateManager.create();
        templateEntity.setId(template.getLong("id"));
        updateTemplateFields(commandContext, template, templateEntity);
        templateEntity.setCategoryId(category.getId());
        // Number is set only on this path, because the cover path matched on number and so already
        // agrees.
        templateEntity.setNumber(template.getString("number"));
        // The resource is inserted first so that its ID can be stored on the template before the
        // template itself is inserted.
        Long resourceId = createOrUpdateResource(commandContext, template.getLong("resourceid"), null, true);
        templateEntity.setResourceId(resourceId);
        templateManager.insert(templateEntity);
    }

    /**
     * Copies the exported fields onto the entity. The category ID set here is the exported one,
     * and both callers replace it afterwards with the imported category's ID.
     */
    private void updateTemplateFields(CommandContext commandContext, DynamicObject template, ProcTemplateEntity templateEntity) {
        templateEntity.setDescription(template.getLocaleString("description"));
        templateEntity.setEntityNumber(template.getString(ProcTemplateEntityConstants.EXPORT_MODEL_ENTITYID));
        templateEntity.setIdentification(template.getString("identification"));
        templateEntity.setName(template.getLocaleString("name"));
        templateEntity.setOrgId(template.getLong(ProcTemplateEntityConstants.EXPORT_MODEL_ORGID));
        templateEntity.setCategoryId(template.getLong(ProcTemplateEntityConstants.EXPORT_MODEL_CATEGORYID));
        templateEntity.setProcessType(template.getString("processtype"));
        templateEntity.setPreset(template.getBoolean("preset"));
        if (templateEntity.isPreset()) {
            // preset template keeps its exported status
            templateEntity.setEnable("enable".equals(template.getString("status")));
        } else {
            // non preset process template when import is always disable
            templateEntity.setEnable(false);
        }
        // Example: with parent_id 100 and template 100 present here, the exported parent version
        // and level are kept. With parent_id 100 absent here, the template becomes level "1" with
        // parent 0 and parent version 0.
        Long parentId = template.getLong("parent_id");
        // without a parent id, or if the parent template doesn't exist here, import as a top level template
        if (!WfUtils.isNotEmpty(parentId) || commandContext.getProcTemplateEntityManager().getProcTemplateById(parentId) == null) {
            templateEntity.setLevel("1");
            templateEntity.setParentId(0L);
            templateEntity.setParentVersion(0);
        } else {
            templateEntity.setParentId(parentId);
            templateEntity.setParentVersion(template.getInt("parentversion"));
            templateEntity.setLevel(template.getString("level"));
        }
    }

    /**
     * With create true, a fresh resource is made and dbResourceId is ignored. Otherwise the stored
     * resource with ID dbResourceId is loaded and later updated.
     */
    private Long createOrUpdateResource(CommandContext commandContext, Long resourceId, Long dbResourceId, boolean create) {
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ResourceEntity templateResource = null;
        if (create) {
            templateResource = resourceManager.create();
        } else {
            templateResource = resourceManager.findById(dbResourceId);
        }
        // find the proc template resource in resources
        List<DynamicObject> resources = templateExportModel.getResources();
        // The first exported resource whose primary key equals resourceId supplies the data. If
        // none matches, the resource is still inserted or updated, just without new data.
        for (DynamicObject resource : resources) {
            if (resource.getPkValue().equals(resourceId)) {
                this.setResourceData(resource, templateResource);
                break;
            }
        }
        if (create) {
            resourceManager.insert(templateResource);
        } else {
            resourceManager.update(templateResource);
        }
        // For a new resource this returns the ID it holds after insert, which importNewTemplate
        // then writes onto the template.
        return templateResource.getId();
    }

    /**
     * The export holds at most a parent category and a child category. An entry with a non-empty
     * parent_id is the child, one without it is the parent, and if several entries fall into one
     * group the last one wins.
     */
    private ProcTemplateCategoryEntity importCategory(CommandContext commandContext) {
        // only support parent category and current category structure, level not large more than 2
        List<DynamicObject> categories = templateExportModel.getCategories();
        // no category exported
        if (categories == null || categories.isEmpty()) {
            return null;
        }
        Long id = 0L, parentId = 0L;
        String number = "", parentNumber = "";
        int size = categories.size();
        DynamicObject category = null, parentCategory = null;
        Set<Long> ids = new HashSet<>(size);
        Set<String> numbers = new HashSet<>(size);
        for (DynamicObject tplCategory : categories) {
            if (WfUtils.isNotEmpty(tplCategory.getLong("parent_id"))) {
                category = tplCategory;
                id = tplCategory.getLong("id");
                ids.add(id);
                number = tplCategory.getString("number");
                numbers.add(number);
            } else {
                parentCategory = tplCategory;
                parentId = tplCategory.getLong("id");
                ids.add(parentId);
                parentNumber = tplCategory.getString("number");
                numbers.add(parentNumber);
            }
        }
        ProcTemplateCategoryEntityManager categoryManager = commandContext.getProcTemplateCategoryEntityManager();
        // A single query finds stored categories that match either an exported ID or an exported
        // number.
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids).or(new QFilter("number", "in", numbers)) };
        ProcTemplateCategoryEntity existCategory = null, existParentCategory = null;
        ProcTemplateCategoryEntity existSameNumberCategory = null, existSameNumberParentCategory = null;
        List<ProcTemplateCategoryEntity> entities = categoryManager.findByQueryFilters(filters, String.format("%s,%s", "id", "number"), null);
        // check if category exits, using exists category
        if (!entities.isEmpty()) {
            for (ProcTemplateCategoryEntity entity : entities) {
                // Matches by ID are kept apart from matches by number so that an ID match can take
                // precedence below.
                if (id.equals(entity.getId())) {
                    existCategory = entity;
                } else if (parentId.equals(entity.getId())) {
                    existParentCategory = entity;
                }
                if (number.equals(entity.getNumber())) {
                    existSameNumberCategory = entity;
                } else if (parentNumber.equals(entity.getNumber())) {
                    existSameNumberParentCategory = entity;
                }
            }
        }
        // Example: exported child id 10 with number A, and a stored category id 99 with number A.
        // There is no ID match, so category 99 is reused because of its number.
        if (existCategory == null && existSameNumberCategory != null) {
            existCategory = existSameNumberCategory;
        }
        if (existParentCategory == null && existSameNumberParentCategory != null) {
            existParentCategory = existSameNumberParentCategory;
        }
        // A child category that already exists is returned at once. Otherwise the child is
        // inserted under the stored parent, or under a newly inserted parent.
        if (category != null) {
            if (existCategory != null) {
                return existCategory;
            }
            ProcTemplateCategoryEntity parent = existParentCategory;
            if (parent == null) {
                parent = categoryManager.createProcTemplateCategory(parentCategory);
                categoryManager.insert(parent);
            }
            ProcTemplateCategoryEntity entity = categoryManager.createProcTemplateCategory(category);
            entity.setParentId(parent.getId());
            categoryManager.insert(entity);
            return entity;
        } else {
            // Without a child category, the parent alone is reused or inserted and returned as the
            // template's category.
            if (existParentCategory != null) {
                return existParentCategory;
            }
            ProcTemplateCategoryEntity parent = categoryManager.createProcTemplateCategory(parentCategory);
            categoryManager.insert(parent);
            return parent;
        }
    }

    /**
     * This empty override means the import runs none of the parent's listener work.
     */
    @Override
    protected void executeListener(CommandContext commandContext) {
    }

}

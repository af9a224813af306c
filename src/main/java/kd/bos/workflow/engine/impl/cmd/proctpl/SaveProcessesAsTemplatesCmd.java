/*
 * Turns a batch of process models into disabled process templates, all filed under one category
 * for the application. execute loads the models and finds or creates the category from the first
 * model's process type. For each model it fills a new wf_proctemplate object and saves it either
 * with entity and role replacement or as a plain save-as, collecting model id to template id. For
 * no-code flows it then rewrites the graph data of each new template using that map. The category
 * lookup creates missing application and cloud categories on the way.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

public class SaveProcessesAsTemplatesCmd implements Command<Map<Long, Long>> {

    private String appId;
    private List<Long> modelIds;
    // 原单据与新单据的映射
    private Map<String, String> entityIdRelation;
    private EntityProcessor entityProcessor;

    private Log log = LogFactory.getLog(this.getClass());

    public SaveProcessesAsTemplatesCmd(String appId, List<Long> modelIds) {
        this.appId = appId;
        this.modelIds = modelIds;
    }

    /**
     * @param appId 应用id
     * @param modelIds 要另存为模板的模型id
     * @param entityMap 原单据与新单据的映射
     * @param roleMap 角色映射
     */
    public SaveProcessesAsTemplatesCmd(String appId, List<Long> modelIds, Map<String, String> entityMap, Map<String, String> roleMap) {
        this(appId, modelIds);
        this.entityIdRelation = entityMap;
        this.entityProcessor = new EntityProcessor(entityMap, roleMap);
    }

    @Override
    public Map<Long, Long> execute(CommandContext commandContext) {
        Map<Long, Long> ret = new HashMap<>(16);
        QFilter[] modelFilters = new QFilter[] {new QFilter("id", "in", modelIds)};
        List<ModelEntity> modelEntities = commandContext.getModelEntityManager().findByQueryFilters(modelFilters);
        // No matching models gives an empty map and creates no category.
        if (modelEntities.isEmpty()) {
            log.debug(String.format("no models found. %s, %s", appId, modelIds));
            return ret;
        }
        // Sized to the number of models found, one entry per saved template.
        ret = new HashMap<>(modelEntities.size());

        // 创建模板对象
        DynamicObject template;

        // Both the category and the later no-code check use only the first model's type, so the
        // batch is treated as one process type.
        String processType = modelEntities.get(0).getType();
        ProcTemplateCategoryEntity category = getOrCreateProcTplCategory(commandContext, processType);
        for (ModelEntity modelEntity : modelEntities) {
            Long modelId = modelEntity.getId();

            template = BusinessDataServiceHelper.newDynamicObject("wf_proctemplate");
            template.set("resourceid", modelId);
            template.set("entity", modelEntity.getEntityNumber());
            template.set("name", modelEntity.getName());
            template.set("description", modelEntity.getDescription());
            template.set("category", category.getId());
            template.set("org", modelEntity.getOrgId());
            // New templates start at level 1 and in the disabled state.
            template.set("level", "1");
            template.set("processtype", modelEntity.getType());
            template.set("status", "disable");

            // The number comes from the code rule for wf_proctemplate under the current request
            // org, and it also serves as the identification.
            String number = CodeRuleServiceHelper.getNumber("wf_proctemplate", template, String.valueOf(RequestContext.get().getOrgId()));
            template.set("number", number);
            template.set("identification", number);

            Long templateId = null;
            // An absent or empty entity mapping falls back to the plain save, with no entity or
            // role replacement.
            if (entityIdRelation != null && !entityIdRelation.isEmpty()) {
                templateId = new SaveAsTemplateAndReplaceEntityInfoCmd(template, entityProcessor).execute(commandContext);
            } else {
                templateId = new SaveAsProcTemplateCmd(template).execute(commandContext);
            }
            ret.put(modelId, templateId);
        }
        // Runs after the loop because the replacement needs the complete model-to-template map,
        // including models saved later in the batch.
        if (ModelType.NoCodeFlow.name().equals(processType)) {
            // 替换模板图形数据中引用的模型id
            replaceReferencedModelIds(commandContext, ret);
        }

        return ret;
    }

    private ProcTemplateCategoryEntity getOrCreateProcTplCategory(CommandContext commandContext, String processType) {
        ProcTemplateCategoryEntityManager categoryManager = commandContext.getProcTemplateCategoryEntityManager();
        // Existing categories are matched by application id alone, so the first match is reused
        // whatever its process type.
        QFilter[] filters = {new QFilter("applicationid", "=", appId)};
        List<ProcTemplateCategoryEntity> categories = categoryManager.findByQueryFilters(filters);
        if (!categories.isEmpty()) {
            return categories.get(0);
        }

        DynamicObject app = BizAppServiceHelp.getBizAppByID(appId);
        String appNumber = app.getString("number");
        ILocaleString appName = app.getLocaleString("name");

        // 创建应用流程分类
        ProcTemplateCategoryEntity category = createProcTemplateCategory(categoryManager, appNumber, appName, appId, processType);
        // No-code flow categories hang under a fixed no-code parent; all others hang under the
        // category of the app's cloud.
        if (ModelType.NoCodeFlow.name().equals(processType)) {
            category.setParentId(ProcTemplateCategoryEntityConstants.CATEGORY_NOCODE);
            categoryManager.insert(category);
        } else {
            // 获取云分类
            DynamicObject cloud = app.getDynamicObject("bizcloud");
            String cloudId = cloud.getString("id");
            filters = new QFilter[] {new QFilter("applicationid", "=", cloudId)};
            categories = categoryManager.findByQueryFilters(filters);
            if (!categories.isEmpty()) {
                category.setParentId(categories.get(0).getId());
            } else {
                String cloudNumber = cloud.getString("number");
                ILocaleString cloudName = cloud.getLocaleString("name");

                // 创建云流程分类
                ProcTemplateCategoryEntity parentCategory = createProcTemplateCategory(categoryManager, cloudNumber, cloudName, cloudId, processType);
                categoryManager.insert(parentCategory);
                category.setParentId(parentCategory.getId());
            }
            categoryManager.insert(category);
        }

        return category;
    }

    private ProcTemplateCategoryEntity createProcTemplateCategory(ProcTemplateCategoryEntityManager categoryManager, String number, ILocaleString name,
        String applicationId, String processType) {
        ProcTemplateCategoryEntity category = categoryManager.create();
        category.setNumber(number);
        category.setName(name);
        category.setApplicationId(applicationId);
        category.setProcessType(processType);
        return category;
    }

    // modelTemplateMap: <modelId, templateId>
    private void replaceReferencedModelIds(CommandContext commandContext, Map<Long, Long> modelTemplateMap) {
        List<ProcTemplateEntity> templates =
            commandContext.getProcTemplateEntityManager().getProcTemplatesByIds(modelTemplateMap.values(), "resourceid");
        // The set removes duplicate resource ids before the bulk lookup.
        Set<Long> templateResourceIds = new HashSet<>(templates.size());
        for (ProcTemplateEntity template : templates) {
            templateResourceIds.add(template.getResourceId());
        }
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        List<ResourceEntity> resources = resourceManager.findResourcesByIds(templateResourceIds);
        EntityProcessor processor = entityProcessor != null ? entityProcessor
            : new EntityProcessor(new HashMap<String, String>(), new HashMap<String, String>());
        for (ResourceEntity resource : resources) {
            String data = resource.getData();
            // 替换数据
            resource.setData(processor.getReplacedData(data, modelTemplateMap));
            resourceManager.update(resource);
        }
    }

}

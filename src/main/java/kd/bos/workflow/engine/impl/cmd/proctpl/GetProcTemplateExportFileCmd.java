/*
 * Produces the deploy file for one process template by reusing the generic export of
 * GetDeployModelFileCmd and overriding its hooks for templates. execute stores the command context
 * in a field and then starts the inherited getDeployModel with the template id. The overridden
 * loadModel and loadCategory read that field, so they work only after execute has set it. The
 * template row, its category and that category's parent are added to a ProcTemplateExportModel;
 * the resource id, file name and entity number are read from the template's fields.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.GetDeployModelFileCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * 导出流程模板文件
 * 
 */
public class GetProcTemplateExportFileCmd extends GetDeployModelFileCmd {

    private Long templateId;

    /**
     * Transient, so the context is left out of the command's serialized state.
     */
    private transient CommandContext commandContext;

    private static final long serialVersionUID = 6926638869136939628L;

    public GetProcTemplateExportFileCmd(Long templateId) {
        // The base id is 0; the template id is kept in this class and passed to getDeployModel
        // instead.
        super(0L);
        this.templateId = templateId;
    }

    @Override
    public DeployFile execute(CommandContext commandContext) {
        this.commandContext = commandContext;
        return getDeployModel(commandContext, templateId);
    }

    @Override
    protected DynamicObject loadModel(Long id, DeployModel deploy) {
        // The cast below relies on the deploy model being a ProcTemplateExportModel, as the
        // getDeployModel override in this class creates.
        ProcTemplateEntity template = commandContext.getProcTemplateEntityManager().findById(id);
        DynamicObject dynamicObject = template.getDynamicObject();

        ((ProcTemplateExportModel) deploy).getTemplates().add(dynamicObject);

        return dynamicObject;
    }

    @Override
    protected void loadCategory(DeployModel deploy, DynamicObject template) {
        DynamicObject category = template.getDynamicObject("category");
        // A template without a category is exported with no categories.
        if (category == null) {
            logger.debug(String.format("%s no category.", template.getPkValue()));
            return;
        }

        ProcTemplateCategoryEntityManager categoryManager = commandContext.getProcTemplateCategoryEntityManager();
        ProcTemplateCategoryEntity procTplCategory = categoryManager.findById((Long) category.getPkValue());
        deploy.getCategories().add(procTplCategory.getDynamicObject());

        // 没有父分类时不需要查询
        if (WfUtils.isEmpty(procTplCategory.getParentId())) {
            return;
        }

        // Only one parent level is added, matching the two-level category tree, and a parent that
        // is not found is skipped.
        ProcTemplateCategoryEntity parentCategory = categoryManager.findById(procTplCategory.getParentId());
        if (parentCategory != null) {
            deploy.getCategories().add(parentCategory.getDynamicObject());
        }
    }

    @Override
    protected DeployModel getDeployModel() {
        return new ProcTemplateExportModel();
    }

    @Override
    protected void executeListener(CommandContext commandContext, DynamicObject model) {
        // 流程模板导出时什么都不需要处理
    }

    @Override
    protected long getResourceId(DynamicObject template) {
        return template.getLong("resourceid");
    }

    @Override
    protected String getDeployFileName(DynamicObject template) {
        // For example, a template numbered PT001 gives the file name PT001.proctpl.
        return String.format("%s.proctpl", template.getString("number"));
    }

    @Override
    protected String getEntityNumber(DynamicObject template) {
        return template.getString("entity");
    }

}

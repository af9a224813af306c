/*
 * Lists the process templates in the category bound to one app. The category is found by app ID,
 * and its templates are loaded with a small field set. Each template is then copied into a
 * ProcessTemplate API object tagged with that app ID.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;

public class GetProcessTemplatesCmd implements Command<List<ProcessTemplate>> {

    private String appId;

    private Log log = LogFactory.getLog(getClass());

    public GetProcessTemplatesCmd(String appId) {
        this.appId = appId;
    }

    @Override
    public List<ProcessTemplate> execute(CommandContext commandContext) {
        // This list is returned unchanged when no category or no template exists, so callers get
        // an empty list rather than null.
        List<ProcessTemplate> templates = new ArrayList<>(16);
        ProcTemplateCategoryEntityManager categoryManager = commandContext.getProcTemplateCategoryEntityManager();
        // Only the id field is requested, because the category is used just for its ID in the
        // template lookup.
        ProcTemplateCategoryEntity category = categoryManager.findProcTemplateCategoryByAppId(this.appId, "id");
        if (category == null) {
            log.debug(String.format("no category found. appId: %s", appId));
            return templates;
        }
        ProcTemplateEntityManager templateManager = commandContext.getProcTemplateEntityManager();
        // The template query is limited to these five fields, so copying another property below
        // needs its field added here too.
        String fields = String.format("%s,%s,%s,%s,%s", "id", "name", "number", "status", "entity");
        List<ProcTemplateEntity> entities = templateManager.getProcTemplatesByCategoryId(category.getId(), fields);
        if (entities.isEmpty()) {
            log.debug(String.format("no template found. appId: %s, categoryId: %s", this.appId, category.getId()));
            return templates;
        }
        // Replaced by a list sized to the result, since each entity becomes exactly one
        // ProcessTemplate.
        templates = new ArrayList<>(entities.size());
        ProcessTemplate template = null;
        for (ProcTemplateEntity entity : entities) {
            template = new ProcessTemplate();
            template.setId(entity.getId());
            template.setName(entity.getName());
            template.setNumber(entity.getNumber());
            template.setEnable(entity.isEnable());
            template.setEntityNumber(entity.getEntityNumber());
            // The app ID comes from the command, not from the entity, because the loaded fields
            // include no app.
            template.setAppId(this.appId);
            templates.add(template);
        }
        return templates;
    }
}

/*
 * Saves a process as a template the way the parent command does, but also rebinds the template to
 * a mapped entity and rewrites the copied graph data through an EntityProcessor. The constructor
 * does the rebinding at once, so the template already carries the new entity number before
 * execution. getCopiedResourceData then applies the entity and role replacement to whatever
 * resource data the parent copies.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 另存为流程模板，并替换模板绑定的单据以及模板资源中的单据信息和角色实体信息。
 */
public class SaveAsTemplateAndReplaceEntityInfoCmd extends SaveAsProcTemplateCmd {

    // 角色，单据映射
    private EntityProcessor entityProcessor;

    private Log log = LogFactory.getLog(this.getClass());

    public SaveAsTemplateAndReplaceEntityInfoCmd(DynamicObject procTplDynObj, EntityProcessor entityProcessor) {
        super(procTplDynObj);

        // Must be assigned before updateTemplateEntity runs, because that method reads it during
        // construction.
        this.entityProcessor = entityProcessor;
        // 替换绑定单据编号
        updateTemplateEntity();

        log.debug(String.format("SaveAsTemplateAndReplaceEntityInfo. modelId: %s, entityMap: %s, roleMap: %s",
                modelId, entityProcessor.getEntityIdRelationString(), entityProcessor.getRoleIdRelationString()));
    }

    private void updateTemplateEntity() {
        // 更新模板的绑定单据
        String entityNumber = template.getDynamicObject().getString("entity");
        if (WfUtils.isEmpty(entityNumber)) {
            log.debug(String.format("entityNumber is empty. modelId: %s", modelId));
            return;
        }
        // The mapping is keyed by metadata id, so the bound entity number is first resolved to its
        // id.
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        String newEntityId = entityProcessor.getNewEntityId(entityId);
        if (newEntityId == null) {
            // 映射中没有对应的新单据，记录空映射后保留原绑定单据
            log.debug(String.format("not entityId in entityMap, modelId: %s, entityId: %s, entityNumber: %s",
                    modelId, entityId, entityNumber));
            entityProcessor.addNullEntityIdRelation(entityNumber, entityId);
            return;
        }
        // Example: number A resolves to id X, X maps to Y, and the number of Y replaces A on the
        // template.
        String newEntityNumber = entityProcessor.getEntityNumber(newEntityId);
        template.setEntityNumber(newEntityNumber);
    }

    @Override
    protected String getCopiedResourceData(CommandContext commandContext) {
        // 获取模板图形数据
        String data = super.getCopiedResourceData(commandContext);
        // 替换单据及角色实体信息
        return entityProcessor.getReplacedData(data, modelId, template.getId());
    }

}

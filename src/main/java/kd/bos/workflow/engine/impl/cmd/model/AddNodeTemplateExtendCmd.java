/*
 * Prepares a node template that the caller has already built, as an appended audit-flow node,
 * fills in its fixed management fields and inserts it. Afterwards it clears cached data keyed by
 * the template's stencil type. The caller must set the creator id and stencil type first, because
 * the modifier is copied from the creator and the cache key comes from the stencil type.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Date;

import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;

public class AddNodeTemplateExtendCmd implements Command<Void>{
    private NodeTemplateEntity nodeTemplateEntity;

    public AddNodeTemplateExtendCmd(NodeTemplateEntity nodeTemplateEntity) {
        this.nodeTemplateEntity = nodeTemplateEntity;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        //审批节点-追加节点
        nodeTemplateEntity.setProcessType(ProcessType.AuditFlow.name());
        nodeTemplateEntity.setCreateTime(new Date(System.currentTimeMillis()));
        nodeTemplateEntity.setModifierId(nodeTemplateEntity.getCreatorId());
        nodeTemplateEntity.setModifyTime(new Date(System.currentTimeMillis()));
        nodeTemplateEntity.setStatus("C");
        nodeTemplateEntity.setEnable("1");
        // Development type "B" and initialization true set these templates apart from copied
        // templates, which are saved with "D" and false.
        nodeTemplateEntity.setDevelopmentType("B");    //追加节点
        nodeTemplateEntity.setExtend(false);
        nodeTemplateEntity.setInitialization(true);
        nodeTemplateEntity.setSystemNode(false);
        nodeTemplateEntity.setVersion(NodeTemplateEntityConstants.VERSION_STANDARD);
        NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
        nodeTemplateEntityManager.insert(nodeTemplateEntity);
        //清除缓存
        WfCacheHelper.removeNodeTemplateExpendData(nodeTemplateEntity.getStencilType());
        return null;
    }
}

/*
 * Deletes a non-default configuration scheme together with the records linked to it. It refuses if
 * any historic process instance references the scheme or if the scheme is the default one.
 * Otherwise it removes the condition rule, both JSON resources, the participant models and their
 * condition rules, the scheme row, modify logs, process info, change logs and base-data reference
 * records, and then writes an operation log entry.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.exception.WFException;

public class DeleteDynamicConfigSchemeCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long schemeId;

    public DeleteDynamicConfigSchemeCmd(Long schemeId) {
        super();
        this.schemeId = schemeId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The usage check runs before the scheme is loaded, so a scheme already in use fails with
        // the "in use" message even if it is the default.
        QFilter[] filters = new QFilter[] {new QFilter("schemeId", "=", schemeId)};
        List<HistoricProcessInstanceEntity> procInsts =
            commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters, true);
        if (procInsts != null && !procInsts.isEmpty()) { // 在历史流程实例中查找是否有使用该方案的流程
            String message = ResManager.loadKDString("配置方案已被使用，不能删除。", "DeleteDynamicConfigSchemeCmd_1", "bos-wf-engine");
            throw new WFException(message, new Exception(message));
        }

        DynamicConfigSchemeEntityManager manager = commandContext.getDynamicConfigSchemeEntityManager();

        // The scheme must exist; its fields are read without a null check.
        DynamicConfigSchemeEntity scheme = manager.findById(this.schemeId);

        // The acquiescence flag marks the default scheme, whose JSON resource is the process
        // definition's own resource, so deleting that scheme here would also remove the
        // definition's resource.
        if (scheme.isAcquiescence()) {
            String message = ResManager.loadKDString("默认方案不能删除。", "DeleteDynamicConfigSchemeCmd_2", "bos-wf-engine");
            throw new WFException(message, new Exception(message));
        }

        //删除配置方案的条件表
        commandContext.getConditionRuleEntityManager().delete(scheme.getConditionId());

        //删除json资源表
        commandContext.getResourceEntityManager().delete(scheme.getJsonResourceId());
        commandContext.getResourceEntityManager().delete(scheme.getJsonPatchId());

        deleteParticipantModel(commandContext);

        // The local scheme object is still used after its row is deleted, for the ids of later
        // deletions and for the log text.
        commandContext.getDynamicConfigSchemeEntityManager().delete(scheme.getId()); // 表ID：wf_processdynamicconfig

        deleteModelModifyLogs(commandContext);
        // 删除该方案对应的流程信息数据
        commandContext.getProcessInfoEntityManager().deleteProcessInfoBySchemeId(scheme.getId());
        // 删除该方案对应的模型变更记录 ID：wf_modeldatachangelog
        commandContext.getModelDataChangeLogEntityManager().deleteChangeLogsBySchemeId(scheme.getId());
        // 删除流程方案时同时删除基础资料冗余引用记录
        commandContext.getBaseDataRefRecordManager().deleteBaseDataRefRecordBySchemeId(this.schemeId);
        // 记录操作日志
        WfUtils.addLog("wf_processdynamicconfig", ResManager.loadKDString("删除流程方案", "DeleteDynamicConfigSchemeCmd_3", "bos-wf-engine"),
            String.format(ResManager.loadKDString("ID: [%1$s] 名称: %2$s 编码: %3$s", "DeleteDynamicConfigSchemeCmd_4", "bos-wf-engine"),
                scheme.getId(), scheme.getName().getLocaleValue(), scheme.getNumber()));

        return null;
    }

    /**
     * 删除方案对应的模型修改日志
     */
    private void deleteModelModifyLogs(CommandContext commandContext) {
        QFilter schemeIdFilter = new QFilter("schemeid", "=", schemeId);
        ModelModifyLogEntityManager manager = commandContext.getModifyLogEntityManager();
        manager.deleteByFilters(new QFilter[] {schemeIdFilter});
    }

    /**
     * 删除参与者模型信息
     */
    private void deleteParticipantModel(CommandContext commandContext) {
        QFilter[] filters = new QFilter[] {new QFilter("schemeId", "=", schemeId)};
        ParticipantModelEntityManager participantEntityManager = commandContext.getParticipantModelEntityManager();
        List<ParticipantModelEntity> participants = participantEntityManager.findByQueryFilters(filters);
        if (!participants.isEmpty()) {
            List<Long> conditionIds = new ArrayList<Long>();
            List<Long> participantIds = new ArrayList<Long>(participants.size());
            for (ParticipantModelEntity participant : participants) {
                participantIds.add(participant.getId());
                if (WfUtils.isNotEmpty(participant.getCondRuleId())) {
                    conditionIds.add(participant.getCondRuleId());
                }
            }
            filters = new QFilter[] {new QFilter("id", "in", participantIds)};
            participantEntityManager.deleteByFilters(filters);
            if (!conditionIds.isEmpty()) {
                filters = new QFilter[] {new QFilter("id", "in", conditionIds)};
                commandContext.getConditionRuleEntityManager().deleteByFilters(filters);
            }
        }
    }

}

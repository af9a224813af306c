/*
 * Collects approval record groups for every process instance of a business key into one list.
 * Instances come from the caller or, when that list is null or empty, from the parent and child
 * instance lookup ordered by createdate. Each instance goes to the optimized or older record
 * command, as configuration decides. Instances without groups are skipped, so the result keeps
 * instance order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cmd.procinst.GetParentProcessInstanceInfoCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 按照实体编码与业务主键获取批量流程实例的审批记录
 */
public class ApprovalRecordSupportAllCmd implements Command<List<IApprovalRecordGroup>> {

    private String businesskey;

    private String entityNumber;

    private boolean allRecord;

    private List<HistoricProcessInstanceEntity> entities;

    public ApprovalRecordSupportAllCmd(String businesskey, String entityNumber, boolean allRecord, List<HistoricProcessInstanceEntity> entities) {
        this.businesskey = businesskey;
        this.entityNumber = entityNumber;
        this.allRecord = allRecord;
        this.entities = entities;
    }

    @Override
    public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
        // The lookup receives the negation of allRecord as its last argument.
        if (null == entities || entities.isEmpty()) {
            entities = new GetParentProcessInstanceInfoCmd(businesskey, entityNumber,
                "processinstanceid,processdefinitionid,createdate,endtype", "createdate", !this.allRecord).execute(commandContext); // 获取单据对应的父子流程实例
        }
        // null, not an empty list, tells callers that no instance exists for the key.
        if (null == entities || entities.isEmpty()) { // 说明这个单据没有触发过流程
            return null;
        }
        List<IApprovalRecordGroup> approvalRecordGroups = new ArrayList<>(entities.size());
        List<IApprovalRecordGroup> approvalRecordGroupsChild = null;

        Long processInstanceId = null;
        for (HistoricProcessInstanceEntity entity : entities) {
            // A single null entry makes the whole result null, discarding groups already
            // collected.
            if (null == entity) {
                return null;
            }
            processInstanceId = entity.getProcessInstanceId();
            Long procDefId = entity.getProcessDefinitionId();
            String endType = entity.getEndType();

            if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
                approvalRecordGroupsChild = new ApprovalRecordCmd(processInstanceId, businesskey, procDefId, endType).execute(commandContext);
            } else {
                approvalRecordGroupsChild =
                    new ApprovalRecordOptimizationCmd(processInstanceId, businesskey, procDefId, endType).execute(commandContext);
            }

            if (null == approvalRecordGroupsChild || approvalRecordGroupsChild.isEmpty()) { // 跳过没有审批记录的流程实例
                continue;
            }
            approvalRecordGroups.addAll(approvalRecordGroupsChild);
        }
        return approvalRecordGroups;
    }
}

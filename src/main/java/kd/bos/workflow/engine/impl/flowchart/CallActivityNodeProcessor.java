/*
 * Builds the approval history rows for a node that calls subprocesses. Each historic run of the
 * node in the parent process that started a child instance becomes one record. The record names
 * the child's process and gets a status from the child's open tasks, its end time or its
 * suspension state. The first record built is served as the latest entry and the rest as history.
 * Both views rebuild the list from the engine's stores through the command context rather than
 * from the items passed in.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 子流程节点的展示结果
 * @Description: 获取callActiviti的子流程运行时的对应的实例
 */
public class CallActivityNodeProcessor extends AbstractNodeApprovalRecordsProcessor {
    public CallActivityNodeProcessor(SharedParameters parameters) {
        super(parameters);
    }

    /**
     * Delegates to the current-task variant, so for this node type the latest view and the
     * current-task latest view are identical.
     */
    @Override
    public List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> items) {
        return getCurrentLatestRecords(items);
    }

    /**
     * Only the first record from getApprovalRecords is kept. For example, three called child
     * instances give one row, for whichever instance the store returned first. An empty list still
     * goes through getFormattedRecords rather than being returned directly.
     */
    @Override
    public List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> items) {
        List<IApprovalRecordItem> result = getApprovalRecords();
        if (result.isEmpty()) {
            return getFormattedRecords(result);
        }
        return getFormattedRecords(result.subList(0, 1));
    }

    /**
     * 为当前节点调用过的每个子流程实例生成一条审批记录
     *
     * @return 子流程审批记录集合
     */
    private List<IApprovalRecordItem> getApprovalRecords() {
        List<IApprovalRecordItem> result = new ArrayList<>();
        // The node's display name comes from the parent model and is reused for every child record
        // built below.
        FlowElement flowElement = bpmnModel.getFlowElement(activityId);
        String nodeName = flowElement.getName();
        List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = commandContext
                .getHistoricActivityInstanceEntityManager().findByActivityId(procInstId, activityId);
        if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
            for (HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
                Long calledProcessInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
                // Historic runs of this node that started no child instance carry no called
                // instance id and produce no record.
                if (WfUtils.isNotEmpty(calledProcessInstanceId)) {
                    ApprovalHistoryRecord callActivityRecord = initApprovalHistoryRecordInfo(
                            calledProcessInstanceId, nodeName);
                    // When this run of the node has ended, its end time replaces any time
                    // initApprovalHistoryRecordInfo set, so a finished run shows when it ended
                    // rather than a creation date.
                    Date endTime = historicActivityInstanceEntity.getEndTime();
                    if (endTime != null) {
                        callActivityRecord.setTime(WfUtils.parseToUserZoneDateString(endTime));
                    }
                    result.add(callActivityRecord);
                }
            }
        }
        return result;
    }

    /**
     * Sets the name, child id, node id and call flag, then picks the result in order. If the child
     * has open tasks, the result is this node's handle state in the parent. Otherwise an ended
     * child gets the getSSCStateName2 name, and a child whose execution is suspended gets the
     * hang-up name. If none of these apply, the result stays unset.
     */
    private ApprovalHistoryRecord initApprovalHistoryRecordInfo(long childProcInstId,
            String nodeName) {
        ApprovalHistoryRecord approvalHistoryRecord = new ApprovalHistoryRecord();
        approvalHistoryRecord.setActivityName(nodeName);
        approvalHistoryRecord.setProcInstId(String.valueOf(childProcInstId));
        approvalHistoryRecord.setActivityId(activityId);
        approvalHistoryRecord.setCallActivity(true);
        // The model is looked up by the child instance id, so the message carries the called
        // process's name, not the parent's.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(childProcInstId);
        String processName = bpmnModel.getMainProcess().getName();
        approvalHistoryRecord.setMessage(processName);
        List<TaskEntity> taskEntities = commandContext.getTaskEntityManager()
                .findTasksByProcessInstanceId(childProcInstId);
        if (CollectionUtil.isEmpty(taskEntities)) {
            HistoricProcessInstanceEntity historicProcessInstanceEntity =
                    commandContext
                            .getHistoricProcessInstanceEntityManager().findById(childProcInstId);
            if (historicProcessInstanceEntity != null) {
                if (historicProcessInstanceEntity.getEndTime() != null) {
                    approvalHistoryRecord.setResult(WFMultiLangConstants.getSSCStateName2());
                    return approvalHistoryRecord;
                }
            }
            ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
                    .findById(childProcInstId);
            if (executionEntity != null) {
                // "2" 表示子流程已挂起
                if (executionEntity.getSuspensionState().equals("2")) {
                    approvalHistoryRecord.setResult(WFMultiLangConstants.getHangUpStateName());
                    return approvalHistoryRecord;
                }
            }
        } else {
            // While the child still has tasks, the result reflects this node's handle state in the
            // parent instance (procInstId), not the state of the child's own tasks.
            approvalHistoryRecord.setResult(GraphCodecUtils.getHandleStateName(procInstId, activityId));
            List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = commandContext
                    .getHistoricActivityInstanceEntityManager().findByActivityId(procInstId, activityId);
            if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
                // Uses the creation date of the first historic run of this node in the parent,
                // whichever child instance this record describes.
                String time = WfUtils.parseToUserZoneDateString(historicActivityInstanceEntities.get(0).getCreateDate());
                approvalHistoryRecord.setTime(time);
            }
            return approvalHistoryRecord;
        }
        return approvalHistoryRecord;
    }

    /**
     * Returns every record after the first, the complement of getCurrentLatestRecords. With zero
     * or one child instance the history is empty; with three it holds the second and third.
     */
    @Override
    public List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> items) {
        List<IApprovalRecordItem> result = getApprovalRecords();
        if (result != null && result.size() > 1) {
            return getFormattedRecords(result.subList(1, result.size()));
        }
        return new ArrayList<>();
    }

    /**
     * For this node type, the whole-node history is the same as the current-task history.
     */
    @Override
    public List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> items) {
        return getCurrentHistoryRecords(items);
    }
}

/*
 * Builds the approval record views for an ordinary task node from the items it is given, plus the
 * node's current and historic tasks. The latest views combine one record built from the live task,
 * one record per participant and the task's existing items, and a summary row when several people
 * share the task. The history views either drop the newest item or, once any third-party comment
 * ("thirdComment" source) is present, regroup items by historic task with a summary row before
 * each group. Results are set from this node's handle state via getStateName.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * 普通节点的审批记录展示
 */
public class CommonNodeProcessor extends AbstractNodeApprovalRecordsProcessor {

    public CommonNodeProcessor(SharedParameters parameters) {
        super(parameters);
    }

    /**
     * Empty input yields an empty list. If the node has historic tasks and any item comes from a
     * third-party comment, only the items of the last historic task are kept, followed by a
     * summary record for that task. For example, items for tasks 10, 10 and 11, with 11 last, give
     * the 11 item plus a summary. Otherwise only the first item is returned.
     */
    @Override
    public List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> items) {
        if (items.isEmpty()) {
            return new ArrayList<>();
        }
        List<HistoricTaskInstanceEntity> historyTasks = getHistoryCurrentTasks();
        if (CollectionUtils.isNotEmpty(historyTasks)) {
            boolean hasTrdComment = hasTrdTaskComment(items);
            if (hasTrdComment) {
                // The last entry of the historic task list is the task whose records are shown.
                HistoricTaskInstanceEntity hisotryTask = historyTasks.get(historyTasks.size() - 1);
                String taskId = String.valueOf(hisotryTask.getId());
                IApprovalRecordItem summaryRecord = getSummaryComment(hisotryTask);
                List<IApprovalRecordItem> finalItems = new ArrayList<>(items.size() + 1);
                for (IApprovalRecordItem item : items) {
                    if (taskId != null && taskId.equals(item.getTaskId())) {
                        finalItems.add(item);
                    }
                }
                // The summary goes after that task's items, so it is the final row passed to
                // getFormattedRecords.
                finalItems.add(summaryRecord);
                return getFormattedRecords(finalItems);
            }
        }
        return getFormattedRecords(items.subList(0, 1));
    }

    /**
     * Copies category, node name, definition key, business key and entity number from the historic
     * task. The result is the helper's display name for the task's handle state. No task id, time
     * or assignee is set.
     */
    private ApprovalHistoryRecord getSummaryComment(HistoricTaskInstanceEntity hisotryTask) {
        ApprovalHistoryRecord approvalHistoryRecord = new ApprovalHistoryRecord();
        approvalHistoryRecord.setType(hisotryTask.getCategory());
        approvalHistoryRecord.setActivityName(getCurrentNode().getName());
        approvalHistoryRecord.setActivityId(hisotryTask.getTaskDefinitionKey());
        approvalHistoryRecord.setBusinessKey(hisotryTask.getBusinessKey());
        approvalHistoryRecord.setEntityNumber(hisotryTask.getEntityNumber());
        String state = hisotryTask.getHandleState();
        String stateName = ApprovalRecordsProcessHelper.getTaskHandleState(state);
        approvalHistoryRecord.setResult(stateName);
        return approvalHistoryRecord;
    }

    /**
     * Scans items of every task; the first "thirdComment" source ends the scan. A null or empty
     * list gives false.
     */
    private boolean hasTrdTaskComment(List<IApprovalRecordItem> items) {
        boolean hasTrdComment = false;
        if (items != null && items.size() > 0) {
            for (IApprovalRecordItem approvalRecordItem : items) {
                String source = approvalRecordItem.getSource();
                if ("thirdComment".equals(source)) {
                    hasTrdComment = true;
                    break;
                }
            }
        }
        return hasTrdComment;
    }

    /**
     * Like hasTrdTaskComment but only counts items belonging to taskId. Each item must carry a
     * non-null task id, since equals is called on it.
     */
    private boolean hasTrdAuditTaskComment(List<IApprovalRecordItem> items, TaskEntity currentTask, String taskId) {
        boolean hasTrdComment = false;
        if (CollectionUtils.isNotEmpty(items)) {
            for (IApprovalRecordItem approvalRecordItem : items) {
                String source = approvalRecordItem.getSource();
                String approvalTaskId = approvalRecordItem.getTaskId();
                if (approvalTaskId.equals(taskId) && "thirdComment".equals(source)) {
                    hasTrdComment = true;
                    break;
                }
            }
        }
        return hasTrdComment;
    }

    /**
     * Works on the first current task only. With no participants, or a third-party comment on this
     * task, it emits one record with the node state. With one participant, that record is filled
     * in for them. With several, the record becomes a summary whose message lists names, followed
     * by one record per participant. The task's existing items are then appended, and the list
     * goes through currentUserToFirst.
     */
    @Override
    public List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> items) {
        List<IApprovalRecordItem> approvalRecordItemList = new ArrayList<>();
        List<TaskEntity> currentTasks = getCurrentTasks();
        if (currentTasks != null && !currentTasks.isEmpty()) {
            TaskEntity currentTask = currentTasks.get(0);
            Long taskId = currentTask.getId();
            ApprovalHistoryRecord record = new ApprovalHistoryRecord();
            record.setType(currentTask.getCategory());
            record.setActivityName(getCurrentNode().getName());
            record.setActivityId(currentTask.getTaskDefinitionKey());
            record.setBusinessKey(currentTask.getBusinessKey());
            record.setEntityNumber(currentTask.getEntityNumber());
            boolean hasTrdComment = hasTrdAuditTaskComment(items, currentTask, String.valueOf(taskId));
            List<IdentityLinkEntity> participants = getTaskParticipants(taskId);
            String time = WfUtils.parseToUserZoneDateString(currentTask.getCreateDate());
            // When a third-party comment exists, the per-participant rows are skipped and the
            // merged comment items carry the detail.
            if (participants.isEmpty() || hasTrdComment) {
                record.setTime(time);
                record.setResult(getStateName());
                record.setTaskId(String.valueOf(taskId));
                record.setActivityId(currentTask.getTaskDefinitionKey());
                approvalRecordItemList.add(record);
            } else if (participants.size() == 1) {
                record.setTime(time);
                record.setActivityId(currentTask.getTaskDefinitionKey());
                approvalRecordItemList.add(buildApprovalRecord(record, participants.get(0),
                        taskId));
            } else if (participants.size() > 1) {
                // 多任务处理人展示：一条汇总记录加上每个参与人一条记录
                IApprovalRecordItem summaryRecord = record;
                approvalRecordItemList.add(summaryRecord);
                // 多参与人时名字字符串
                StringBuilder names = new StringBuilder();
                String displayInfo = null;
                // A model or participant setting with display info switches names to their
                // formatted variants in getSummaryNames.
                BpmnModel model = ProcessDefinitionUtil
                        .getBpmnModel(currentTask
                                .getProcessDefinitionId(), currentTask.getProcessInstanceId());
                if (model != null) {
                    FlowElement userTask = model.getFlowElement(currentTask.getTaskDefinitionKey());
                    if (userTask instanceof UserTask) {
                        ParticipatantModel participantModel = ((UserTask) userTask).getParticipant();
                        displayInfo = participantModel == null ? null : participantModel.getDisplayInfo();
                    }
                }
                boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
                for (IdentityLinkEntity entity : participants) {
                    ApprovalHistoryRecord personalized = new ApprovalHistoryRecord();
                    personalized.setTime(time);
                    personalized.setActivityId(currentTask.getTaskDefinitionKey());
                    approvalRecordItemList.add(buildApprovalRecord(personalized, entity, taskId));
                    String name = getSummaryNames(entity, displayInfo, isDisplaySetting);
                    if (WfUtils.isNotEmpty(name)) {
                        // Names are joined with '、'. For example, participants A and B give "A、B、"
                        // before getSummaryMessage builds the message.
                        names.append(name).append('、');
                    }
                }
                summaryRecord.setMessage(getSummaryMessage(WFMultiLangConstants.getApprovalByAnyoneName(), names));
            }
            // 追加当前任务已有的审批记录
            mergeApprovalRecordItem(items, taskId, currentTask, approvalRecordItemList);
        } else {
            // With no current task only an error is logged, and an empty list is formatted and
            // returned.
            log.error(String.format("The current task is null! %s %s", procInstId,
                    activityId));
        }
        return currentUserToFirst(getFormattedRecords(approvalRecordItemList));
    }

    /**
     * Copies each item of the given task into a new record. Task-level fields come from the
     * current task, and time, result, message, user and source come from the item. Third-party
     * comments with a subactivity name show that name as the activity name. The later
     * setActivityId call leaves the activity id as the item's subactivity name, replacing the
     * definition key.
     */
    private void mergeApprovalRecordItem(List<IApprovalRecordItem> items, Long taskId,
            TaskEntity currentTask, List<IApprovalRecordItem> approvalRecordItemList) {
        if (items != null && items.size() > 0) {
            for (IApprovalRecordItem approvalRecordItem : items) {
                String approvalTaskId = approvalRecordItem.getTaskId();
                // 过滤掉非当前任务的审批记录
                if (approvalTaskId.equals(String.valueOf(taskId))) {
                    ApprovalHistoryRecord approvalHistoryRecord = new ApprovalHistoryRecord();
                    String approvalTime = approvalRecordItem.getTime();
                    String approvalResult = approvalRecordItem.getResult();
                    approvalHistoryRecord.setType(currentTask.getCategory());
                    approvalHistoryRecord.setActivityName(approvalRecordItem.getActivityName());
                    if ("thirdComment"
                            .equals(approvalRecordItem.getSource())
                            && WfUtils.isNotEmpty(approvalRecordItem.getSubactivityname())) {
                        approvalHistoryRecord
                                .setActivityName(approvalRecordItem.getSubactivityname());
                    }
                    approvalHistoryRecord
                            .setSubactivityname(approvalRecordItem.getSubactivityname());
                    approvalHistoryRecord.setActivityId(currentTask.getTaskDefinitionKey());
                    approvalHistoryRecord.setBusinessKey(currentTask.getBusinessKey());
                    approvalHistoryRecord.setEntityNumber(currentTask.getEntityNumber());
                    approvalHistoryRecord.setTime(approvalTime);
                    approvalHistoryRecord.setResult(approvalResult);
                    approvalHistoryRecord.setTaskId(String.valueOf(taskId));
                    approvalHistoryRecord.setActivityId(approvalRecordItem.getSubactivityname());
                    approvalHistoryRecord.setMessage(approvalRecordItem.getMessage());
                    approvalHistoryRecord.setUserId(approvalRecordItem.getUserId());
                    approvalHistoryRecord.setSource(approvalRecordItem.getSource());
                    approvalRecordItemList.add(approvalHistoryRecord);
                }
            }
        }
    }

    /**
     * Plain user and trust names are used only when the node has no display info and the global
     * display setting is off; otherwise the formatted variants are used.
     */
    private String getSummaryNames(IdentityLinkEntity participant, String displayInfo,
            boolean isDisplaySetting) {
        String participantName = "";
        if (WfUtils.isEmpty(displayInfo) && !isDisplaySetting) {
            ILocaleString userName = participant.getUserName();
            ILocaleString trustName = participant.getTrustName();
            participantName = getParticipantName(userName, trustName);
        } else {
            ILocaleString userName = participant.getUserNameFormatter();
            ILocaleString trustName = participant.getTrustNameFormat();
            participantName = getParticipantName(userName, trustName);
        }
        return participantName;
    }

    /**
     * Starts from the user name, or "" when it is empty. A present trust name replaces it with the
     * delegate form built by TaskDelegateUtil using "entrust", even when the user name was empty.
     */
    private String getParticipantName(ILocaleString userName, ILocaleString trustName) {
        String participantName = "";
        if (WfUtils.isNotEmpty(userName)) {
            participantName = userName.toString();
        }
        if (!WfUtils.isEmpty(trustName)) {
            participantName = TaskDelegateUtil
                    .getDelegateAssigneeName(participantName, trustName.toString(),
                            "entrust");
        }
        return participantName;
    }

    /**
     * Always uses the formatted names. The delegate form and delegate flag apply only when both
     * the user name and the trust name are present, unlike getParticipantName. The record gets the
     * task id, user id and the node's handle state.
     */
    private ApprovalHistoryRecord buildApprovalRecord(ApprovalHistoryRecord record,
            IdentityLinkEntity participant, Long taskId) {
        String participantName = "";
        ILocaleString userName = participant.getUserNameFormatter();
        if (!WfUtils.isEmpty(userName)) {
            participantName = userName.toString();
        }
        ILocaleString trustName = participant.getTrustNameFormat();
        if (!WfUtils.isEmpty(userName)
                && !WfUtils.isEmpty(trustName)) {
            participantName = TaskDelegateUtil
                    .getDelegateAssigneeName(userName.toString(), trustName.toString(),
                            "entrust");
            record.setDelegate(true);
        }
        record.setTaskId(String.valueOf(taskId));
        record.setUserId(participant.getUserId());
        record.setAssignee(participantName);
        record.setResult(getStateName());
        return record;
    }


    /**
     * Returns the handle-state name for this node in this process instance; every record built for
     * the node gets the same value.
     */
    protected String getStateName() {
        return GraphCodecUtils.getHandleStateName(procInstId, activityId);
    }

    /**
     * Without third-party comments, every item except index 0 is returned; for example, four items
     * give items 1 to 3. With any third-party comment, the output is only the grouped records from
     * mergeCurrentRecord, so items that fall in no qualifying group are left out.
     */
    @Override
    public List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> items) {
        List<IApprovalRecordItem> result = new ArrayList<>();
        List<IApprovalRecordItem> trdResult = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            IApprovalRecordItem approvalRecordItem = items.get(i);
            String source = approvalRecordItem.getSource();
            if ("thirdComment".equals(source)) {
                trdResult.add(approvalRecordItem);
            }
            log.debug("ApprovalRecordsProcessHelper.getRecordsInfo:" + approvalRecordItem);
        }
        if (trdResult.size() > 0) {
            mergeCurrentRecord(items, result);
        } else {
            // 普通节点,除去最新一条，其它的都放到历史列表中
            for (int i = 0; i < items.size(); i++) {
                if (i != 0) {
                    result.add(items.get(i));
                }
            }
        }
        return getFormattedRecords(result);

    }

    /**
     * Unlike getHistoryRecords, the plain case keeps every item, including the first.
     */
    @Override
    public List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> items) {
        List<IApprovalRecordItem> finalApprovalRecordItem = new ArrayList<>();
        List<IApprovalRecordItem> trdResult = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            IApprovalRecordItem approvalRecordItem = items.get(i);
            String source = approvalRecordItem.getSource();
            if ("thirdComment".equals(source)) {
                trdResult.add(approvalRecordItem);
            }
        }
        if (trdResult.size() > 0) {
            mergeCurrentRecord(items, finalApprovalRecordItem);
        } else {
            // The input list itself is passed on to getFormattedRecords, not a copy.
            finalApprovalRecordItem = items;
        }
        return getFormattedRecords(finalApprovalRecordItem);
    }

    /**
     * 按历史任务分组输出记录（不含最后一个历史任务），每组前加一条汇总记录
     */
    private void mergeCurrentRecord(List<IApprovalRecordItem> items,
            List<IApprovalRecordItem> finalApprovalRecordItem) {
        // Needs at least two historic tasks; with fewer, the target list stays as it was.
        List<HistoricTaskInstanceEntity> hiTasks = getHistoryCurrentTasks();
        if (hiTasks.size() > 1) {
            Map<String, List<IApprovalRecordItem>> recordMap = new HashMap<>();
            groupItemsByTaskId(recordMap, items);
            // Walks from the second-to-last historic task back to the first, so groups appear in
            // reverse task order. Example: tasks t1, t2, t3 with items a, b (t1), c (t2), d (t3).
            // Here t3 is skipped, t2 has one non-SSC item and is skipped, and t1 yields a summary,
            // then b and a.
            for (int i = hiTasks.size() - 2; i >= 0; i--) {
                HistoricTaskInstanceEntity hiTask = hiTasks.get(i);
                List<IApprovalRecordItem> list = recordMap.get(String.valueOf(hiTask.getId()));
                // 只处理有多条记录或SSC审批节点的任务
                if (list != null) {
                    int size = list.size();
                    if ((size >= 1 && (list.get(0).getActivityId() != null &&
                            list.get(0).getActivityId().contains("SSCApprove"))) ||
                            size >= 2) {
                        // Because grouping reverses the items, index 0 is the last item of this
                        // task in the input order, and the summary takes its name, id, time and
                        // result.
                        IApprovalRecordItem lastItem = list.get(0);
                        ApprovalHistoryRecord summaryRecord = new ApprovalHistoryRecord();
                        summaryRecord.setActivityName(lastItem.getActivityName());
                        summaryRecord.setActivityId(lastItem.getActivityId());
                        // The task id becomes the summary's group id, tying the summary to the
                        // items that follow it.
                        summaryRecord.setGroupId(lastItem.getTaskId());
                        summaryRecord.setTime(lastItem.getTime());
                        summaryRecord.setResult(lastItem.getResult());
                        finalApprovalRecordItem.add(summaryRecord);
                        finalApprovalRecordItem.addAll(list);

                    }
                }
            }

        }

    }

    /**
     * Fills the caller's map in place. Items with equal task ids share one list, and a null task
     * id becomes its own key.
     */
    private void groupItemsByTaskId(Map<String, List<IApprovalRecordItem>> recordMap,
            List<IApprovalRecordItem> items) {
        // 对入参items按任务ID分组，taskId为key，按items的逆序放到value中
        if (CollectionUtils.isNotEmpty(items)) {
            for (int i = items.size() - 1; i >= 0; i--) {
                IApprovalRecordItem item = items.get(i);
                String taskId = item.getTaskId();
                recordMap.putIfAbsent(taskId, new ArrayList<>());
                recordMap.get(taskId).add(item);
            }
        }
    }
}

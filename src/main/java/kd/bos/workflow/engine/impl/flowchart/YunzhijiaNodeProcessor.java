/*
 * Builds the approval-record lists that the flowchart shows for a YunzhijiaTask node, where one
 * top-level task owns child tasks and each round's records share a group id. The constructor
 * resolves that top-level task id once, and every method reuses it. getCurrentLatestRecords
 * rebuilds the running round from live child tasks and their participants, and getLatestRecords
 * keeps the first round found in the stored records. getHistoryRecords and
 * getCurrentHistoryRecords return the other rounds grouped by group id. In these lists a summary
 * record (one with no user id) carries the vote rule text from getYunzhijiaVoteRule and is placed
 * first, and automatic-approval records (user id -1) are moved behind the others.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * <p>Title:YunzhijiaNodeProcessor</p>
 * <p>Description:云之家节点处理器，处理节点审批记录的提取和处理</p>
 */
public class YunzhijiaNodeProcessor extends AbstractNodeApprovalRecordsProcessor {

    /**
     * Id of the node's top-level task, or -1 when none is found. It is used as the summary
     * record's task id, as the parent filter for child tasks and as the group id of the current
     * round.
     */
    private Long parentTaskId;//云之家主任务id
    /**
     * Historic variable names read for one task by getYunzhijiaVoteRule. Values stored there
     * override the node definition's pass rule and rule display settings.
     */
    private static String[] varnames = {VariableConstants.BUSINESSMODEL, VariableConstants.PASSPERCENTAGE, VariableConstants.PASSFRACTION, VariableConstants.SHOWTHROUGHRULES,
            VariableConstants.THROUGHRULESTYPE, VariableConstants.RULESCONTENT, VariableConstants.PASSTYPE};
    /**
     * Pattern that record time strings must match for the ascending time sorts. When a time fails
     * to parse, the comparator returns 0 for that pair.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public YunzhijiaNodeProcessor(SharedParameters parameters) {
        super(parameters);
        // Reads procInstId, activityId and commandContext from the superclass, so it has to run
        // after super(parameters).
        initParentTaskId();
    }

    private void initParentTaskId() {

        // Finds the node's top-level task in this process instance: its own parentTaskId is 0, and
        // its child tasks point to it. If several tasks match, the first one returned is used.
        QFilter[] filters = new QFilter[]{new QFilter("processInstanceId", "=", this.procInstId),
                new QFilter("taskDefinitionKey", "=", this.activityId),
                new QFilter("parentTaskId", "=", 0)};
        List<TaskEntity> tasks = this.commandContext.getTaskEntityManager().findByQueryFilters(filters);
        if (tasks != null && !tasks.isEmpty()) {
            this.parentTaskId = tasks.get(0).getId();
        } else {
            // -1 is used rather than null so that Long.valueOf on the summary record's task id
            // still parses and parent-id queries still get a number.
            this.parentTaskId = -1L;

            this.log.debug(String.format("parentTaskId is null! procInstId: %s  activityId: %s", this.procInstId, this.activityId));

        }

    }

    /**
     * Keeps only the leading run of records that share the first record's group id and stops at
     * the first record from another group. Example: groups A, A, B, A yield only the first two
     * records.
     */
    @Override
    public List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> itemsOriginal) {
        List<IApprovalRecordItem> result = new ArrayList<>();

        List<ApprovalHistoryRecord> records = getApprovalHistoryRecords(itemsOriginal);

        String groupId = null;
        boolean hasSummary = false;
        for (ApprovalHistoryRecord record : records) {
            // Runs before the group check, so the record that ends the loop is also rewritten when
            // it is a summary, even though it is not added.
            processSummaryRecords(record);
            if (groupId == null) {
                groupId = record.getGroupId();
            }
            if (groupId != null && !groupId.equals(record.getGroupId())) {
                break;
            }
            // A record without a user id is the round's summary; if one is present, no generated
            // summary is needed.
            if (WfUtils.isEmpty(record.getUserId())) {
                hasSummary = true;
            }
            result.add(record);
        }
        // If the round has no summary and the view is not a cancellation, a summary built from the
        // node's vote rule is inserted first.
        if (!hasSummary && !this.parameters.isCancel()) {
            result.add(0, generateSummaryRecord(getCurrentNode()));
        }


        // Automatic-approval records are moved to the end, and the first record whose user id
        // prints as "0" is moved to the front, before the list is split below.
        List<ApprovalHistoryRecord> recordsByGroup = summaryToTop(
                autoRecordToBackward(getFormattedRecords(result)));//自动审批记录下沉，summary记录置顶


        List<ApprovalHistoryRecord> recordsResult = new ArrayList<>();

        List<ApprovalHistoryRecord> recordsExcludeSummary = new ArrayList<>();
        // Summaries keep their order at the top, and every other record goes into a list that is
        // sorted by time next.
        if (!recordsByGroup.isEmpty()) {
            for (ApprovalHistoryRecord approvalHistoryRecord : recordsByGroup) {
                if (WfUtils.isEmpty(approvalHistoryRecord.getUserId())) {
                    recordsResult.add(approvalHistoryRecord);//添加summary
                } else {
                    recordsExcludeSummary.add(approvalHistoryRecord);
                }
            }
        }
        //对非summary记录按时间进行正序排序
        recordsExcludeSummary.sort(new Comparator<ApprovalHistoryRecord>() {
            @Override
            public int compare(ApprovalHistoryRecord o1, ApprovalHistoryRecord o2) {
                try {
                    // List.sort is stable, so records that compare equal, including pairs whose
                    // times cannot be parsed, stay in their existing order.
                    return dateFormat.parse(o1.getTime()).compareTo(dateFormat.parse(o2.getTime()));//按时间正序排列
                } catch (ParseException e) {
                    log.warn(String.format("groupID为%s的数据排序出错。错误信息为：%s", o1.getGroupId(),
                            WfUtils.getExceptionStacktrace(e)));
                    return 0;//若出现异常,数据不排序,保持原样
                }
            }
        });
        // Result: summaries first, then the remaining records in ascending time order.
        recordsResult.addAll(recordsExcludeSummary);
        return recordsResult;
    }

    /**
     * Rebuilds the current round from the live child tasks instead of from stored records alone. A
     * fresh summary comes first, then for each child task either its stored records or a pending
     * placeholder. A task with stored records but no comment from its own participant and no end
     * time also gets a placeholder.
     */
    @Override
    public List<ApprovalHistoryRecord> getCurrentLatestRecords(
            List<IApprovalRecordItem> itemsOriginal) {
        List<IApprovalRecordItem> result = new ArrayList<>();

        List<ApprovalHistoryRecord> records = getApprovalHistoryRecords(itemsOriginal);
        List<HistoricTaskInstanceEntity> tasks = getCurrentNodeTasks();
        if (tasks != null && !tasks.isEmpty()) {

            // Non-delegate participants keyed by child task id, one entry per task.
            Map<Long, HistoricIdentityLinkEntity> participantsMap = getTaskParticipants(tasks);
            YunzhijiaTask yzjTask = getCurrentNode();

            ApprovalHistoryRecord summaryRecord = generateSummaryRecord(yzjTask);

            result.add(summaryRecord);

            // Stays true unless some delegated child task has finished; in that case the summary
            // is built from the collected names instead of the team-members variable.
            boolean change = true;
            StringBuilder names = new StringBuilder();
            for (HistoricTaskInstanceEntity task : tasks) {
                Long taskId = task.getId();
                HistoricIdentityLinkEntity participant = participantsMap.get(taskId);
                String participantName = "";
                ILocaleString userName = participant.getUserNameFormatter();
                if (!WfUtils.isEmpty(userName)) {
                    participantName = userName.toString();
                }
                ILocaleString trustName = participant.getTrustNameFormat();
                if (!WfUtils.isEmpty(userName) && !WfUtils.isEmpty(trustName)) {
                    // A delegated participant is shown in the entrust form while the task is open
                    // and in the replace form once it has ended.
                    if (task.getEndTime() == null) {// 加签或委托人,未完成
                        participantName = TaskDelegateUtil.getDelegateAssigneeName(userName.toString(),
                                trustName.toString(), "entrust");//拼接格式
                    } else {// 加签或委托人,已完成
                        participantName = TaskDelegateUtil.getDelegateAssigneeName(userName.toString(),
                                trustName.toString(), "replace");//拼接格式
                        change = false;
                    }
                }
                if (WfUtils.isNotEmpty(participantName)) {
                    // Names are joined with '、' for the summary message, so two participants give
                    // a builder holding "A、B、".
                    names.append(participantName).append('、');
                }
                // Stored records whose task id equals this child task's id. An empty list sends
                // the task to the placeholder branch below.
                List<ApprovalHistoryRecord> rets = getApprovedRecord(records, taskId);

                if (rets != null && !rets.isEmpty()) {// 已处理
                    Long userId = participant.getUserId();
                    boolean approved = false;

                    for (ApprovalHistoryRecord record : rets) {
                        // Only a comment-type record by the task's own participant counts as
                        // handled. Every matching record is still added, subject to canShow.
                        if (!approved && record.getUserId().equals(userId) && "comment".equalsIgnoreCase(record.getType())) {// 判断是否有处理
                            approved = true;
                        }
                        addYunzhijiaRecord(result, record);
                    }

                    if (!approved && task.getEndTime() == null) {// 退回、待办这两种情况要展示未审批的记录
                        ApprovalHistoryRecord record = createUnApproveRecord(yzjTask, task, participant);
                        addYunzhijiaRecord(result, record);
                        continue;
                    }
                    //已审批
                    continue;
                }
                // 刚流转过来，还没审批
                ApprovalHistoryRecord record = createUnApproveRecord(yzjTask, task, participant);
                addYunzhijiaRecord(result, record);
                continue;
            }
            // Team-member names stored in a variable on the parent task. They are used only when
            // present and when no finished delegated task has changed who took part.
            String teamMembers = ViewFlowchartUtil.getYzjTeamMemberNamesFromVariable(this.parentTaskId,
                    this.commandContext.getProcessEngineConfiguration().getRuntimeService(), yzjTask);
            if (WfUtils.isNotEmpty(teamMembers) && change) {
                summaryRecord.setMessage(getSummaryMessage(summaryRecord.getMessage(), teamMembers));
            } else {
                summaryRecord.setMessage(getSummaryMessage(summaryRecord.getMessage(), names));
            }
        } else {
            // With no child tasks the result stays empty, and only the ordering steps below run on
            // it.
            this.log.debug(String.format("The current task is null! %s %s", this.procInstId, this.activityId));
        }
        YunzhijiaTask yzjTask = getCurrentNode();
        // Sequential multi-instance nodes keep the task order built above. Other nodes move
        // automatic records to the end and then pass the list through currentUserToFirst.
        if (yzjTask.getBehavior() instanceof SequentialMultiInstanceBehavior) {
            return getFormattedRecords(result);
        }

        return currentUserToFirst(autoRecordToBackward(getFormattedRecords(result)));
    }

    /**
     * A summary record carries the parent task id and no user id; the missing user id is how the
     * other methods recognise it. Its message is the vote rule read from the parent task's
     * variables.
     */
    private ApprovalHistoryRecord generateSummaryRecord(YunzhijiaTask yzjTask) {
        ApprovalHistoryRecord summaryRecord = new ApprovalHistoryRecord();
        summaryRecord.setTaskId(String.valueOf(this.parentTaskId));
        summaryRecord.setActivityName(yzjTask.getName());
        summaryRecord.setMessage(getYunzhijiaVoteRule(summaryRecord));
        summaryRecord.setActivityId(yzjTask.getId());
        return summaryRecord;
    }

    /**
     * Records that canShow rejects are left out of the result.
     */
    private void addYunzhijiaRecord(List<IApprovalRecordItem> result, ApprovalHistoryRecord record) {
        if (!canShow(record)) {
            return;
        }
        result.add(record);
    }

    /**
     * Builds a placeholder for a participant who has not acted yet. The group id is the task's
     * parent id and the time is the task's creation time, so the placeholder sorts among the
     * round's stored records.
     */
    private ApprovalHistoryRecord createUnApproveRecord(YunzhijiaTask yzjTask, HistoricTaskInstanceEntity task, HistoricIdentityLinkEntity participant) {
        Long taskId = task.getId();
        String participantName = "";

        ILocaleString userName = participant.getUserNameFormatter();
        if (!WfUtils.isEmpty(userName)) {
            participantName = userName.toString();
        }
        ILocaleString trustName = participant.getTrustNameFormat();
        if (!WfUtils.isEmpty(userName) && !WfUtils.isEmpty(trustName)) {// 加签或委托人,未完成
            participantName =
                    TaskDelegateUtil.getDelegateAssigneeName(userName.toString(), trustName.toString(),
                            "entrust");
        }

        ApprovalHistoryRecord record = new ApprovalHistoryRecord();
        // A user name together with a trust name means the task was handed over, so the record is
        // flagged as a delegate.
        if (!WfUtils.isEmpty(userName) && !WfUtils.isEmpty(trustName)) {// 加签或委托人,未完成
            participantName =
                    TaskDelegateUtil.getDelegateAssigneeName(userName.toString(), trustName.toString(),
                            "entrust");
            record.setDelegate(true);
        }

        record.setTaskId(String.valueOf(taskId));
        Long userId = participant.getUserId();
        record.setUserId(userId);
        record.setUserStr(String.valueOf(userId));
        record.setBusinessKey(task.getBusinessKey());
        record.setEntityNumber(task.getEntityNumber());
        record.setAssignee(participantName);
        // The result text is either the hang-up state name or the default state name; getStateName
        // chooses.
        record.setResult(this.getStateName(taskId));
        record.setGroupId(String.valueOf(task.getParentTaskId()));
        record.setActivityId(task.getTaskDefinitionKey());
        record.setBackToBack(yzjTask.getBackToBackVote());
        record.setTime(WfUtils.parseToUserZoneDateString(task.getCreateDate()));

        return record;
    }

    /**
     * A positive duration for this task, looked up through GraphCodecUtils, selects the manual
     * hang-up state name; zero or less selects the default state name.
     */
    private String getStateName(Long taskId) {
        Long durations = GraphCodecUtils.getDurationsByFilter(this.procInstId, this.activityId, taskId);
        if (durations > 0) {
            return WFMultiLangConstants.getManualHangUpStateName();
        } else {
            return WFMultiLangConstants.getDefaultStateName();
        }
    }

    /**
     * Returns null for an empty task id or a null record list. Otherwise it returns the records
     * whose task id string equals taskId, which may be an empty list; callers check for both.
     */
    private List<ApprovalHistoryRecord> getApprovedRecord(List<ApprovalHistoryRecord> records, Long taskId) {

        if (WfUtils.isEmpty(taskId)) {
            return null;
        }

        if (records != null) {
            List<ApprovalHistoryRecord> ret = new ArrayList<>(records.size());
            for (ApprovalHistoryRecord record : records) {
                if (String.valueOf(taskId).equals(record.getTaskId())) {
                    ret.add(record);
                }
            }
            return ret;
        }
        return null;
    }

    private boolean canShow(ApprovalHistoryRecord record) {
        // A back-to-back record is shown only when its user string equals the current user id;
        // every other record is shown.
        return !record.isBackToBack() || this.currentUserId.equals(record.getUserStr());
    }

    /**
     * Returns every round except the current one, that is, records whose group id differs from the
     * parent task id, grouped by group id. Within each group, records are sorted by time,
     * automatic ones are moved to the end and the summary is moved to the top. The groups follow
     * HashMap iteration order, not time order.
     */
    @Override
    public List<ApprovalHistoryRecord> getCurrentHistoryRecords(
            List<IApprovalRecordItem> itemsOriginal) {
        List<ApprovalHistoryRecord> records = getFormattedRecords(itemsOriginal);
        List<ApprovalHistoryRecord> result = new ArrayList<>(records.size());
        String groupId = String.valueOf(this.parentTaskId);
        for (ApprovalHistoryRecord record : records) {
            // Skips the current round's records. The comparison uses the parent id as a string,
            // for example "1001".
            if (groupId != null && groupId.equals(record.getGroupId()))
                continue;

            //处理summary记录
            processSummaryRecords(record);

            result.add(record);
        }

        //根据groupid对结果集进行分组处理
        Map<String, List<ApprovalHistoryRecord>> recordGroupsMap = new HashMap<String, List<ApprovalHistoryRecord>>();
        for (ApprovalHistoryRecord approvalHistoryRecord : result) {
            // A record with a null group id is grouped under the null key, which HashMap accepts.
            String recordGroupId = approvalHistoryRecord.getGroupId();
            List<ApprovalHistoryRecord> recordList = recordGroupsMap.get(recordGroupId);

            if (recordList == null) {
                recordList = new ArrayList<ApprovalHistoryRecord>();
                recordGroupsMap.put(recordGroupId, recordList);
            }
            recordList.add(approvalHistoryRecord);
        }

        //对分组后的记录按时间顺序正序排序后，根据排序后的结果将自动审批记录下沉，并将summary记录置于最上方
        Set<Map.Entry<String, List<ApprovalHistoryRecord>>> recordGroupsEntrySet = recordGroupsMap.entrySet();
        List<ApprovalHistoryRecord> resultRecords = new ArrayList<>(records.size());
        for (Map.Entry<String, List<ApprovalHistoryRecord>> recordGroup : recordGroupsEntrySet) {

            List<ApprovalHistoryRecord> recordOneGroup = recordGroup.getValue();
            recordOneGroup.sort(new Comparator<ApprovalHistoryRecord>() {
                @Override
                public int compare(ApprovalHistoryRecord o1, ApprovalHistoryRecord o2) {
                    try {
                        return dateFormat.parse(o1.getTime()).compareTo(dateFormat.parse(o2.getTime()));//按时间正序排列
                    } catch (ParseException e) {
                        log.warn(String.format("groupID为%s的数据排序出错。错误信息为：%s", o1.getGroupId(),
                                WfUtils.getExceptionStacktrace(e)));
                        return 0;//若出现异常,数据不排序,保持原样
                    }
                }
            });

            //排序后的数据进行自动审批下沉处理，summary节点上浮处理
            resultRecords.addAll(summaryToTop(autoRecordToBackward(recordOneGroup)));
        }


        return resultRecords;
    }

    /**
     * Uses the same grouping as getCurrentHistoryRecords, but the round it skips is the group of
     * the first record with a non-null group id in list order, not the parent task's group.
     * Example: groups 7, 7, 5, 3 return groups 5 and 3.
     */
    @Override
    public List<ApprovalHistoryRecord> getHistoryRecords(
            List<IApprovalRecordItem> itemsOriginal) {
        List<ApprovalHistoryRecord> records = getFormattedRecords(itemsOriginal);
        List<ApprovalHistoryRecord> result = new ArrayList<>(records.size());
        String groupId = null;
        for (ApprovalHistoryRecord record : records) {
            // While groupId is still null, each record's group id is tried in turn; records before
            // the first non-null group id are kept.
            if (groupId == null) {
                groupId = record.getGroupId();
            }
            if (groupId != null && groupId.equals(record.getGroupId()))
                continue;

            //处理summary记录
            processSummaryRecords(record);

            result.add(record);
        }


        //根据groupid对结果集进行分组处理
        Map<String, List<ApprovalHistoryRecord>> recordGroupsMap = new HashMap<String, List<ApprovalHistoryRecord>>();
        for (ApprovalHistoryRecord approvalHistoryRecord : result) {
            String recordGroupId = approvalHistoryRecord.getGroupId();
            List<ApprovalHistoryRecord> recordList = recordGroupsMap.get(recordGroupId);

            if (recordList == null) {
                recordList = new ArrayList<ApprovalHistoryRecord>();
                recordGroupsMap.put(recordGroupId, recordList);
            }
            recordList.add(approvalHistoryRecord);
        }

        //对分组后的记录按时间顺序正序排序后，根据排序后的结果将自动审批记录下沉，并将summary记录置于最上方
        Set<Map.Entry<String, List<ApprovalHistoryRecord>>> recordGroupsEntrySet = recordGroupsMap.entrySet();
        List<ApprovalHistoryRecord> resultRecords = new ArrayList<>(records.size());
        for (Map.Entry<String, List<ApprovalHistoryRecord>> recordGroup : recordGroupsEntrySet) {

            List<ApprovalHistoryRecord> recordOneGroup = recordGroup.getValue();
            recordOneGroup.sort(new Comparator<ApprovalHistoryRecord>() {
                @Override
                public int compare(ApprovalHistoryRecord o1, ApprovalHistoryRecord o2) {
                    try {
                        return dateFormat.parse(o1.getTime()).compareTo(dateFormat.parse(o2.getTime()));//按时间正序排列
                    } catch (ParseException e) {

                        log.warn(String.format("groupID为%s的数据排序出错。错误信息为：%s", o1.getGroupId(),
                                WfUtils.getExceptionStacktrace(e)));
                        return 0;//若出现异常,数据不排序,保持原样
                    }
                }
            });

            //排序后的数据进行自动审批下沉处理
            resultRecords.addAll(summaryToTop(autoRecordToBackward(recordOneGroup)));
        }


        return resultRecords;
    }

    /**
     * Changes only records without a user id. The message becomes the vote rule, and the result
     * becomes passed when decisionType is "approve" and not passed for any other value. The
     * assignee is cleared.
     */
    private void processSummaryRecords(IApprovalRecordItem record) {
        if (WfUtils.isEmpty(record.getUserId())) {
            record.setMessage(this.getYunzhijiaVoteRule(record));
            String result = "approve".equals(record.getDecisionType()) ?
                    ResManager.loadKDString("通过", "YunzhijiaNodeProcessor_0", "bos-wf-engine", new Object[0]) :
                    ResManager.loadKDString("未通过", "YunzhijiaNodeProcessor_1", "bos-wf-engine", new Object[0]);
            record.setResult(result);
            record.setAssignee("");
        }
    }

    /**
     * Reads the pass rule stored as variables on the record's task. If any exist, it renders the
     * rule from a temporary YunzhijiaTask; otherwise it renders the current node definition's
     * rule. The record's task id must parse as a long.
     */
    private String getYunzhijiaVoteRule(IApprovalRecordItem record) {
        String message = null;

        Map<String, HistoricVariableInstanceEntity> varMap =
                this.commandContext.getHistoricVariableInstanceEntityManager()
                        .findHistoricVariableInstancesByTaskIdAndVarNames(Long.valueOf(record.getTaskId()),
                                varnames);
        // 0 is passed to the rule renderer when the historic task is not found.
        long processinstanceId = 0;
        HistoricTaskInstanceEntity hiTaskEntity = this.commandContext.getHistoricTaskInstanceEntityManager()
                .findById(Long.valueOf(record.getTaskId()));
        if (hiTaskEntity != null)
            processinstanceId = hiTaskEntity.getProcessInstanceId();
        if (!varMap.isEmpty()) {
            YunzhijiaTask yzjTask = new YunzhijiaTask();
            yzjTask.setBusinessModel(varMap.get(VariableConstants.BUSINESSMODEL).getTextValue());
            HistoricVariableInstanceEntity value = varMap.get(VariableConstants.PASSFRACTION);
            HistoricVariableInstanceEntity valuePassType = varMap.get(VariableConstants.PASSTYPE);
            // Order of precedence: a stored pass fraction wins, then a pass type equal to
            // PASSBYANYONE, and otherwise percentage mode. In percentage mode the percentage stays
            // unset if its variable is absent.
            if (value != null) {
                yzjTask.setPasstype(YunzhijiaTask.PASSTYPE_FRACTION);
                yzjTask.setPassfraction(value.getTextValue());
            } else if (valuePassType != null && YunzhijiaTask.PASSBYANYONE.equals(valuePassType.getTextValue())) {
                yzjTask.setPasstype(YunzhijiaTask.PASSBYANYONE);
            } else {
                yzjTask.setPasstype(YunzhijiaTask.PASSTYPE_PERCENT);
                value = varMap.get(VariableConstants.PASSPERCENTAGE);
                if (value != null) {
                    yzjTask.setPassPercentage(value.getDoubleValue());
                } else {
                    this.log.debug("The variable passPercentage value is null!");

                }

            }


            YunzhijiaTask task = getCurrentNode();
            HistoricVariableInstanceEntity showThroughRulesEntity = varMap.get(VariableConstants.SHOWTHROUGHRULES);
            HistoricVariableInstanceEntity throughRulesTypeEntity = varMap.get(VariableConstants.THROUGHRULESTYPE);
            HistoricVariableInstanceEntity rulesContentEntity = varMap.get(VariableConstants.RULESCONTENT);
            // Each display setting falls back to the current node definition when its variable was
            // not stored.
            boolean isShowThroughRules = (showThroughRulesEntity == null) ? task.isShowThroughRules()
                    : Boolean.parseBoolean(showThroughRulesEntity.getTextValue());
            String throughRulesType = (throughRulesTypeEntity == null) ? task.getThroughRulesType()
                    : throughRulesTypeEntity.getTextValue();
            String rulesContent = (rulesContentEntity == null) ? task.getRulesContent()
                    : rulesContentEntity.getTextValue();
            yzjTask.setShowThroughRules(isShowThroughRules);
            yzjTask.setThroughRulesType(throughRulesType);
            yzjTask.setRulesContent(rulesContent);

            message = BpmnModelUtil.getYunzhijiaThroughRules(yzjTask, processinstanceId);
        } else {
            message = BpmnModelUtil.getYunzhijiaThroughRules(getCurrentNode(), processinstanceId);
        }
        return message;
    }


    /**
     * Child tasks of the parent task from history, whether finished or not.
     */
    private List<HistoricTaskInstanceEntity> getCurrentNodeTasks() {
        QFilter[] filters = new QFilter[]{new QFilter("parentTaskId", "=", this.parentTaskId)};
        return this.commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(filters);
    }

    private Map<Long, HistoricIdentityLinkEntity> getTaskParticipants(List<HistoricTaskInstanceEntity> tasks) {
        // Collects the distinct task ids so that participants are fetched in a single query.
        Set<Long> ids = new HashSet<>(tasks.size());
        for (HistoricTaskInstanceEntity task : tasks) {
            ids.add(task.getId());
        }
        return getTaskParticipants(ids);
    }

    private Map<Long, HistoricIdentityLinkEntity> getTaskParticipants(Set<Long> ids) {
        // Non-delegate identity links of type participant in this process instance, keyed by task
        // id. If one task has several links, the last one returned wins. An empty query result
        // gives an empty map.
        List<HistoricIdentityLinkEntity> entities = this.commandContext.getHistoricIdentityLinkEntityManager()
                .findNotDelegateParticipantsByTaskIdsAndType(this.procInstId, ids, "participant");
        Map<Long, HistoricIdentityLinkEntity> ret = new HashMap<>(entities.size());
        if (WfUtils.isEmptyForCollection(entities)) {
            return ret;
        }
        for (HistoricIdentityLinkEntity entity : entities) {
            ret.put(entity.getTaskId(), entity);
        }
        return ret;
    }

    /**
     * Moves the first record whose user id prints as "0" to index 0 and keeps the others in order;
     * a list without such a record is returned unchanged. Example: [a, b, s] becomes [s, a, b].
     * The list is changed in place.
     */
    private List<ApprovalHistoryRecord> summaryToTop(List<ApprovalHistoryRecord> items) {
        int summary = -1;
        ApprovalHistoryRecord item = null;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if ("0".equals(String.valueOf(item.getUserId()))) {
                summary = i;
                break;
            }
        }
        if (summary > -1) {
            items.remove(summary);
            items.add(0, item);
        }
        return items;
    }

    /**
     * Moves every record with user id -1 to the end, keeping their relative order, and returns the
     * same list changed in place. Example: [x(-1), a, y(-1), b] becomes [a, b, x, y]. A null user
     * id prints as "null" and is not moved.
     */
    private List<ApprovalHistoryRecord> autoRecordToBackward(List<ApprovalHistoryRecord> items) {

        ApprovalHistoryRecord item = null;
        List<ApprovalHistoryRecord> autoAuditRecords = new ArrayList<>(items.size());
        Iterator<ApprovalHistoryRecord> iterator = items.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            if (String.valueOf(-1L).equals(String.valueOf(item.getUserId()))) {
                iterator.remove();
                autoAuditRecords.add(item);
            }
        }
        items.addAll(autoAuditRecords);
        return items;
    }

    @Override
    protected YunzhijiaTask getCurrentNode() {
        return (YunzhijiaTask) super.getCurrentNode();
    }

    /**
     * Returns true only when the node's sign type is not SERIAL_AUDIT, the record is automatic
     * (user id -1) with a group id, and items already contain a record with the same user id and
     * group id, which makes it a second automatic record from the same round. Every other case
     * returns false.
     */
    @Override
    public boolean filter(List<IApprovalRecordItem> items, ApprovalHistoryRecord current) {
        Long userId = current.getUserId();
        String groupId = current.getGroupId();
        YunzhijiaTask yunzhijia = getCurrentNode();

        // Serial audit nodes never report a match.
        if (YunzhijiaTask.SERIAL_AUDIT.equals(yunzhijia.getSignType())) {
            return false;
        } else if (-1L == userId.longValue() && groupId != null) {
            for (IApprovalRecordItem item : items) {
                ApprovalHistoryRecord record = (ApprovalHistoryRecord) item;
                if (userId.equals(record.getUserId()) && groupId.equals(record.getGroupId()))
                    return true;
            }
        } else {
            return false;
        }
        return false;
    }
}

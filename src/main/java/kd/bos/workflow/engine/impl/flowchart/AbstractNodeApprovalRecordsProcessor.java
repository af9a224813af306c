/*
 * Builds the approval records shown for one activity of one process instance in the flowchart, as
 * the shared base of node-specific processors. The constructor captures the shared parameters, the
 * current command context, the instance's BPMN model and a transfer-record helper, and every later
 * query and enrichment step reuses them. getFormattedRecords drives the main path: each item gets
 * its user string, coordinate flag, approver details, transfer data and add-sign hint, then passes
 * through the format plugin and is converted to ApprovalHistoryRecord. Subclasses combine this
 * with the task and history queries, summary-text builders, the current-user reordering and the
 * filter hook.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 流程图-获取节点审批记录 抽象节点审批记录
 **/
public abstract class AbstractNodeApprovalRecordsProcessor implements IApprovalRecordsProcessor {
    protected Log log = LogFactory.getLog(this.getClass());//日志句柄
    /**
     * Read once from the request context when the processor is built, then compared as a string
     * against user ids in fillUserInfo and currentUserToFirst.
     */
    protected String currentUserId = RequestContext.get().getUserId();//当前用户id
    protected Long procInstId;//流程实例id
    protected String activityId;//流程定义节点id
    protected SharedParameters parameters;
    protected BpmnModel bpmnModel;
    protected CommandContext commandContext;
    protected TransferRecordProcessor transferProcessor; //处理转交记录

    /**
     * The same enumeration comma that the regex in getProcessedSplicedNames strips from the end of
     * spliced names.
     */
    protected static final char DELIMITER = '、';

    public AbstractNodeApprovalRecordsProcessor(SharedParameters parameters) {
        this.parameters = parameters;
        this.procInstId = parameters.getProcInstId();
        this.activityId = parameters.getActivityId();
        this.commandContext = Context.getCommandContext();
        // Loaded once per processor and reused by setAddSignMsg, getCurrentNode and the format
        // plugin call.
        this.bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
        this.transferProcessor = new TransferRecordProcessor(parameters);
    }

    /**
     * Items with no user id return at once and skip user-info filling and transfer processing.
     */
    private void processApprovalRecord(IApprovalRecordItem item) {
        Long userId = item.getUserId();
        if (WfUtils.isEmpty(userId)) {
            return;
        }

        String taskId = item.getTaskId();
        if (WfUtils.isNotEmpty(userId)) {
            item.setUserStr(String.valueOf(userId));
            // Both the task id and the current user id go through Long.valueOf, so a null or
            // non-numeric task id throws NumberFormatException here.
            item.setCoordinate(CoordinateRecordUtil.isShowCoordinate(Long.valueOf(taskId), Long.valueOf(currentUserId)));
        } else {
            item.setCoordinate(false);
        }

        // Approver details are filled before the transfer processor sees the item.
        this.fillUserInfo(item);
        transferProcessor.processApprovalRecords(item);
    }

    /**
     * 获取审批用户信息
     */
    protected IApprovalRecordItem fillUserInfo(IApprovalRecordItem item) {
        Long uid = item.getUserId();
        // A null id or an id below 1 only clears the avatar; the other fields stay as they were.
        if (uid == null || uid < 1) {
            item.setAvatar("");
            return item;
        }

        ApproverInfo user = parameters.getUserInfo(uid);
        // With no cached approver info the item is returned unchanged and the miss is logged at
        // debug level.
        if (user == null) {
            log.debug(String.format("ApproverInfo is null! UserId: %s TaskId: %s ActivityId: %s", uid, item.getTaskId(), item.getActivityId()));
            return item;
        }

        // The open id is set only when the approver is someone other than the current user.
        if (!currentUserId.equals(String.valueOf(user.getId()))) {
            item.setOpenId(user.getOpenId());
        }
        // An assignee already on the item is kept; the approver's name only fills an empty one.
        if (WfUtils.isEmpty(item.getAssignee()) && user.getName() != null) {
            item.setAssignee(user.getName());
        }
        // A non-blank avatar is kept; otherwise the approver's avatar is turned into an absolute
        // path.
        if (StringUtils.isBlank(item.getAvatar())) {
            item.setAvatar(WfUtils.getAbsAvatarPath(user.getAvatar()));
        }

        return item;
    }

    /**
     * Runtime tasks of this instance at this activity, ordered by ascending id.
     */
    protected List<TaskEntity> getCurrentTasks() {
        QFilter[] filters = new QFilter[]{
                new QFilter("processInstanceId", "=", procInstId),
                new QFilter("taskDefinitionKey", "=", activityId)
        };
        TaskEntityManager manager = commandContext.getTaskEntityManager();
        return manager.findByQueryFilters(filters, manager.getSelectFields(), "id asc");
    }

    /**
     * Same filter and order as getCurrentTasks, but read from historic task instances.
     */
    protected List<HistoricTaskInstanceEntity> getHistoryCurrentTasks() {
        QFilter[] filters = new QFilter[]{
                new QFilter("processInstanceId", "=", procInstId),
                new QFilter("taskDefinitionKey", "=", activityId)
        };
        HistoricTaskInstanceEntityManager manager = commandContext.getHistoricTaskInstanceEntityManager();
        return manager.findByQueryFilters(filters, manager.getSelectFields(), "id asc");
    }

    protected List<IdentityLinkEntity> getTaskParticipants(Long taskId) {
        return this.commandContext
                .getIdentityLinkEntityManager()
                .findUnDelegateIdentityLinkByTaskUserAndType(taskId, 0L, "participant");
    }

    /**
     * An empty list returns a new empty list before any enrichment or plugin call.
     */
    protected List<ApprovalHistoryRecord> getFormattedRecords(List<IApprovalRecordItem> items) {
        List<ApprovalHistoryRecord> records = new ArrayList<>();
        if (items.isEmpty()) {
            return records;
        }
        // 取审批历史
        for (IApprovalRecordItem item : items) {
            processApprovalRecord(item);
            // The full list size is passed, so on an audit node whose item already has a user id
            // the hint is suppressed whenever more than one record exists.
            setAddSignMsg(item, items.size());//设置加签提示信息
            log.debug(item.toString());

            // 三方系统审批记录使用三方节点名称作为节点名称
            if ("thirdComment".equals(item.getSource()) && WfUtils.isNotEmpty(item.getSubactivityname())) {
                item.setActivityName(item.getSubactivityname());
            }
        }

        // If the plugin throws, items keeps its previous value, so the unformatted items are still
        // converted below.
        try {
            items = FlowRecordUtil.executeFormatPlugin(bpmnModel.getMainProcess(), items);

        } catch (Exception e) {
            log.error("format records error! " + WfUtils.getExceptionStacktrace(e));
        }
        // 生成审批记录
        for (IApprovalRecordItem item : items) {
            if (item instanceof ApprovalHistoryRecord) {
                records.add((ApprovalHistoryRecord) item);
            } else if (item instanceof ApprovalRecordItem) {
                records.add(getApprovalHistoryRecordFromItem((ApprovalRecordItem) item));
            } else {
                log.error("Type Error!!! Type: " + item.getClass().getName());
            }
        }


        return records;
    }

    /**
     * Copies field by field, so a field added to ApprovalRecordItem is lost unless it is copied
     * here too.
     */
    private ApprovalHistoryRecord getApprovalHistoryRecordFromItem(ApprovalRecordItem item) {
        ApprovalHistoryRecord record = new ApprovalHistoryRecord();
        record.setTaskId(item.getTaskId());
        record.setUserId(item.getUserId());
        record.setUserStr(item.getUserStr());
        record.setOpenId(item.getOpenId());
        record.setAvatar(item.getAvatar());
        record.setActivityId(item.getActivityId());
        record.setActivityName(item.getActivityName());
        record.setMessage(item.getMessage());
        record.setAttachments(item.getAttachments());
        record.setDecisionType(item.getDecisionType());
        record.setResult(item.getResult());
        record.setGroupId(item.getGroupId());
        record.setTime(item.getTime());
        record.setAssignee(item.getAssignee());
        record.setCoordinate(item.isCoordinate());
        record.setShowTransferRecord(item.isShowTransferRecord());
        record.setLinks(item.getLinks());
        record.setType(item.getType());
        record.setProcInstId(item.getProcInstId());
        record.setCommentId(item.getCommentId());
        record.setEntityNumber(item.getEntityNumber());
        record.setBusinessKey(item.getBusinessKey());
        return record;
    }

    /**
     * 设置审批记录中加签提示信息
     */
    private void setAddSignMsg(IApprovalRecordItem item, int size) {
        // Example: on an audit node, an item with a user id gets no hint when 3 records exist but
        // does get it when it is the only record; on a Yunzhijia node, any item with a user id
        // never gets it.
        FlowElement flowElement = bpmnModel.getFlowElement(item.getActivityId());
        //已有审批人且节点为云之家任务或多条记录的审批节点时,不显示加签提示信息
        if (WfUtils.isNotEmpty(item.getUserId()) && (flowElement instanceof YunzhijiaTask || (flowElement instanceof AuditTask && size > 1))) {
            return;
        }
        // Element types other than AuditTask and CallActivity keep this empty map and return at
        // the next check.
        Map<String, String> addSignMsg = new HashMap<>();
        if (flowElement instanceof AuditTask) {
            AuditTask auditTask = (AuditTask) flowElement;
            addSignMsg = auditTask.getAddSignMsg();
        } else if (flowElement instanceof CallActivity) {
            CallActivity callActity = (CallActivity) flowElement;
            addSignMsg = callActity.getAddSignMsg();
        }

        if (addSignMsg == null || addSignMsg.isEmpty()) {
            return;
        }
        LocaleString addSignMsgValue = LocaleString.fromMap(addSignMsg);
        String message = item.getMessage();
        if (WfUtils.isEmpty(message)) {
            message = addSignMsgValue.toString();
        } else {
            StringBuilder msg = new StringBuilder();
            // An existing message stays first, and the hint follows on a new line after an HTML
            // break.
            msg.append(message).append("<br/>").append(addSignMsgValue);
            message = msg.toString();
        }
        item.setMessage(message);
    }

    /**
     * Unlike getFormattedRecords, this only keeps ApprovalHistoryRecord instances, with no
     * enrichment and no plugin.
     */
    protected List<ApprovalHistoryRecord> getApprovalHistoryRecords(List<IApprovalRecordItem> items) {
        List<ApprovalHistoryRecord> records = new ArrayList<>();
        // 取审批历史
        for (IApprovalRecordItem item : items) {
            if (item instanceof ApprovalHistoryRecord) {
                records.add((ApprovalHistoryRecord) item);
            } else {
                log.error("Type Error!!! Type: " + item.getClass().getName());
            }
        }
        return records;
    }

    /**
     * 将当前用户审批记录置顶
     */
    protected List<ApprovalHistoryRecord> currentUserToFirst(List<ApprovalHistoryRecord> items) {
        // Null lists and lists of fewer than 3 records are returned as they are.
        if (items == null || items.size() < 3) {
            return items;
        }

        int current = -1;
        ApprovalHistoryRecord item = null;
        // Only the first record of the current user moves; any later ones stay where they are.
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (currentUserId.equals(String.valueOf(item.getUserId()))) {
                current = i;
                break;
            }
        }

        int topmost = getTopmostIndex();
        // The list is changed in place and must be modifiable. Example: [A, B, C, U] with U at 3
        // becomes [A, U, B, C]; [U, A, B] becomes [A, U, B], because the default target is index
        // 1.
        if (current > -1 && current != topmost) {
            items.remove(current);
            items.add(topmost, item);
        }

        return items;
    }

    /**
     * 获取置顶记录下标（默认为 1）
     */
    protected int getTopmostIndex() {
        // An override must return at most the list size minus one, or the add in
        // currentUserToFirst throws IndexOutOfBoundsException.
        return 1;
    }

    /*---------------- Begin 文案拼装相关方法 ----------------*/
    /**
     * 拼装审批人姓名（去掉末尾的分隔符）
     */
    private String getProcessedSplicedNames(StringBuilder names) {
        // Greedy match that drops the last run of delimiters, for example "A、B、" becomes "A、B"; a
        // string holding only delimiters does not match and is left as it is.
        String REGEX = "(.+)、+";
        return names.toString().replaceFirst(REGEX, "$1");
    }

    /**
     * 解析用户列表（顶部汇总文案-被指派参与人、被邀请处理人...）
     */
    protected String getSummaryMessage(String rule, StringBuilder names) {
        return this.getSummaryMessage(rule, getProcessedSplicedNames(names));
    }

    /**
     * 解析用户列表（顶部汇总文案-被指派参与人、被邀请处理人...）
     */
    protected String getSummaryMessage(String rule, String names) {
        // Names of length 0 or 1 give just the rule; longer ones add a line break, the
        // participants label and the names.
        if (names.length() > 1) {
            return String.format("%s<br/>%s%s", rule, WFMultiLangConstants.getParticipantsNameLabel(), names);
        }
        return rule;
    }
    /*---------------- End 文案拼装相关方法 ----------------*/

    protected <T extends FlowElement> T getCurrentNode() {
        // Unchecked cast: a caller expecting the wrong node type gets a ClassCastException where
        // the result is assigned.
        return (T) bpmnModel.getFlowElement(activityId);
    }

    /**
     * 是否需要过滤显示的审批记录（默认不过滤）
     *
     * @param items   审批记录列表
     * @param current 当前审批记录
     * @return boolean 是否需要过滤显示
     */
    @Override
    public boolean filter(List<IApprovalRecordItem> items, ApprovalHistoryRecord current) {
        // Subclasses override this to hide records; by default none is hidden.
        return false;
    }
}

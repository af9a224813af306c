/*
 * Builds operation-log entities from comments, task handle logs or caller-supplied data, fills in
 * task and process context, and stores them through the operation log entity manager. The comment
 * and handle-log entry points copy their source fields onto a new entity and pass it to
 * recordOperationLog, which holds the only insert in this class. recordOperationLog does nothing
 * when operation logging is disabled. Otherwise it defaults the terminal way from the request,
 * enriches the entity from the running or historic task (or the historic process instance), caps
 * the assignee fields, numbers the step and inserts. recordOperationLogForSendLinkMsg only builds
 * an entity for a text-message send and returns it without inserting.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * 包含功能: 工作流操作日志工具类
 */
public class WfOperationLogUtil {

    /**
     * Used only to record the stack trace when a BPMN model cannot be loaded while filling in task
     * information.
     */
    private static final Log log = LogFactory.getLog(WfOperationLogUtil.class);

    /**
     * A null comment writes nothing. Owner, type and sometimes assignee come from
     * buildCommentType; everything else is copied straight from the comment and the two notes.
     */
    public static void recordOperationLogFromComment(CommandContext commandContext, CommentEntity comment, ILocaleString note, ILocaleString bizNote) {
        if (null == comment) {
            return;
        }
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setCommentId(comment.getId());
        operationLog.setTaskId(comment.getTaskId());
        operationLog.setCreateDate(comment.getTime());
        operationLog.setTerminalWay(comment.getTerminalWay());
        // For a comment type outside the four handled values, the log's type is left unset.
        WfOperationLogUtil.buildCommentType(comment, operationLog);
        // 设置意见
        operationLog.setNOpinion(comment.getCommentMessage());
        // 设置note
        operationLog.setNote(note);
        // 设置业务note
        operationLog.setBizNote(bizNote);
        // 设置审批结果码
        operationLog.setResultNumber(comment.getResultNumber());
        // 设置审批结果名
        operationLog.setResultName(comment.getCommentResult());
        // 设置意见结果类型
        operationLog.setDecisionType(comment.getDecisionType());
        // 设置是否为公开意见
        operationLog.setIsPublic(comment.getIsPublic());
        operationLog.setNote(note);
        // Even after mapping, nothing is stored when operation logging is disabled in the engine
        // configuration.
        recordOperationLog(commandContext, operationLog);
    }

    /**
     * A null handle log writes nothing; owner, assignee and type come from buildHandleLogType.
     */
    public static void recordOperationLogFromTaskHandle(CommandContext commandContext, TaskHandleLogEntity taskHandleLog, ILocaleString note, ILocaleString bizNote) {
        if (null == taskHandleLog) {
            return;
        }
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setTaskId(taskHandleLog.getTaskId());
        operationLog.setCreateDate(taskHandleLog.getCreateDate());
        operationLog.setTerminalWay(taskHandleLog.getTerminalWay());
        WfOperationLogUtil.buildHandleLogType(taskHandleLog, operationLog);
        operationLog.setNOpinion(taskHandleLog.getOpinion());
        // A non-empty explicit note wins; otherwise the note already stored on the handle log is
        // kept.
        operationLog.setNote(WfUtils.isNotEmpty(note) ? note : taskHandleLog.getNote());
        operationLog.setBizNote(bizNote);
        recordOperationLog(commandContext, operationLog);
    }

    /**
     * Null input or disabled logging makes this a no-op. The order of the steps below matters:
     * task information must be filled in before the step is calculated.
     */
    public static void recordOperationLog(CommandContext commandContext, OperationLogEntity operationLog) {
        if (null == operationLog) {
            return;
        }
        if (!commandContext.getProcessEngineConfiguration().isEnableOperationLogging()) {
            return;
        }
        if (WfUtils.isEmpty(operationLog.getTerminalWay())) {
            // The current request's client is used only when the caller supplied no terminal way.
            operationLog.setTerminalWay(RequestContext.get().getClient());
        }
        // A log built from a comment or handle log carries only a task id at this point; this call
        // may set procInstId, which the step calculation below needs.
        WfOperationLogUtil.buildTaskInfo(commandContext, operationLog);
        // Assignee id and assignee text both go through WfUtils helpers with a limit of 2000. The
        // id can be a comma-joined list of many users, as built in
        // recordOperationLogForSendLinkMsg.
        operationLog.setAssigneeId(WfUtils.subStringForMax(operationLog.getAssigneeId(), 2000));
        operationLog.setAssignee(WfUtils.subILocaleString(operationLog.getAssignee(), 2000));
        Long procInstId = operationLog.getProcInstId();
        // Without a process instance id the step is left as the caller set it.
        if (WfUtils.isNotEmpty(procInstId)) {
            operationLog.setStep(commandContext.getOperationLogEntityManager().calculateLogStep(procInstId));
        }
        commandContext.getOperationLogEntityManager().insert(operationLog);
    }

    /**
     * operationLog must be non-null, because it is written to before recordOperationLog's null
     * check is reached. The time comes from the engine clock rather than the system clock, so a
     * configured clock applies.
     */
    public static void recordOperationLogByIdAndType(CommandContext commandContext, OperationLogEntity operationLog, Long processInstanceId, String type) {
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        operationLog.setProcInstId(processInstanceId);
        operationLog.setType(type);
        // The request's user id must be a numeric string; otherwise Long.parseLong throws
        // NumberFormatException and nothing is recorded.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        recordOperationLog(commandContext, operationLog);
    }

    /**
     * With a task id, the running task is looked up first and the historic task with the same id
     * second, so completed tasks still resolve. Without a task id, only process-level fields are
     * filled, from a procInstId the caller must already have set.
     */
    private static void buildTaskInfo(CommandContext commandContext, OperationLogEntity operationLog) {
        TaskEntity task = null;
        if (null != operationLog) {
            if (WfUtils.isNotEmpty(operationLog.getTaskId())) {
                Long taskId = operationLog.getTaskId();
                task = commandContext.getTaskEntityManager().findById(taskId);
                if (null != task) {
                    // Only tasks whose source is "wf" (ignoring case) have their BPMN element
                    // consulted for the biz identify key.
                    if (task.getSource().equalsIgnoreCase("wf")) {
                        BpmnModel bpmnModel;

                        try {
                            bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
                        }
                        catch (Exception e) {
                            log.error(WfUtils.getExceptionStacktrace(e));
                            // Returning here leaves activity, process and bill fields unset. With
                            // no procInstId, recordOperationLog then assigns no step.
                            return;
                        }
                        FlowElement element = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
                        operationLog.setBizIdentifyKey(element.getBizIdentifyKey());
                    }

                    operationLog.setActivityId(task.getTaskDefinitionKey());
                    operationLog.setActivityName(task.getName());
                    operationLog.setProcDefId(task.getProcessDefinitionId());
                    operationLog.setProcInstId(task.getProcessInstanceId());
                    operationLog.setBusinessKey(task.getBusinessKey());
                    operationLog.setBillNo(task.getBillNo());
                }
                else {
                    // The task is no longer running, so the same fields are taken from its
                    // historic record; if neither record exists, the log keeps only what the
                    // caller set.
                    HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
                    if (null != hiTask) {
                        if (hiTask.getSource().equalsIgnoreCase("wf")) {
                            BpmnModel bpmnModel;

                            try {
                                bpmnModel = ProcessDefinitionUtil.getBpmnModel(hiTask.getProcessDefinitionId(), hiTask.getProcessInstanceId());
                            }
                            catch (Exception e) {
                                log.error(WfUtils.getExceptionStacktrace(e));
                                return;
                            }
                            FlowElement element = bpmnModel.getFlowElement(hiTask.getTaskDefinitionKey());
                            operationLog.setBizIdentifyKey(element.getBizIdentifyKey());
                        }
                        operationLog.setActivityId(hiTask.getTaskDefinitionKey());
                        operationLog.setActivityName(hiTask.getName());
                        operationLog.setProcDefId(hiTask.getProcessDefinitionId());
                        operationLog.setProcInstId(hiTask.getProcessInstanceId());
                        operationLog.setBusinessKey(hiTask.getBusinessKey());
                        operationLog.setBillNo(hiTask.getBillNo());
                    }
                }
            }
            else {
                // Reached for logs without a task, such as those from
                // recordOperationLogByIdAndType; activity fields stay unset here.
                HistoricProcessInstanceEntity historicProcessInstance = commandContext.getHistoricProcessInstanceEntityManager().findById(operationLog.getProcInstId());
                if (null != historicProcessInstance) {
                    operationLog.setProcDefId(historicProcessInstance.getProcessDefinitionId());
                    operationLog.setBusinessKey(historicProcessInstance.getBusinessKey());
                    operationLog.setBillNo(historicProcessInstance.getBillNo());
                }
            }
        }
    }

    /**
     * The owner is always the comment's user. "comment" keeps its type and uses the task assignee,
     * "coordinate" becomes a coordinate reply addressed to the comment's owner, a suggestion
     * becomes an add-comment entry, and "converted" is kept as is.
     */
    private static void buildCommentType(CommentEntity comment, OperationLogEntity operationLog) {
        operationLog.setOwnerId(comment.getUserId());
        operationLog.setOwner(WfUtils.findUserName(comment.getUserId()));
        String type = comment.getType();
        if ("comment".equals(type)) {
            operationLog.setType("comment");
            operationLog.setAssignee(comment.getTaskAssignee());
        }
        else if ("coordinate".equals(type)) {
            operationLog.setType(OperationLogEntityConstants.TYPE_COORDINATEREPLY);
            operationLog.setAssigneeId(String.valueOf(comment.getOwnerId()));
            operationLog.setAssignee(WfUtils.findUserName(comment.getOwnerId()));
        }
        else if (CommentEntityImpl.TYPE_SUGGESTION.equals(type)) {
            operationLog.setType(OperationLogEntityConstants.TYPE_ADDCOMMENT);
        }
        else if ("converted".equals(type)) {
            operationLog.setType("converted");
        }
    }

    /**
     * At most one of the three independent checks can match; any other handle-log type leaves the
     * log's type unset. Owner and assignee are copied in every case.
     */
    private static void buildHandleLogType(TaskHandleLogEntity taskHandleLog, OperationLogEntity operationLog) {
        if ("transfer".equals(taskHandleLog.getType())) {
            operationLog.setType("transfer");
        }
        if ("coordinate".equals(taskHandleLog.getType())) {
            operationLog.setType(OperationLogEntityConstants.TYPE_COORDINATEREQUEST);
        }
        if ("circulation".equals(taskHandleLog.getType())) {
            operationLog.setType(OperationLogEntityConstants.TYPE_CIRCULATION);
        }
        operationLog.setOwnerId(taskHandleLog.getOwnerId());
        operationLog.setOwner(WfUtils.findUserName(taskHandleLog.getOwnerId()));
        operationLog.setAssigneeId(String.valueOf(taskHandleLog.getAssigneeid()));
        operationLog.setAssignee(taskHandleLog.getAssignee());
    }

    /**
     * Only builds the entity; the caller decides whether to persist it. Returns null when the list
     * is null or empty, when execution is null, or when every id is null or 0.
     */
    public static OperationLogEntity recordOperationLogForSendLinkMsg(List<Long> assigneeIds, ILocaleString opinion, Date createDate, DelegateExecution execution) {
        if (null != assigneeIds && !assigneeIds.isEmpty() && null != execution) {
            StringBuilder assigneeIdSb = new StringBuilder();
            for (Long userId : assigneeIds) {
                // Null and zero ids are dropped. For example, [5, 0, 7] builds "5,7,", and the
                // substring below removes the trailing comma to give "5,7".
                if (null != userId && userId != 0L) {
                    assigneeIdSb.append(userId).append(",");
                }
            }
            if (0 == assigneeIdSb.length()) {
                return null;
            }
            OperationLogEntity operationLog = new OperationLogEntityImpl();
            operationLog.setAssigneeId(assigneeIdSb.substring(0, assigneeIdSb.length() - 1));
            // The names are looked up from the unfiltered list, not from the filtered ids above.
            operationLog.setAssignee(new LocaleString(WfUtils.getUsersName(assigneeIds)));
            operationLog.setNOpinion(opinion);
            operationLog.setCreateDate(createDate);
            operationLog.setType(OperationLogEntityConstants.TYPE_TEXT_MESSAGE);
            Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
            operationLog.setOwnerId(currentUserId);
            operationLog.setOwner(WfUtils.findUserName(currentUserId));
            Long processInstanceId = execution.getProcessInstanceId();
            operationLog.setProcInstId(processInstanceId);
            ILocaleString nodeName = null;
            AgentTask currentTask = execution.getCurrentTask();
            // Without a current task, the node name is read from the process instance's
            // multilingual data under "<elementId>.name", falling back to the element's own name,
            // and the task id stays unset. With a task, its name and id are used.
            if (null == currentTask) {
                JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(processInstanceId);
                FlowElement flowElement = execution.getCurrentFlowElement();
                nodeName = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, flowElement.getId() + ".name", flowElement.getName());
            }
            else {
                nodeName = currentTask.getName();
                operationLog.setTaskId(currentTask.getId());
            }
            operationLog.setActivityName(nodeName);
            operationLog.setActivityId(execution.getCurrentActivityId());
            return operationLog;
        }
        return null;

    }

}

/*
 * Records an already-finished child task on a process node from an externally supplied decision,
 * writing history rows directly instead of completing a live task. execute first checks the
 * parameters, then checkParam matches the audit number against the node's decision options and
 * keeps the decision type, number and localized name in fields. Next it finds the node's parent
 * task and takes one existing child task as a template. From that it inserts, in order, a historic
 * task, a historic activity, a historic identity link and a comment, each create method reading
 * both the template and the fields set earlier. Because of this shared state, the create methods
 * depend on execute having run checkParam and loaded the process instance first.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.exception.WFException;

/**
 为云之家节点增加一条已完成的子任务
 */

public class AddOneYunzhijiaCompletedChildTaskCmd implements Command<Void> {

    /**
     * Input holding the process instance id, node id, assignee id, audit number and approval
     * message; execute requires all five to be non-empty.
     */
    private AddYunzhijiaTaskParam auditTaskParam;
    /**
     * Loaded in execute; createHistoricTaskInst reads its main org and org view.
     */
    private HistoricProcessInstanceEntity procInstEntity;
    /**
     * decisionType, resultNumber and resultName are set by checkParam from the matched decision
     * option; checkParam throws when nothing matches, so the create methods see matched values
     * rather than these defaults.
     */
    private String decisionType = "";
    private String resultNumber = "";
    private ILocaleString resultName = null;
    /**
     * Node definition cast in checkParam; createComment reads its back-to-back vote setting.
     */
    YunzhijiaTask yunzhijiaTask;

    public AddOneYunzhijiaCompletedChildTaskCmd(AddYunzhijiaTaskParam auditTaskParam) {
        this.auditTaskParam = auditTaskParam;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // 校验参数
        if (auditTaskParam == null || WfUtils.isEmpty(auditTaskParam.getProcInstId())
                || WfUtils.isEmpty(auditTaskParam.getActId()) || WfUtils.isEmpty(auditTaskParam.getAssigneeId())
                || WfUtils.isEmpty(auditTaskParam.getAuditNumber())
                || WfUtils.isEmpty(auditTaskParam.getApprovalMsg())) {
            // The message includes the parameter object's string form, which helps show which
            // field was empty.
            throw new WFException(String.format("param has empty value, auditTaskParam=%s", auditTaskParam));
        }
        // Must come before the create methods, since it fills the decision fields they write.
        checkParam();

        // 查询目标节点的父任务
        HistoricTaskInstanceEntity parentTask =
                commandContext.getHistoricTaskInstanceEntityManager().findRecentlyParentTaskByActId(
                        auditTaskParam.getProcInstId(), auditTaskParam.getActId());
        // Without a parent task there is no node run to attach the new child to, so the command
        // stops here.
        if (parentTask == null) {
            throw new WFException(String.format("not find parentTask, procInstId=%s,actId=%s",
                    auditTaskParam.getProcInstId(), auditTaskParam.getActId()));
        }

        // 父任务下已有的子任务
        HistoricTaskInstanceEntity subTask =
                commandContext.getHistoricTaskInstanceEntityManager()
                        .findByQueryFilters(new QFilter[] {new QFilter("parentTaskId", "=", parentTask.getId())})
                        .get(0);// 任选一条

        // 查询流程信息
        procInstEntity = commandContext.getHistoricProcessInstanceEntityManager()
                .findById(auditTaskParam.getProcInstId());
        // The task is created first because the activity, identity link and comment all take its
        // id; the activity comes before the comment because the comment copies its step.
        HistoricTaskInstanceEntity newTaskInst = createHistoricTaskInst(commandContext, subTask);
        HistoricActivityInstanceEntity newActInst = createActInst(commandContext, subTask.getId(), newTaskInst);
        createHistoricIdentityLink(commandContext, newTaskInst);
        createComment(commandContext, newTaskInst, newActInst);

        return null;
    }

    private void checkParam() {
        // 判断编码是否正确
        boolean find = false;
        // The process model is resolved from the instance id; a null result fails with
        // KDBizException.
        kd.bos.workflow.bpmn.model.Process process =
                ProcessDefinitionUtil.getProcessByProcInstId(auditTaskParam.getProcInstId());
        if (process == null) {
            throw new KDBizException(String.format("process is null, procInstId=%s", auditTaskParam.getProcInstId()));
        }
        // Assumes the node at actId is a YunzhijiaTask; a node of another type makes this cast
        // throw ClassCastException.
        yunzhijiaTask = (YunzhijiaTask)process.getFlowElement(auditTaskParam.getActId());
        List<DecisionOption> decisionOptions = yunzhijiaTask.getDecisionOptions();
        for (DecisionOption decision : decisionOptions) {
            // Matching ignores case, but the stored number is the configured one: input "agree"
            // matching a configured "AGREE" stores "AGREE".
            if (auditTaskParam.getAuditNumber().equalsIgnoreCase(decision.getNumber())) {
                // 获取多语化的审批结果
                String multiKey = BpmnModelUtil.getDecisionNameMultiKey(yunzhijiaTask.getId(), decision.getId());
                // The localized name is read with a key built from the node id and decision id,
                // and the configured decision name is passed along with it.
                resultName = BpmnModelUtil.getMultiLangFieldValue(auditTaskParam.getProcInstId(), multiKey,
                        decision.getName());

                decisionType = decision.getAuditType();
                resultNumber = decision.getNumber();

                find = true;
                // The first matching option wins; any later option with the same number is
                // ignored.
                break;
            }
        }
        if (!find) {
            throw new KDBizException(ResManager.loadKDString("传入的决策项编码与节点决策项配置的编码不一致，请重新输入。",
                    "CompleteTaskCmd_11", "bos-wf-engine", new Object[0]));
        }

    }

    private HistoricIdentityLinkEntity createHistoricIdentityLink(CommandContext commandContext,
                                                                  HistoricTaskInstanceEntity newTaskInst) {
        HistoricIdentityLinkEntity historicIdentityLink =
                commandContext.getHistoricIdentityLinkEntityManager().create();
        // 个人
        historicIdentityLink.setType("participant");
        historicIdentityLink.setUserId(newTaskInst.getAssigneeId());
        historicIdentityLink.setUserName(newTaskInst.getTaskAssignee());
        historicIdentityLink.setTaskId(newTaskInst.getId());
        historicIdentityLink.setParenttaskid(newTaskInst.getParentTaskId());
        historicIdentityLink.setProcessInstanceId(newTaskInst.getProcessInstanceId());
        historicIdentityLink.setProcessDefId(newTaskInst.getProcessDefinitionId());
        // The end time is set now, since the participation is already complete.
        historicIdentityLink.setEndTime(WfUtils.now());
        historicIdentityLink.setUserNameFormatter(newTaskInst.getTaskAssignee());
        historicIdentityLink.setDisplay(true);
        historicIdentityLink.setCurrenSubject(newTaskInst.getSubject());
        commandContext.getHistoricIdentityLinkEntityManager().insert(historicIdentityLink);
        return historicIdentityLink;
    }

    private HistoricActivityInstanceEntity createActInst(CommandContext commandContext, Long subTaskId,
                                                         HistoricTaskInstanceEntity newTaskInst) {
        // The template child's activity instance must exist, or the copies below throw
        // NullPointerException.
        HistoricActivityInstanceEntity existedAct =
                commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(subTaskId);
        // 按已有子任务的节点实例复制一条
        HistoricActivityInstanceEntity historicActivityInstance =
                commandContext.getHistoricActivityInstanceEntityManager().create();
        // Node position, step, fork path, join flag and business data are copied from the
        // template, so the new activity sits beside its siblings; only the assignee and task id
        // differ.
        historicActivityInstance.setExecutionType(existedAct.getExecutionType());
        historicActivityInstance.setTargetElementId(existedAct.getTargetElementId());
        historicActivityInstance.setCycle(existedAct.getCycle());
        historicActivityInstance.setSourceElementId(existedAct.getSourceElementId());
        historicActivityInstance.setLevel(existedAct.getLevel());
        historicActivityInstance.setActivityId(existedAct.getActivityId());
        historicActivityInstance.setAssigneeId(auditTaskParam.getAssigneeId());
        historicActivityInstance.setActivityName(existedAct.getActivityName());
        historicActivityInstance.setActivityType(existedAct.getActivityType());
        historicActivityInstance.setBizTraceNo(existedAct.getBizTraceNo());
        historicActivityInstance.setBusinessKey(existedAct.getBusinessKey());
        historicActivityInstance.setStep(existedAct.getStep());
        historicActivityInstance.setBillNo(existedAct.getBillNo());
        historicActivityInstance.setEntityNumber(existedAct.getEntityNumber());
        historicActivityInstance.setParentTaskId(existedAct.getParentTaskId());
        // An end time of now marks this activity as already finished.
        historicActivityInstance.setEndTime(WfUtils.now());
        historicActivityInstance.setForkPath(existedAct.getForkPath());
        historicActivityInstance.setJoinFlag(existedAct.getJoinFlag());
        historicActivityInstance.setProcessDefinitionId(existedAct.getProcessDefinitionId());
        historicActivityInstance.setProcessInstanceId(existedAct.getProcessInstanceId());
        historicActivityInstance.setTaskId(newTaskInst.getId());
        historicActivityInstance.setAssignee(newTaskInst.getTaskAssignee());
        commandContext.getHistoricActivityInstanceEntityManager().insert(historicActivityInstance);
        return historicActivityInstance;
    }

    private HistoricTaskInstanceEntity createHistoricTaskInst(CommandContext commandContext,
                                                              HistoricTaskInstanceEntity subTask) {
        HistoricTaskInstanceEntityImpl taskEntity = (HistoricTaskInstanceEntityImpl)commandContext
                .getHistoricTaskInstanceEntityManager().create();
        // 操作结果，“同意”、“驳回”
        taskEntity.setHandleState(decisionType);
        // The same looked-up name is used for both the participant and the assignee.
        ILocaleString userName = WfUtils.findUserName(auditTaskParam.getAssigneeId());
        taskEntity.setParticipantName(userName);

        taskEntity.setCategory(subTask.getCategory());
        // "byHand" is later copied into the comment's execution type.
        taskEntity.setExecutionType("byHand");

        // 操作人
        taskEntity.setAssigneeId(auditTaskParam.getAssigneeId());
        taskEntity.setAssignee(userName);
        // 待办人
        taskEntity.setPresentAssignee(subTask.getPresentAssignee());
        taskEntity.setProcessType(subTask.getProcessType());
        // 节点标识
        taskEntity.setTaskDefinitionKey(subTask.getTaskDefinitionKey());
        taskEntity.setBillNo(subTask.getBillNo());
        taskEntity.setControl(subTask.getControl());

        taskEntity.setEndType(subTask.getEndType());
        taskEntity.setEntityNumber(subTask.getEntityNumber());
        taskEntity.setEntityName(subTask.getEntityName());
        taskEntity.setFormKey(subTask.getFormKey());
        taskEntity.setMobileFormKey(subTask.getMobileFormKey());
        taskEntity.setName(subTask.getName());
        // 使用流程实例的主组织
        taskEntity.setOrgUnitId(procInstEntity.getMainOrgId());
        taskEntity.setOrgViewId(procInstEntity.getOrgViewId());
        taskEntity.setParentTaskId(subTask.getParentTaskId());
        taskEntity.setCategory(subTask.getCategory());
        taskEntity.setSource(subTask.getSource());
        taskEntity.setStarterId(subTask.getStarterId());
        taskEntity.setStartNameFormat(subTask.getStartNameFormat());
        // The template's start name and, below, its sender name must be non-null; their locale
        // values are stored as plain strings.
        taskEntity.setStartName(subTask.getStartName().getLocaleValue());
        taskEntity.setBillType(subTask.getBillType());
        taskEntity.setBusinessKey(subTask.getBusinessKey());
        taskEntity.setDisplay(subTask.isDisplay());
        taskEntity.setProcessingMobilePage(subTask.getProcessingMobilePage());
        taskEntity.setProcessingPage(subTask.getProcessingPage());
        taskEntity.setSenderId(subTask.getSenderId());
        taskEntity.setSenderName(subTask.getSenderName().getLocaleValue());
        taskEntity.setSenderNameFormat(subTask.getSenderNameFormat());
        taskEntity.setSubject(subTask.getSubject());
        // 任务删除原因；任务的结束时间
        taskEntity.setDeleteReason(DeleteReason.TASK_COMPLETE);
        taskEntity.setEndTime(WfUtils.now());
        taskEntity.setProcessDefinitionId(subTask.getProcessDefinitionId());
        taskEntity.setProcessInstanceId(subTask.getProcessInstanceId());
        commandContext.getHistoricTaskInstanceEntityManager().insert(taskEntity);
        return taskEntity;
    }

    private CommentEntity createComment(CommandContext commandContext, HistoricTaskInstanceEntity task,
                                        HistoricActivityInstanceEntity newActInst) {
        CommentEntity comment = commandContext.getCommentEntityManager().create();

        // These three decision values were set by checkParam.
        comment.setDecisionType(decisionType);
        comment.setResultNumber(resultNumber);
        comment.setResultName(resultName);

        // Carries "byHand" from the new task.
        comment.setExecutionType(task.getExecutionType());
        comment.setMessage(auditTaskParam.getApprovalMsg());
        comment.setType("comment");

        comment.setActivityId(task.getTaskDefinitionKey());
        comment.setProcessInstanceId(task.getProcessInstanceId());
        // The step comes from the new activity, which copied the template's step.
        comment.setStep(newActInst.getStep());
        // 父任务id
        comment.setGroupId(String.valueOf(task.getParentTaskId()));
        comment.setHandleState(task.getHandleState());
        comment.setUserNameFormatter(task.getTaskAssignee());
        comment.setBillNo(task.getBillNo());
        comment.setProcessType(task.getProcessType());
        comment.setBusinessKey(task.getBusinessKey());
        // The terminal way records the client of the current request.
        comment.setTerminalWay(RequestContext.get().getClient());
        comment.setBackToBack(yunzhijiaTask.getBackToBackVote());

        comment.setBillType(task.getBillType());
        comment.setCategory(task.getCategory());
        comment.setCurrentSubject(task.getSubject());
        comment.setDisplay(task.isDisplay());
        comment.setEndType(task.getEndType());
        comment.setEntityName(task.getEntityName());
        comment.setStarterId(task.getStarterId());
        comment.setStartNameFormat(task.getStartNameFormat());
        comment.setStartName(task.getStartName());
        comment.setEntityNumber(task.getEntityNumber());
        comment.setPresentAssignee(task.getPresentAssignee());
        comment.setProcessingMobilePage(task.getProcessingMobilePage());
        comment.setProcessingPage(task.getProcessingPage());
        comment.setSenderName(task.getSenderName());
        comment.setSenderNameFormat(task.getSenderNameFormat());
        comment.setAssignee(task.getTaskAssignee());
        // The comment's user is the acting assignee from the parameter, by way of the new task.
        comment.setUserId(task.getAssigneeId());
        // 任务id，意见时间
        comment.setTaskId(task.getId());
        comment.setTime(WfUtils.now());
        comment.setActivityName(task.getName());
        commandContext.getCommentEntityManager().insert(comment);
        return comment;
    }

}

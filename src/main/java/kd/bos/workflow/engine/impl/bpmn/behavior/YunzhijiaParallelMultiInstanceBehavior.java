/*
 * Runs a Yunzhijia task as parallel child instances and counts their results. createInstances
 * first asks the shared common helper to build a parent task and returns 0 when the helper signals
 * a skip. Otherwise it lets the superclass create the children, rejects zero participants and a
 * proportional vote with one participant, and always drops the cached participant list that
 * resolveCollection reads. Each child report updates per-activity counters kept in
 * process-instance variables. When the report count reaches nrOfInstances and the vote rule does
 * not auto-approve, it fires taskReceived listeners, clears the present assignee and rebuilds the
 * team member name variables, then removes the counters.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 * @description: 云之家审批流多实例环节 并行 组内协作模式
 */
public class YunzhijiaParallelMultiInstanceBehavior extends ParallelMultiInstanceBehavior {

    private static final long serialVersionUID = 1L;
    private static final String SUMDECISION = "sumDecision";

    /**
     * Holds the logic shared with the serial variant; parent-task creation, task leave and normal
     * completion all go through this one helper instance.
     */
    private YunzhijiaCommonMultiInstanceBehavior yunzhijiaCommonMultiInstanceBehavior = new YunzhijiaCommonMultiInstanceBehavior();

    public YunzhijiaParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior originalActivityBehavior) {
        super(activity, originalActivityBehavior);
    }

    @Override
    protected int createInstances(DelegateExecution execution) {
        int ret = 0;
        try {
            // 创建所有待审批人的父任务
            boolean skip = yunzhijiaCommonMultiInstanceBehavior.createParentTask(execution, activity, true);
            // When the helper reports a skip, no child instances are created and 0 is returned;
            // the finally block still removes the cached user list.
            if (skip) {
                return 0;
            }

            // 创建所有待审批人的子任务
            ret = super.createInstances(execution);
            // A non-positive count from the superclass means no participant was resolved, which is
            // raised as an error.
            if (ret <= 0) {
                throw ExceptionUtil.createWFNullParticipantException(execution);
            }
            // 占比投票要超过1个人
            YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) activity;
            // Proportional voting needs at least two voters: a count of 1 throws, while a count of
            // 2 passes.
            if (ret <= 1 && YunzhijiaTask.VOTE_ON_PROPORTION.equals(yunzhijiaTask.getBusinessModel())) {
                throw ExceptionUtil.createWFVoteParticipantException(execution, ret);
            }
        } finally {
            // 删除本次缓存的参与审批人
            String key = String.format("%s_%s", execution.getId(), execution.getCurrentActInstId());
            Context.getCommandContext().removeAttribute(key);
            logger.debug("remove user list.");
        }
        return ret;
    }

    @Override
    protected int resolveLoopCardinality(DelegateExecution execution) {
        // teamMembers on the current task is a comma-separated id list whose element count becomes
        // the cardinality, e.g. "1,2,3" gives 3. A missing task, null or empty string falls back
        // to the superclass.
        String userIdStr = execution.getCurrentTask() == null ? null
            : (String) execution.getCurrentTask().getVariable("teamMembers");
        if (userIdStr != null && userIdStr.length() > 0) {
            String[] userIds = userIdStr.split(",");
            return userIds.length;
        }
        return super.resolveLoopCardinality(execution);
    }

    @Override
    protected Object resolveCollection(DelegateExecution execution) {
        String execId = String.valueOf(execution.getId());
        // Child executions of a multi-instance root look the cache up under the root's id, so the
        // root and its children share one entry.
        if (execution != null && execution.getParent() != null && execution.getParent().isMultiInstanceRoot()) {
            execId = String.valueOf(execution.getParent().getId());
        }
        String key = String.format("%s_%s", execId, execution.getCurrentActInstId());
        List<Long> userIds = (List<Long>) Context.getCommandContext().getAttribute(key);
        // A non-empty cached list skips re-resolving participants; an absent or empty list falls
        // through to the superclass.
        if (userIds != null && !userIds.isEmpty()) {
            logger.debug(String.format("cache user:[%s]", WfUtils.listToString(userIds, ",")));
            return userIds;
        }
        Object obj = super.resolveCollection(execution);
        logger.debug("re parse user");
        return obj;
    }

    @Override
    protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
        return yunzhijiaCommonMultiInstanceBehavior.handleTaskLeave(execution, jump, executionToUse, activity);
    }

    @Override
    protected boolean completeNormalLevel(DelegateExecution execution, Activity activity) {
        return yunzhijiaCommonMultiInstanceBehavior.completeNormalLevel(execution, activity);
    }

    @Override
    public void dealChildrenReport(ExecutionEntity execution, ChildInstanceReport report) {
        // 触发taskReceivedListener
        dispatchTaskReceivedListener(execution, report);
    }

    /**
     * Called once per child report and keyed by the task number, so counters of different
     * activities in one process instance stay apart.
     */
    protected void dispatchTaskReceivedListener(ExecutionEntity execution, ChildInstanceReport report) {
        // 顺签场景 不执行
        YunzhijiaTask yzjTask = (YunzhijiaTask) activity;

        ExecutionEntity procinst = execution.getProcessInstance();
        TaskEntity task = execution.getCurrentTask();
        // Falls back to the report's task when the execution has no current task.
        task = task == null ? report.getTask() : task;
        // 接收任务中执行任务监听器
        Integer nrOfInstances = (Integer) task.getParentTaskInstance().getVariable("nrOfInstances");
        // Without nrOfInstances on the parent task there is no target to compare against, so the
        // report is not counted.
        if (nrOfInstances == null) {
            return;
        }
        // 子任务数量
        String subInstNumKey = String.format("%s-%s", yzjTask.getNumber(), VariableConstants.YZJSUBINSTNUM);
        // The counter starts at 1 on the first report and grows by one per report, e.g. the third
        // report stores 3.
        int subInstNum = procinst.getVariable(subInstNumKey) == null ? 1
            : (Integer) procinst.getVariable(subInstNumKey) + 1;
        procinst.setVariable(subInstNumKey, subInstNum);
        // 同意投票数
        String consentVoteNumKey = String.format("%s-%s", yzjTask.getNumber(), VariableConstants.YZJCONSENTVOTENUM);
        int consentVoteNum =
            procinst.getVariable(consentVoteNumKey) == null ? 0 : (Integer) procinst.getVariable(consentVoteNumKey);
        // 本次审批的任务接收人
        String vkey = String.format("%s-%s", yzjTask.getNumber(), VariableConstants.YZJRECEIVEDTASKUSERS);
        // 最终的审批人 包含被加签的人也算
        Object users = procinst.getVariable(vkey);

        // byHand reports append the task's receivers to the stored comma-separated receivers, e.g.
        // "a" then "b" gives "a,b". Any other execution type counts as one consent vote instead.
        if ("byHand".equals(report.getExecutionType())) {
            // 任务接收人由辅助数据存放
            Object taskReceivers = task.getTransientVariableLocal(VariableConstants.TASKRECEIVERS);
            if (taskReceivers != null) {
                if (users == null) {
                    users = taskReceivers;
                } else {
                    users = String.format("%s,%s", users, taskReceivers);
                }
                procinst.setVariable(vkey, users);
            }
            logger.debug(String.format("dispatchTaskReceivedListener users[%s] execution[%s] taskReceivers[%s] task[%s]",
                users, execution, taskReceivers, task));
        } else {
            // 加签的任务 为同意
            consentVoteNum++;
            // Once the report count equals nrOfInstances, the listener, the assignee reset and the
            // name update run only when isAutoApproval returns false.
            procinst.setVariable(consentVoteNumKey, consentVoteNum);
        }
        // 审核规则到时执行任务监听器
        if (subInstNum == nrOfInstances) {
            // 判断审批类型是否能自动审核通过，若可以则不调接收任务监听器
            if (!isAutoApproval(nrOfInstances, consentVoteNum, yzjTask)) {
                // 调用接收任务监听
                sendMessageWhenTaskReceived(execution, task);
                // 清空任务审批人
                BPMNUtil.updateHitaskInstPresentAssignee(execution, null);
                // 更新teamMemberNames和teamMemberNamesFormat
                updateYzjNameVariables(execution);
            }
            // 清除变量
            procinst.removeVariable(subInstNumKey);
            // Together with the report counter above, the vote count and receivers list are
            // cleared after the last report, so a later round at this activity counts from zero.
            procinst.removeVariable(consentVoteNumKey);
            procinst.removeVariable(vkey);
        }
    }

    /**
     * 审核完成后更新变量teamMemberNames和teamMemberNamesFormat
     * 将被加签人替换成<br>某某某加签小明</br>的格式
     *
     * @param execution
     */
    private void updateYzjNameVariables(ExecutionEntity execution) {
        // Reads the participant identity links of the parent execution's current task. Links with
        // both a delegate id and an owner id group their user names under the owner id; every
        // other link maps its user id to its name.
        QFilter qFilter1 = new QFilter("parenttaskid", "=", execution.getParent().getCurrentTask().getId());
        QFilter qFilter2 = new QFilter("type", "=", "participant");
        QFilter[] qFilters = {qFilter1, qFilter2};
        List<IdentityLinkEntity> identityLinkEntitys =
            Context.getCommandContext().getIdentityLinkEntityManager().findByQueryFilters(qFilters);
        // 委托人id和受托人姓名的map
        Map<Long, List<ILocaleString>> trustNameMap = new HashMap<>(16), trustNameFormatMap = new HashMap<>(16);
        // 委托人的id和name
        Map<Long, ILocaleString> ownerNameMap = new HashMap<>(), ownerNameFormatMap = new HashMap<>();
        for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
            if (!WfUtils.isEmpty(identityLinkEntity.getDelegateId())
                && !WfUtils.isEmpty(identityLinkEntity.getOwnerId())) {
                // 受托人姓名，按委托人id归组
                List<ILocaleString> trustNames = new ArrayList<>(), trustNameFormats = new ArrayList<>();
                // Reuses an owner's existing lists, so several delegates of one owner collect into
                // the same list.
                if (trustNameMap.get(identityLinkEntity.getOwnerId()) != null) {
                    trustNames = trustNameMap.get(identityLinkEntity.getOwnerId());
                }
                if (trustNameFormatMap.get(identityLinkEntity.getOwnerId()) != null) {
                    trustNameFormats = trustNameFormatMap.get(identityLinkEntity.getOwnerId());
                }
                trustNames.add(identityLinkEntity.getUserName());
                trustNameFormats.add(identityLinkEntity.getUserNameFormatter());
                trustNameMap.put(identityLinkEntity.getOwnerId(), trustNames);
                trustNameFormatMap.put(identityLinkEntity.getOwnerId(), trustNameFormats);
            } else {
                ownerNameMap.put(identityLinkEntity.getUserId(), identityLinkEntity.getUserName());
                ownerNameFormatMap.put(identityLinkEntity.getUserId(), identityLinkEntity.getUserNameFormatter());
            }
        }
        // 遍历委托人
        Set<Map.Entry<Long, List<ILocaleString>>> trustNameEntrySet = trustNameMap.entrySet();
        List<ILocaleString> finalNames = new ArrayList<>(10);
        List<ILocaleString> finalNameFormats = new ArrayList<>(10);
        ILocaleString delegate = WFMultiLangConstants.getDelegateLocaleString();
        // Produces one combined entry per owner that has delegates; participants without delegates
        // add nothing to the final names.
        for (Map.Entry<Long, List<ILocaleString>> trustName : trustNameEntrySet) {
            Long owerId = trustName.getKey();
            // 受托人字符串
            ILocaleString trustNameMergeValue = WfMultiLangUtils.getFormatMergeValue(trustName.getValue());
            ILocaleString trustNameFormatMergeValue = WfMultiLangUtils.getFormatMergeValue(trustNameFormatMap.get(owerId));
            // An owner with delegates but no plain link of its own gives a null name here, which
            // is formatted as empty below.
            ILocaleString owerName = ownerNameMap.get(owerId);
            ILocaleString owerNameFormat = ownerNameFormatMap.get(owerId);
            ILocaleString finalName = new LocaleString();
            ILocaleString finalNameFormat = new LocaleString();
            // 某某某加签小明
            for (Lang supportLang : WfMultiLangUtils.getSupportLangs()) {
                // For every supported language, the delegate pattern is filled with the owner's
                // name first and the merged delegate names second.
                finalName.put(supportLang.toString(), String.format(delegate.get(supportLang.toString()), owerName == null ? "" : owerName.get(supportLang.toString()), trustNameMergeValue.get(supportLang.toString())));
                finalNameFormat.put(supportLang.toString(), String.format(delegate.get(supportLang.toString()), owerNameFormat == null ? "" : owerNameFormat.get(supportLang.toString()), trustNameFormatMergeValue.get(supportLang.toString())));
            }
            finalNames.add(finalName);
            finalNameFormats.add(finalNameFormat);
        }
        // teamMemberNames和teamMemberNamesFormat
        execution.getParent().getCurrentTask().setVariable("teamMemberNames", WfMultiLangUtils.getFormatMergeValue(finalNames));
        execution.getParent().getCurrentTask().setVariable("teamMemberNamesFormat", WfMultiLangUtils.getFormatMergeValue(finalNameFormats));
    }

    private boolean isAutoApproval(int nrOfInstances, int consentVoteNum, YunzhijiaTask yzjTask) {
        // Zero instances or zero consent votes never auto-approve.
        if (0 != nrOfInstances && 0 != consentVoteNum) {
            switch (yzjTask.getBusinessModel()) {
                case YunzhijiaTask.PASS_BY_ONE: // 一人同意又同意
                    // Since consentVoteNum is already above 0 here, this case always returns true.
                    return consentVoteNum > 0;
                case YunzhijiaTask.ONE_VOTE_VETO: // 一人反对又反对
                    // Both this rule and the countersign rule below need every instance to
                    // consent, e.g. 3 of 3.
                    return nrOfInstances == consentVoteNum;
                case YunzhijiaTask.ALL_VOTE: // 会签
                    return nrOfInstances == consentVoteNum;
                case YunzhijiaTask.VOTE_ON_PROPORTION: // 占比投票
                    // The integer product is divided as a double to give a percentage, e.g. 2 of 3
                    // gives about 66.67. Reaching votePercentage still leaves the final decision
                    // to the utility.
                    double vp = consentVoteNum * 100 / Double.parseDouble(String.valueOf(nrOfInstances));// 投票
                    if (vp >= yzjTask.getVotePercentage()) {
                        // 达到设定占比
                        return AuditRuleForYzjUtil.isThroughVotePercentage(consentVoteNum, nrOfInstances, yzjTask, "approve");
                    } else {
                        return false;
                    }
                case YunzhijiaTask.VOTE_BY_PASS_PROPORTION: // 通过占比
                    return AuditRuleForYzjUtil.isThroughPassPercent(consentVoteNum, nrOfInstances, yzjTask, "approve");
                
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * 通过任务监听器实现消息发送 此处只用到taskReceived监听器事件
     *
     * @param execution
     */
    protected void executeTaskReceivedExecutionListeners(ExecutionEntity execution) {
        // Runs the activity's execution listeners for the taskReceived event through the engine's
        // listener helper.
        Context.getCommandContext().getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeExecutionListeners(activity, execution, "taskReceived");
    }

    /**
     * 发送接收任务消息
     *
     * @param execution
     * @param task
     */
    private void sendMessageWhenTaskReceived(ExecutionEntity execution, TaskEntity task) {
        YunzhijiaTask yzjTask = (YunzhijiaTask) activity;
        // 消息发送设置
        boolean flag = false;
        List<MessageSendModel> inMsgs = yzjTask.getInMsg();
        // Without inbound message settings there is nothing to send.
        if (inMsgs == null) {
            return;
        }
        for (MessageSendModel msg : inMsgs) {
            // The assignment inside the condition leaves flag true only when some setting's send
            // event is taskReceived, and the loop stops at the first match.
            if (flag = "taskReceived".equals(msg.getSendevt())) {
                break;
            }
        }
        // task 参与人不准
        if (flag) {
            // While the listeners run, the task reports Consent and the accumulated receivers as
            // its current participant.
            task.setTransientVariable(VariableConstants.AUDITTYPE, "Consent");
            Object currentParticipant = task.getTransientVariable(VariableConstants.CURRENTPARTICIPANT);
            String vkey = String.format("%s-%s", yzjTask.getNumber(), VariableConstants.YZJRECEIVEDTASKUSERS);
            Object users = execution.getProcessInstance().getVariable(vkey);
            task.setTransientVariableLocal(VariableConstants.CURRENTPARTICIPANT, users);
            logger.debug(String.format("over, currentParticipant[%s]", task.getVariable(VariableConstants.CURRENTPARTICIPANT)));
            executeTaskReceivedExecutionListeners(execution);
            // Both values are restored or removed afterwards, so later code sees what the task
            // held before.
            task.setTransientVariableLocal(VariableConstants.CURRENTPARTICIPANT, currentParticipant);
            task.removeTransientVariable(VariableConstants.AUDITTYPE);
        }
    }
}

/*
 * Decides whether a Yunzhijia approval node counts as finished from its approval counts, without
 * waiting for remaining countersigners. Entry points that receive only the execution query the
 * approval count and approving participants for the node, then call the participant-list overload.
 * That overload sends the CUSTOM business model to an external callback and every other model to
 * the count-based switch. Each model has its own rule: one approval is enough, every participant
 * must approve, or a vote or pass ratio must reach the node's configured threshold.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.dynprocess.CustomizedAuditResult;
import kd.bos.workflow.engine.dynprocess.JointAuditInfo;
import kd.bos.workflow.engine.dynprocess.JointResultInfo;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditCountCmd;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 云之家模型下的审批规则处理
 */
public class AuditRuleForYzjUtil {

    /**
     * The noNeedCountersigns list is not used; this runs the query-based path with no parent task.
     */
    public static boolean isAutoAuditForNoNeedCountersign(List<Long> noNeedCountersigns, AgentExecution execution,
        YunzhijiaTask yzjTask, int numForTotal, CommandContext commandContext) {
        return isAutoAuditForNoNeedCountersign(execution, yzjTask, numForTotal, commandContext, null);
    }

    public static boolean isAutoAuditForNoNeedCountersign(Long processInstanceId, YunzhijiaTask yzjTask, int numForTotal,
        CommandContext commandContext, int countForAudit, boolean isRepeatApprover, Long parentTaskId) {
        // A node with no participants or no approvals is never auto-finished.
        if (0 == numForTotal || 0 == countForAudit) {
            return false;
        }
        int countForTotal = 0;
        // For a repeat approver the approval count is also taken as the number of votes cast, so
        // the later lookup is skipped.
        if (isRepeatApprover) {
            countForTotal = countForAudit;
        }
        switch (yzjTask.getBusinessModel()) {
            // Passes as soon as at least one approval exists.
            case YunzhijiaTask.PASS_BY_ONE:
                return countForAudit > 0;
            case YunzhijiaTask.ONE_VOTE_VETO:
                // Passes only when every participant approved, for example 3 of 3.
                return numForTotal == countForAudit;
            case YunzhijiaTask.ALL_VOTE:
                // Votes cast fall back to the approval count when there is no parent task;
                // otherwise they are counted with no decision type given.
                if (0 == countForTotal) {
                    countForTotal =
                        WfUtils.isEmpty(parentTaskId) ? countForAudit
                            : (new GetLastAuditCountCmd(processInstanceId, yzjTask.getId(), null,
                                null != parentTaskId ? parentTaskId.toString() : null)).execute(commandContext);
                }
                // Judged only once all participants have voted; until then the node stays open.
                if (numForTotal == countForTotal) {
                    return isThroughVotePercentage(countForAudit, countForTotal, yzjTask, "approve");
                }
                return false;
            case YunzhijiaTask.VOTE_ON_PROPORTION:
                if (0 == countForTotal) {
                    countForTotal =
                        WfUtils.isEmpty(parentTaskId) ? countForAudit
                            : (new GetLastAuditCountCmd(processInstanceId, yzjTask.getId(), null,
                                null != parentTaskId ? parentTaskId.toString() : null)).execute(commandContext);
                }
                // Turnout as a percentage, for example 3 votes of 5 participants gives 60.0,
                // compared with the node's vote percentage.
                double vp = countForTotal * 100 / Double.parseDouble(String.valueOf(numForTotal));
                if (vp >= yzjTask.getVotePercentage()) {
                    return isThroughVotePercentage(countForAudit, countForTotal, yzjTask, "approve");
                }
                return false;
            case YunzhijiaTask.VOTE_BY_PASS_PROPORTION:
                // Compares approvals against all participants, not against votes cast.
                return isThroughPassPercent(countForAudit, numForTotal, yzjTask, "approve");
            default:
        }
        return false;
    }

    public static boolean isAutoAuditForNoNeedCountersign(final List<Long> particIds, final AgentExecution execution,
        final YunzhijiaTask yzjTask, final int numForTotal, final CommandContext commandContext, final int numForVote,
        final boolean isRepeatApprover, final Long parentTaskId) {
        // Custom models skip the count rules entirely and defer to the configured class.
        if (YunzhijiaTask.CUSTOM.equals(yzjTask.getBusinessModel())) {
            return isThroughCustom(execution, numForTotal, numForVote, yzjTask, particIds);
        }
        Long processInstanceId = execution.getProcessInstanceId();
        return isAutoAuditForNoNeedCountersign(processInstanceId, yzjTask, numForTotal, commandContext, numForVote, isRepeatApprover,
            parentTaskId);
    }

    private static boolean isThroughCustom(final AgentExecution execution, final int numForTotal, final int numForVote, final YunzhijiaTask yzjTask,
        final List<Long> particIds) {
        // Every participant is recorded as an approval with result Consent; the third count passed
        // on is the participants still to act.
        List<JointAuditInfo> auditInfos = new ArrayList<>(numForVote);
        constructJointAuditInfoList(particIds, auditInfos);
        JointResultInfo jointResultInfo = new JointResultInfo(numForTotal, numForVote, numForTotal - numForVote, auditInfos);
        final CustomizedAuditResult customizedAuditResult = (CustomizedAuditResult) ExternalInterfaceUtil.executeExtItf(
            ExtItfCallerType.CUSTOMBUSINESS, yzjTask.getCustomClassName(), execution, jointResultInfo);
        // A null result from the callback means not finished.
        return null != customizedAuditResult && customizedAuditResult.isOver();
    }

    private static void constructJointAuditInfoList(final List<Long> particIds, final List<JointAuditInfo> auditInfos) {
        for (Long particId : particIds) {
            JointAuditInfo jointAuditInfo = new JointAuditInfo();
            jointAuditInfo.setDesicisionType("approve");
            jointAuditInfo.setResultNumber("Consent");
            jointAuditInfo.setUserId(particId);
            auditInfos.add(jointAuditInfo);
        }
    }

    public static boolean isThroughPassPercent(int numForVote, int numForTotal, final YunzhijiaTask yzjTask, String auditType) {
        double passPercent = getPassPercent(yzjTask);
        // For example 2 approvals of 3 participants gives about 66.67, which passes a 60 percent
        // threshold; any auditType other than approve fails.
        boolean passProportion = numForVote * 100 / Double.parseDouble(String.valueOf(numForTotal)) >= passPercent;
        if (passProportion && "approve".equals(auditType)) {
            return true;
        }
        return false;
    }

    private static double getPassPercent(final YunzhijiaTask yzjTask) {
        double passPercent = 0D;
        String passType = yzjTask.getPasstype();
        // An empty pass type is treated the same as the percentage type.
        if (WfUtils.isEmpty(passType) || YunzhijiaTask.PASSTYPE_PERCENT.equals(passType)) {
            passPercent = yzjTask.getPassPercentage();
        } else {
            // Expects a fraction such as 2/3, giving about 66.67; text without a slash or with
            // non-integer parts throws.
            String[] passFractionArr = yzjTask.getPassfraction().split("/");
            int passFractionOne = Integer.parseInt(passFractionArr[0]);
            int passFractionTwo = Integer.parseInt(passFractionArr[1]);
            passPercent = passFractionOne * 100 / Double.parseDouble(String.valueOf(passFractionTwo));
        }
        return passPercent;
    }

    /**
     * auditType is not used; the decision comes entirely from WfUtils.isPassForVote with the
     * node's pass settings.
     */
    public static boolean isThroughVotePercentage(int numForVote, int numForTotal, final YunzhijiaTask yzjTask, String auditType) {
        return WfUtils.isPassForVote(yzjTask.getPasstype(), yzjTask.getPassPercentage(), yzjTask.getPassfraction(), numForVote, numForTotal);
    }

    public static boolean isAutoAuditForNoNeedCountersign(AgentExecution execution, YunzhijiaTask yzjTask, int numForTotal,
        CommandContext commandContext, Long parentTaskId) {
        Long processInstanceId = execution.getProcessInstanceId();
        // 获取当前已执行的审批数及审批人
        int countForAudit = (new GetLastAuditCountCmd(processInstanceId, yzjTask.getId(),
            "approve", null != parentTaskId ? parentTaskId.toString() : null)).execute(commandContext);
        List<Long> particIds =
            (new GetLastAuditParticipantsCmd(processInstanceId, yzjTask.getId(), "approve")).execute(commandContext);
        // isRepeatApprover is false here, so the vote-based models compute votes cast themselves.
        return isAutoAuditForNoNeedCountersign(particIds, execution, yzjTask, numForTotal, commandContext, countForAudit, false, parentTaskId);
    }

}

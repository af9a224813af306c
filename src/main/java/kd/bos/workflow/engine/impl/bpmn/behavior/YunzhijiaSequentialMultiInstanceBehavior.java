/*
 * Runs a Yunzhijia task as serial instances. createInstances lets the shared common helper build
 * the parent task and returns 0 when it signals a skip. Otherwise it reads the parent task's
 * comma-separated teamMembers local variable, rejects an empty list and a proportional vote with a
 * single member, then hands off to the superclass. Task leave and normal completion use the same
 * helper as the parallel variant.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.ExceptionUtil;

/**
 * @description: 云之家审批流多实例环节 串行 审批标准模式
 */
public class YunzhijiaSequentialMultiInstanceBehavior extends SequentialMultiInstanceBehavior {

    private static final long serialVersionUID = -4226061394240230622L;
    private YunzhijiaCommonMultiInstanceBehavior yunzhijiaCommonMultiInstanceBehavior = new YunzhijiaCommonMultiInstanceBehavior();

    public YunzhijiaSequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior originalActivityBehavior) {
        super(activity, originalActivityBehavior);
    }

    @Override
    protected int createInstances(DelegateExecution execution) {
        // 创建所有待审核人的父任务
        boolean skip = yunzhijiaCommonMultiInstanceBehavior.createParentTask(execution, activity, false);
        if (skip) {
            return 0;
        }
        TaskEntity parentTask = execution.getCurrentTask();
        String userIds = (String) parentTask.getVariableLocal("teamMembers");
        String[] userIdArray = null;
        // 判断串行场景下，分隔字符串后，是否拿得到传参。
        if (WfUtils.isEmpty(userIds) || (userIdArray = userIds.split(",")) == null) {
            throw ExceptionUtil.createWFNullParticipantException(execution);
        }
        // 占比投票要超过1个人
        YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) activity;
        // A single member under proportional voting throws, e.g. "7" fails while "7,8" passes.
        if (userIdArray.length <= 1 && YunzhijiaTask.VOTE_ON_PROPORTION.equals(yunzhijiaTask.getBusinessModel())) {
            throw ExceptionUtil.createWFVoteParticipantException(execution, userIdArray.length);
        }
        return super.createInstances(execution);
    }

    @Override
    protected boolean completeNormalLevel(DelegateExecution execution, Activity activity) {
        return yunzhijiaCommonMultiInstanceBehavior.completeNormalLevel(execution, activity);
    }

    @Override
    protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
        return yunzhijiaCommonMultiInstanceBehavior.handleTaskLeave(execution, jump, executionToUse, activity);
    }

    /**
     * Unlike the parallel variant, no vote counting or taskReceived dispatch happens per report;
     * only the present assignee is cleared.
     */
    @Override
    public void dealChildrenReport(ExecutionEntity execution, ChildInstanceReport report) {
        // 清空任务审批人
        BPMNUtil.updateHitaskInstPresentAssignee(execution, null);
    }
}

/*
 * Tells whether a business key is in the running list, taking the key from one of three inputs in
 * priority order: businessykey, else the execution's key, else the historic task's key. Only the
 * first non-empty input is tried.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 是否在运行列表
 */
public class IsRunningCmd implements Command<Boolean> {

    private String businessykey;

    private Long taskId;

    private Long executionId;

    public IsRunningCmd(String businessykey, Long taskId, Long executionId) {
        this.businessykey = businessykey;
        this.executionId = executionId;
        this.taskId = taskId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {

        if (WfUtils.isNotEmpty(businessykey)) {
            return RuntimeUtil.isRunning(commandContext, businessykey);
        } else if (WfUtils.isNotEmpty(executionId)) {
            ExecutionEntity e = commandContext.getExecutionEntityManager().findById(executionId);
            if (null != e && WfUtils.isNotEmpty(e.getBusinessKey())) {
                return RuntimeUtil.isRunning(commandContext, e.getBusinessKey());
            }
        } else if (WfUtils.isNotEmpty(taskId)) {
            HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            if (null != task && WfUtils.isNotEmpty(task.getBusinessKey())) {
                return RuntimeUtil.isRunning(commandContext, task.getBusinessKey());
            }
        }
        // Reached when all inputs are empty or the chosen entity lacks a business key.
        return false;
    }
}

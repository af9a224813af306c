/*
 * Reports, for a task under multi-instance countersigning, how many instances its execution has
 * and how many are completed. It reads the execution variables nrOfInstances and
 * nrOfCompletedInstances and returns them in a new map under the fixed keys participant and
 * approver.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 获取加签 参与人数，已审批人数
 */
public class GetSignParticipantAndApproverCountCmd implements Command<Map<String, Integer>>, Serializable {

    private static final long serialVersionUID = 4447046407846926599L;

    private Long taskId;

    public GetSignParticipantAndApproverCountCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public Map<String, Integer> execute(CommandContext commandContext) {
        Map<String, Integer> result = new HashMap<>();
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // Both variables are cast to Integer, so they must hold Integer values or the cast throws
        // ClassCastException.
        result.put("participant", (Integer)task.getExecution().getVariable("nrOfInstances"));
        result.put("approver", (Integer)task.getExecution().getVariable("nrOfCompletedInstances"));
        return result;
    }

}

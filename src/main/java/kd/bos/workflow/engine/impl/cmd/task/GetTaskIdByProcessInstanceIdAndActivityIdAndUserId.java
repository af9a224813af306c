/*
 * Finds a task id for a user at one activity of one process instance. All three keys go to the
 * task entity manager's findTaskIdByProcessInstanceIdAndActivityIdAndUserId, and its result is
 * returned unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskIdByProcessInstanceIdAndActivityIdAndUserId implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;
    protected Long processInstanceId;
    protected String activityId;
    protected Long userId;

    public GetTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId, Long userId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
        this.userId = userId;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().findTaskIdByProcessInstanceIdAndActivityIdAndUserId(processInstanceId, activityId, userId);
    }
}

/*
 * Looks up a task id from a business key and a user id. The result, including what comes back when
 * nothing matches, is returned straight from findTaskIdByBusinessKeyAndUserId.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTaskIdByBusinessKeyAndUserIdCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 1L;
    protected String businessKey;
    protected Long userId;

    public GetTaskIdByBusinessKeyAndUserIdCmd(String businessKey, Long userId) {
        this.businessKey = businessKey;
        this.userId = userId;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndUserId(businessKey, userId);
    }
}

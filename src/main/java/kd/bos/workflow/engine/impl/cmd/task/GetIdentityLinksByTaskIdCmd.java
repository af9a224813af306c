/*
 * Returns the runtime identity links of one task, rejecting a null task id when the command is
 * built.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetIdentityLinksByTaskIdCmd implements Command<List<IdentityLinkEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    protected Long taskId;

    public GetIdentityLinksByTaskIdCmd(Long taskId) {

        if (taskId == null) {
            throw new WFIllegalArgumentException("taskId is required");
        }

        this.taskId = taskId;
    }

    @Override
    public List<IdentityLinkEntity> execute(CommandContext commandContext) {

        // Each link type for the task is returned, since no type filter is applied.
        return commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);

    }

}

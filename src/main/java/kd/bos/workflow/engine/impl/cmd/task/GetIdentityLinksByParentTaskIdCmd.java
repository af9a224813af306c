/*
 * Gathers the runtime identity links of all child tasks of one parent task. It first loads the
 * children through the task manager and copies their ids into an array. It then asks the identity
 * link manager for the links of all those ids in a single call. A parent with no children is
 * treated as invalid input and raises an error instead of returning an empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetIdentityLinksByParentTaskIdCmd implements Command<List<IdentityLinkEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    protected Long parentTaskId;

    public GetIdentityLinksByParentTaskIdCmd(Long parentTaskId) {

        // A null parent id is rejected when the command is built, before it can be executed.
        if (parentTaskId == null) {
            throw new WFIllegalArgumentException("parentTaskId is required");
        }

        this.parentTaskId = parentTaskId;
    }

    @Override
    public List<IdentityLinkEntity> execute(CommandContext commandContext) {

        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByParentTaskId(parentTaskId);
        // Both a null and an empty child list end here with a localized error that names the
        // parent id.
        if (tasks == null || tasks.isEmpty()) {
            throw new KDException(WFErrorCode.illegAlargumentException(),
                String.format(
                    ResManager.loadKDString("未能找到父任务为“%1$s”的子任务。",
                        "GetIdentityLinksByParentTaskIdCmd_1", "bos-wf-engine", new Object[0]),
                    parentTaskId));
        }

        Long[] taskIds = new Long[tasks.size()];
        for (int i = 0; i < tasks.size(); i++) {
            taskIds[i] = tasks.get(i).getId();
        }

        // This manager comes from the engine configuration held in Context, not from the command
        // context used for the task lookup above.
        IdentityLinkEntityManager identityLinkEntityManager =
            Context.getProcessEngineConfiguration().getIdentityLinkEntityManager();
        List<IdentityLinkEntity> identityLinks = identityLinkEntityManager.findIdentityLinksByTaskIds(taskIds);

        return identityLinks;

    }

}

/*
 * Loads the comment entities recorded for one activity of one process instance by passing both
 * stored values to the comment entity manager of the current command context.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class FindCommentsByProcessInstanceIdAndActivityIdCmd implements Command<List<CommentEntity>>, Serializable {
    private static final long serialVersionUID = 4208032629262236184L;

    private Long processInstanceId;

    private String activityId;

    public FindCommentsByProcessInstanceIdAndActivityIdCmd(Long processInstanceId, String activityId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
    }

    @Override
    public List<CommentEntity> execute(CommandContext commandContext) {
        // Both arguments are passed through unchanged, so any null handling and an empty result
        // come from the comment entity manager.
        return commandContext.getCommentEntityManager().findCommentsByProcessInstanceIdAndActivityId(processInstanceId, activityId);
    }
}

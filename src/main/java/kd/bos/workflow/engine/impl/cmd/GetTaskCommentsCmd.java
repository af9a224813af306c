/*
 * Returns the comment entities of one task exactly as the comment entity manager finds them, with
 * no copying or conversion. GetTaskCommentsByIdCmd does the same lookup but returns
 * DynamicObjects.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class GetTaskCommentsCmd implements Command<List<CommentEntity>>, Serializable{

	private static final long serialVersionUID = 1L;

	protected Long taskId;

    public GetTaskCommentsCmd(Long taskId) {
        this.taskId = taskId;
    }

    public List<CommentEntity> execute(CommandContext commandContext) {
        return commandContext.getCommentEntityManager().findCommentsByTaskId(taskId);
    }

}

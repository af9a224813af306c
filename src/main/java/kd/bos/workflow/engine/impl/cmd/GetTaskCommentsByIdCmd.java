/*
 * Loads the comments of one task and returns their underlying DynamicObjects in a new
 * DynamicObjectCollection, in the order the comment manager returns them.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class GetTaskCommentsByIdCmd implements Command<DynamicObjectCollection>,Serializable{

	private static final long serialVersionUID = -3555769904374951861L;
	protected Long taskId;

    public GetTaskCommentsByIdCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
    	DynamicObjectCollection result = new DynamicObjectCollection();
    	List<CommentEntity> items = commandContext.getCommentEntityManager().findCommentsByTaskId(taskId);
		// When there are no comments the result is an empty collection rather than null, so
		// callers can iterate it without a null check.
		if (WfUtils.isNotEmptyForCollection(items)) {
			for (CommentEntity entity : items) {
				result.add(entity.getDynamicObject());
			}
		}
    	return result;
    }

}

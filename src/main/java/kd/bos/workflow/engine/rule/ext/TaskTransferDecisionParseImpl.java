/*
 * Returns the decision result of the first comment found for a transferred task. The task id is
 * read from the given record, comments are queried by that id, and the first comment's result is
 * returned. Null input or no comment yields an empty string.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * 获取转办任务决策意见
 *
 */
public class TaskTransferDecisionParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if (param != null) {
            DynamicObject taskObj = (DynamicObject) param;
            if (taskObj != null) {
                Long taskId = taskObj.getLong("id");
                // Without a sort order, which comment comes first depends on the order the manager
                // returns.
                QFilter[] filters = {new QFilter("taskid", "=", taskId)};
                List<CommentEntity> commentEntityList = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(filters);
                if ((commentEntityList != null) && (commentEntityList.size() > 0)) {
                    return commentEntityList.get(0).getCommentResult();
                }
            }
        }
        return "";
    }
}

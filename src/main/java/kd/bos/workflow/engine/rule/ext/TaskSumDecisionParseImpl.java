/*
 * Returns the approval comment of a top-level task whose category matches the checked category
 * string. A top-level task is one whose parent task id is 0. The task's id is used to query
 * comment entities, and the first comment's message is returned as a localized string rather than
 * plain text. Every other case yields an empty string.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * 获取云之家顶层任务的审批意见
 *
 */
public class TaskSumDecisionParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if (param != null) {
            // Non-null input must be a DynamicObject, because the cast is not guarded by a type
            // check.
            DynamicObject taskObj = (DynamicObject) param;
            String taskCategory = taskObj.getString("category");
            Long parentTaskId = taskObj.getLong("parentTaskId");
            // The category is compared ignoring case, and a parent id of 0 marks a task with no
            // parent.
            if ("YunzhijiaTask".equalsIgnoreCase(taskCategory) && parentTaskId.equals(0L)) {
                //没有父任务的云之家任务
                Long taskId = taskObj.getLong("id");
                if (WfUtils.isNotEmpty(taskId)) {
                    QFilter[] filters = {new QFilter("taskid", "=", taskId)};
                    List<CommentEntity> commentEntityList = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(filters);
                    // The query gives no sort order, so the first comment is whichever the manager
                    // returns first.
                    if ((commentEntityList != null) && (commentEntityList.size() > 0)) {
                        ILocaleString rsl = commentEntityList.get(0).getCommentMessage();
                        return rsl;
                    }
                }
            }
        }
        return "";
    }
}

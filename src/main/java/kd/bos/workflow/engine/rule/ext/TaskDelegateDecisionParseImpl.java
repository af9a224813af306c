/*
 * Returns the comment result of the first comment recorded for a task, read through the comment
 * manager of the command context, or an empty string when the task has no comments.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * 解析委派意见相关的实现类。<br>
 * 参数列表：
 * <p>
 * DynamicObject: 单个任务动态对象，取其id查找审批意见。
 * <p>
 * 返回类型：String
 */
public class TaskDelegateDecisionParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if(param!=null){
            // A non-null param must be a DynamicObject; the cast rejects any other type.
            DynamicObject taskObj = (DynamicObject)param;
            if(taskObj!=null){
                Long taskId = taskObj.getLong("id");
                QFilter[] filters = {new QFilter("taskid", "=", taskId)};
                List<CommentEntity> commentEntityList=Context.getCommandContext().getCommentEntityManager().findByQueryFilters(filters);
                if(commentEntityList!=null && commentEntityList.size()>0){
                    // Only the first comment in the list returned by the manager is used.
                    return commentEntityList.get(0).getCommentResult();
                }
            }
        }
        return "";
    }
}

/*
 * Turns a task record into a web link for expression evaluation. The record's primary key is
 * looked up as a running task through the current command context, and a view-mode page URL is
 * built for it. If no running task exists but the record is a history task, an audit-page URL for
 * a handled task is built instead. Any other input yields an empty string.
 */
package kd.bos.workflow.engine.rule.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

public class TaskLinkParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if (param == null) {
            return "";
        }
        if (param instanceof DynamicObject) {
            DynamicObject taskDynamicObject = (DynamicObject) param;
            // The key goes through its string form, so a numeric key of any boxed type parses,
            // while a non-numeric key throws NumberFormatException.
            Long taskId = Long.valueOf(taskDynamicObject.getPkValue().toString());
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
            if (task != null) {
                String url = MessageServiceUtil.buildWebPageUrlForTaskEntity(task);
                return url + "&ado=view";
            } else if ("wf_hitaskinst".equalsIgnoreCase(taskDynamicObject.getDataEntityType().getName())) {
                String businessKey = taskDynamicObject.getString("businesskey");
                return MessageServiceUtil.buildWebPageForAuditTaskUrl(taskId, "handled", businessKey);
            }
        }
        return "";
    }
}

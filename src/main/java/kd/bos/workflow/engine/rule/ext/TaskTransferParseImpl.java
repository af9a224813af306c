/*
 * Returns the display name of the user who made the most recent transfer of a task. It loads the
 * task's "transfer" handle logs by primary key and takes the last one. It then looks up that log's
 * owner through the user service and returns the "name" entry. Null input, non-record input, no
 * log or no user info gives an empty string.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * 获取转办人
 *
 */
public class TaskTransferParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if (param == null) {
            return "";
        }
        if (param instanceof DynamicObject) {
            // The key is parsed from its string form, so a non-numeric key throws
            // NumberFormatException.
            Long taskId = Long.valueOf(((DynamicObject) param).getPkValue().toString());
            List<TaskHandleLogEntity> logs = Context.getCommandContext().getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(taskId,
                    "transfer");
            if (logs != null && logs.size() > 0) {
                TaskHandleLogEntity log = logs.get(logs.size() - 1);
                // If the map lacks a "name" entry, null is returned rather than the empty string.
                Map<String, Object> t = UserServiceHelper.getUserInfoByID(log.getOwnerId());
                if (t != null) {
                    return t.get("name");
                }
            }
        }
        return "";
    }
}

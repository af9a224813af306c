/*
 * Returns the opinion written at the most recent transfer of a task. The record's primary key is
 * parsed as the task id, and the handle logs of type "transfer" for it are fetched. The last log's
 * opinion is returned. Null input, non-record input or no transfer log gives an empty string.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * 获取转办任务意见
 *
 */
public class TaskTransferOpinionParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if (param == null) {
            return "";
        }
        if (param instanceof DynamicObject) {
            Long taskId = Long.valueOf(((DynamicObject) param).getPkValue().toString());
            List<TaskHandleLogEntity> logs = Context.getCommandContext().getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(taskId,
                    "transfer");
            if (logs != null && logs.size() > 0) {
                // The last element is taken as the latest transfer, which relies on the order in
                // which the manager returns the logs.
                TaskHandleLogEntity log = logs.get(logs.size() - 1);
                return log.getOpinion();
            }
        }
        return "";
    }
}

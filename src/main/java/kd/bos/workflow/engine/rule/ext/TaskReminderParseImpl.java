/*
 * Returns the name of whoever last sent a reminder for a process instance. The process instance id
 * is read from the given record, and the operation logs of type "reminders" for that instance are
 * fetched newest first. The localized owner of the first log is then returned. Null input,
 * non-record input or no matching log gives an empty string.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;

/**
 * 获取最近一次催办的催办人
 *
 */
public class TaskReminderParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if (param == null) {
            return "";
        }
        if (param instanceof DynamicObject) {
            Long processinstanceId = ((DynamicObject) param).getLong("processinstanceid");
            QFilter[] filters = {new QFilter("procinstid", "=", processinstanceId),
                    new QFilter("type", "=", "reminders")};
            // Only the owner field is requested, sorted by create date descending, so index 0 is
            // the most recent reminder.
            List<OperationLogEntity> logs = Context.getCommandContext().getOperationLogEntityManager().findByQueryFilters(filters,"owner"," createdate desc ");
            if (logs != null && logs.size() > 0) {
                OperationLogEntity log = logs.get(0);
                if(log != null){
                    ILocaleString ownerLocal = log.getOwner();
                    if(null!=ownerLocal){
                        return ownerLocal.getLocaleValue();
                    }
                }
            }
        }
        return "";
    }
}

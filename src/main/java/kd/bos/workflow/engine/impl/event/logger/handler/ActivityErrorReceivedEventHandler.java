/*
 * Records an activity's error-received event as a log entry. The activity name and type are put
 * into the data map, skipping nulls. The entry is built from the process, execution and
 * business-key ids without a task id. The type name is then formatted with the activity name, and
 * the activity id becomes the element id.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiActivityEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * 错误事件
 */
public class ActivityErrorReceivedEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {

        // Relies on the event set earlier being an activity event; otherwise the cast throws.
        ActivitiActivityEvent activityEvent = (ActivitiActivityEvent) event;
        Map<String, Object> data = new HashMap<String, Object>();
        putInMapIfNotNull(data, "activityName", activityEvent.getActivityName());
        putInMapIfNotNull(data, "activityType", activityEvent.getActivityType());
        EventLogEntryEntity ret = createEventLogEntry(activityEvent.getProcessDefinitionId(), //
                activityEvent.getProcessInstanceId(), activityEvent.getExecutionId(), null, activityEvent.getBusinessKey(), data);
        // With a type pattern such as "%s failed" and activity "Pay", the stored type reads "Pay
        // failed".
        String type = String.format(activityEvent.getType().getName(), activityEvent.getActivityName());
        ret.setType(type);
        ret.setElementId(activityEvent.getActivityId());
        return ret;
    }
}

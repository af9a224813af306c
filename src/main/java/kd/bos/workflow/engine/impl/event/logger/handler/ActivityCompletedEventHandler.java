/*
 * Builds a log entry for a completed activity. The current event is cast to an activity event, and
 * the activity name and type go into the data map when present. The entry is created from the
 * event's process, execution and business-key ids with a null task id, and then gets a formatted
 * type and the activity id as element id.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiActivityEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * 活动完成事件
 */
public class ActivityCompletedEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {

        // A non-activity event here fails with ClassCastException.
        ActivitiActivityEvent activityEvent = (ActivitiActivityEvent) event;
        Map<String, Object> data = new HashMap<String, Object>();
        putInMapIfNotNull(data, "activityName", activityEvent.getActivityName());
        putInMapIfNotNull(data, "activityType", activityEvent.getActivityType());
        EventLogEntryEntity ret = createEventLogEntry(activityEvent.getProcessDefinitionId(), //
                activityEvent.getProcessInstanceId(), activityEvent.getExecutionId(), null, activityEvent.getBusinessKey(), data);
        // The type name is used as a format pattern filled with the activity name; a null name is
        // rendered as "null" by String.format.
        String type = String.format(activityEvent.getType().getName(), activityEvent.getActivityName());
        ret.setType(type);
        ret.setElementId(activityEvent.getActivityId());
        return ret;
    }
}

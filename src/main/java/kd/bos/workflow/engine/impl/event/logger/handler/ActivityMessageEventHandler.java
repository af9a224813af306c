/*
 * Logs a message event against an activity or a business key. Activity name, type, message name
 * and message data go into the data map, skipping null values. The entry uses the process,
 * execution and business-key ids with no task id. Its type text names where the message landed and
 * which message it was. The activity id becomes the element id.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.delegate.event.ActivitiMessageEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

public class ActivityMessageEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
    	
        // The event must be a message event, or the cast throws ClassCastException.
        ActivitiMessageEvent messageEvent = (ActivitiMessageEvent) event;
        Map<String, Object> data = new HashMap<String, Object>();
        putInMapIfNotNull(data, "activityName", messageEvent.getActivityName());
        putInMapIfNotNull(data, "activityType", messageEvent.getActivityType());
        putInMapIfNotNull(data, "messageName", messageEvent.getMessageName());
        putInMapIfNotNull(data, "messageData", messageEvent.getMessageData());
        EventLogEntryEntity ret = createEventLogEntry(messageEvent.getProcessDefinitionId(),//
            messageEvent.getProcessInstanceId(), messageEvent.getExecutionId(), null, messageEvent.getBusinessKey(), data);
        // The type pattern takes two arguments: a localized location label and the message name.
        // Without an activity name the label is "业务主键[key]", the business key; otherwise it is
        // "节点[name]", the node. For example, activity "Approve" and message "m1" fill the pattern
        // with "节点[Approve]" and "m1".
        String type = String.format(messageEvent.getType().getName(), 
            messageEvent.getActivityName() == null ? String.format(ResManager.loadKDString("业务主键[%s]", "ActivityMessageEventHandler_1", "bos-wf-engine", new Object[0]), messageEvent.getBusinessKey()) 
                : String.format(ResManager.loadKDString("节点[%s]", "ActivityMessageEventHandler_2", "bos-wf-engine", new Object[0]), messageEvent.getActivityName()), 
                messageEvent.getMessageName());
        
        ret.setType(type);
        ret.setElementId(messageEvent.getActivityId());
        return ret;
    }
}

/*
 * Logs a signal event for an activity or a business key. It stores activity name, type, signal
 * name and signal data in the data map when not null. It creates the entry from the process,
 * execution and business-key ids with a null task id. It then sets a type naming the signal's
 * target and the activity id as element id.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.delegate.event.ActivitiSignalEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

public class ActivitySignaledEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
        // A non-signal event makes this cast throw ClassCastException.
        ActivitiSignalEvent signalEvent = (ActivitiSignalEvent) event;
        Map<String, Object> data = new HashMap<String, Object>();
        putInMapIfNotNull(data, "activityName", signalEvent.getActivityName());
        putInMapIfNotNull(data, "activityType", signalEvent.getActivityType());
        putInMapIfNotNull(data, "signalName", signalEvent.getSignalName());
        putInMapIfNotNull(data, "signalData", signalEvent.getSignalData());
        EventLogEntryEntity ret = createEventLogEntry(signalEvent.getProcessDefinitionId(),//
            signalEvent.getProcessInstanceId(), signalEvent.getExecutionId(), null, signalEvent.getBusinessKey(), data);
        // Two values fill the type pattern: a location label and the signal name. A null activity
        // name selects "业务主键[%s]" with the business key; otherwise "节点[%s]" with the activity
        // name. With no activity and business key "B7", the first argument becomes "业务主键[B7]".
        String type = String.format(signalEvent.getType().getName(), 
            signalEvent.getActivityName() == null ? 
            String.format(ResManager.loadKDString("业务主键[%s]", "ActivitySignaledEventHandler_1", "bos-wf-engine", new Object[0]), signalEvent.getBusinessKey()) : 
            String.format(ResManager.loadKDString("节点[%s]", "ActivitySignaledEventHandler_2", "bos-wf-engine", new Object[0]), signalEvent.getActivityName()), 
            signalEvent.getSignalName());
        ret.setType(type);
        ret.setElementId(signalEvent.getActivityId());
        return ret;
    }
}

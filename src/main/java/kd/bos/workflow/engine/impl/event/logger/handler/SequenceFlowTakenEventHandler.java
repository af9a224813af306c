/*
 * Builds the event-log entry for a sequence flow taken between two activities. The id, name, type
 * and behavior class of both the source and the target activity, plus the flow id and business
 * key, go into the data map, and the entry is tied to the event's definition, instance and
 * execution with no task id.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiSequenceFlowTakenEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

public class SequenceFlowTakenEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {

        ActivitiSequenceFlowTakenEvent sequenceFlowTakenEvent = (ActivitiSequenceFlowTakenEvent) event;

        Map<String, Object> data = new HashMap<>();
        
        // The flow's own id identifies this entry: it fills the "id" field, the formatted type and
        // the element id below.
        putInMapIfNotNull(data, "id", sequenceFlowTakenEvent.getId());
        putInMapIfNotNull(data, "sourceActivityId", sequenceFlowTakenEvent.getSourceActivityId());
        putInMapIfNotNull(data, "sourceActivityName", sequenceFlowTakenEvent.getSourceActivityName());
        putInMapIfNotNull(data, "sourceActivityType", sequenceFlowTakenEvent.getSourceActivityType());
        putInMapIfNotNull(data, "sourceActivityBehaviorClass", sequenceFlowTakenEvent.getSourceActivityBehaviorClass());
        putInMapIfNotNull(data, "targetActivityId", sequenceFlowTakenEvent.getTargetActivityId());
        putInMapIfNotNull(data, "targetActivityName", sequenceFlowTakenEvent.getTargetActivityName());
        putInMapIfNotNull(data, "targetActivityType", sequenceFlowTakenEvent.getTargetActivityType());
        putInMapIfNotNull(data, "targetActivityBehaviorClass", sequenceFlowTakenEvent.getTargetActivityBehaviorClass());
        putInMapIfNotNull(data, "businessKey", sequenceFlowTakenEvent.getBusinessKey());

        // The business key appears twice, inside the data map and as a column of the entry, both
        // read from the same event.
        EventLogEntryEntity ret = createEventLogEntry(event.getProcessDefinitionId(),
                event.getProcessInstanceId(), event.getExecutionId(), null ,event.getBusinessKey(), data);
        String type = String.format(sequenceFlowTakenEvent.getType().getName(), sequenceFlowTakenEvent.getId());
        ret.setType(type);

        ret.setElementId(sequenceFlowTakenEvent.getId());
        return ret;
    }

}

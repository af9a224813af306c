/*
 * Builds the event-log entry for a started process instance, taking the execution straight from
 * the event rather than looking it up. The data map holds the instance id and name and, when the
 * event carries variables, a nested copy of them under "variables".
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.delegate.event.impl.ActivitiProcessStartedEventImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ProcessInstanceStartedEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @SuppressWarnings("unchecked")
    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {

        ActivitiProcessStartedEventImpl eventWithVariables = (ActivitiProcessStartedEventImpl) event;
        ExecutionEntity processInstanceEntity = (ExecutionEntity) eventWithVariables.getEntity();
        Map<String, Object> data = new HashMap<>();
        
        putInMapIfNotNull(data, "id", processInstanceEntity.getId());
        putInMapIfNotNull(data, "name", processInstanceEntity.getName());

        // The nested map is added only for a non-empty variable set, so an instance started
        // without variables logs no "variables" key at all.
        if (eventWithVariables.getVariables() != null && !eventWithVariables.getVariables().isEmpty()) {
            Map<String, Object> variableMap = new HashMap<>();
            for (Object variableName : eventWithVariables.getVariables().keySet()) {
                // Each key is cast to String, so a non-String key would fail here with
                // ClassCastException.
                putInMapIfNotNull(variableMap, (String) variableName, eventWithVariables.getVariables().get(variableName));
            }
            putInMapIfNotNull(data, "variables", variableMap);
        }

        EventLogEntryEntity ret = createEventLogEntry(processInstanceEntity.getProcessDefinitionId(),
                processInstanceEntity.getId(), null,null,  processInstanceEntity.getBusinessKey(), data);
        // The event type's own name is the format pattern, filled with the instance id.
        String type = String.format(eventWithVariables.getType().getName(), processInstanceEntity.getId());
        ret.setType(type);

        return ret;
    }

}

/*
 * Builds the event-log entry recorded when a process instance completes. It reloads the execution
 * by the event's process instance id, stores its name and the inherited timestamp as "endTime",
 * and creates the entry with the PROCESS_COMPLETED code, the instance's definition id, id and
 * business key, leaving the execution and task slots null.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ProcessInstanceEndedEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {

        ActivitiEventImpl evt = (ActivitiEventImpl) event;
        ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager()
                .findById(evt.getProcessInstanceId());

        Map<String, Object> data = new HashMap<>();

        putInMapIfNotNull(data, "name", processInstanceEntity.getName());
        putInMapIfNotNull(data, "endTime", timeStamp);

        EventLogEntryEntity ret = createEventLogEntry(ActivitiEventType.PROCESS_COMPLETED.getCode(),
                processInstanceEntity.getProcessDefinitionId(), processInstanceEntity.getId(), null, null, processInstanceEntity.getBusinessKey(),  data);
        // The PROCESS_COMPLETED name serves as a format pattern, so the stored type carries the
        // instance id wherever the pattern places it, whatever the actual event type was.
        String type = String.format(ActivitiEventType.PROCESS_COMPLETED.getName(),
                processInstanceEntity.getId());
        ret.setType(type);

        return ret;
    }

}

/*
 * Builds the event-log entry for a newly created task from the common task fields alone, tying it
 * to the task's definition, instance, execution and task ids and business key.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class TaskCreatedEventHandler extends AbstractTaskEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {

        TaskEntity task = (TaskEntity) ((ActivitiEntityEvent)event).getEntity();

        Map<String, Object> data = handleCommonTaskFields(task);

        EventLogEntryEntity ret = createEventLogEntry(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                task.getExecutionId(), task.getId(), task.getBusinessKey(), data);
        // The event type's name is the format pattern, given the type code and task id in that
        // order; the element id then records the task's definition key.
        String type = String.format(((ActivitiEntityEvent)event).getType().getName(), ((ActivitiEntityEvent)event).getType().getCode(), task.getId());
        ret.setType(type);

        ret.setElementId(task.getTaskDefinitionKey());
        return ret;
    }

}

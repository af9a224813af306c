/*
 * The base for the task events here: it rejects a null task and copies the task's execution,
 * process definition and process instance ids and its business key into the event.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.TaskEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class TaskEventImpl extends ActivitiEventImpl
implements TaskEvent
{
protected TaskEntity taskEntity;

public TaskEventImpl(ActivitiEventType type, TaskEntity taskEntity) {
    super(type);
    // Checked before any field is read from the task, because the lines below dereference it.
    if (taskEntity == null) {
      throw new WFIllegalArgumentException("taskEntity cannot be null.");
    }
    setExecutionId(taskEntity.getExecutionId());
    setProcessDefinitionId(taskEntity.getProcessDefinitionId());
    setProcessInstanceId(taskEntity.getProcessInstanceId());
    // The ids and business key are copied at construction, so later changes to the task do not
    // reach these fields, while getTaskEntity returns the live task.
    this.businessKey = taskEntity.getBusinessKey();
    this.taskEntity = taskEntity;
}

@Override
public TaskEntity getTaskEntity()
{
    return this.taskEntity;
}
}

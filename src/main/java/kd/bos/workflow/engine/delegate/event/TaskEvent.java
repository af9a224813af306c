/*
 * Event contract exposing the TaskEntity that the event concerns.
 */
package kd.bos.workflow.engine.delegate.event;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public interface TaskEvent extends ActivitiEvent {

	TaskEntity getTaskEntity();

}

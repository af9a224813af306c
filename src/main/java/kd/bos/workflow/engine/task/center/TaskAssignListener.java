/*
 * Receives task assignment events and does nothing with them. It declares that its exceptions
 * should not fail event dispatch.
 */
package kd.bos.workflow.engine.task.center;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;

/**
 * 任务分配监听器
 */
public class TaskAssignListener implements ActivitiEventListener {

    @Override
    public void onEvent(ActivitiEvent event) {
    }

    @Override
    public boolean isFailOnException() {
        return false;
    }


}

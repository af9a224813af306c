package kd.bos.workflow.engine.task.center;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;

/**
 * 任务创建监听器
 */
public class TaskCreateListener implements ActivitiEventListener {

    /**
     * Task creation events are received but not acted on: the task's behaviour creates its to-dos,
     * and EntityCreateListener handles the new task entity.
     */
    @Override
    public void onEvent(ActivitiEvent event) {
    }

    /**
     * False tells the event dispatcher not to fail the running operation when this listener
     * throws.
     */
    @Override
    public boolean isFailOnException() {
        return false;
    }

}

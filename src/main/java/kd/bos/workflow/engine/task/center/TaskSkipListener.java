/*
 * An event listener with an empty onEvent, so every event passes without effect; isFailOnException
 * always returns false.
 */
package kd.bos.workflow.engine.task.center;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;

public class TaskSkipListener implements ActivitiEventListener {
	public TaskSkipListener() {
	}

	@Override
	public void onEvent(ActivitiEvent event) {
	}

	@Override
	public boolean isFailOnException() {
		return false;
	}

}

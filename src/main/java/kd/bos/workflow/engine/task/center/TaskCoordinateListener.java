/*
 * Holds string constants for type, task id, user ids, bill type and a coordinate-request withdraw
 * action. The listener itself ignores every event it receives, and isFailOnException always
 * returns false.
 */
package kd.bos.workflow.engine.task.center;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;

public class TaskCoordinateListener implements ActivitiEventListener {
	public static final String TYPE = "type";
	public static final String TASKID = "taskId";
	public static final String USERIDS = "userIds";
	public static final String BILLTYPE = "billType";
	// 代办任务中处于协同状态的任务进行回退动作
	public static final String TASKCOORDINATEREQUESTWITHDRAW = "taskCoordinateRequestWithdraw";

	@Override
	public void onEvent(ActivitiEvent event) {
	}

	@Override
	public boolean isFailOnException() {
		return false;
	}
}

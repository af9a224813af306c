/* Stand-in for the host platform: the base of a scheduled task the schedule runs with its parameters, and that reports progress back. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

	private volatile boolean stopped;
	private volatile int progress;
	private volatile String progressDesc;
	private volatile Map<String, Object> customData;

	public abstract void execute(RequestContext ctx, Map<String, Object> param) throws KDException;

	/** Asks the task to stop; the task sees it through isStop. */
	public void stop() throws KDException {
		stopped = true;
	}

	public boolean isStop() {
		return stopped;
	}

	/** Reports the progress (0 to 100) to the schedule. */
	public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
		this.progress = progress;
		this.progressDesc = desc;
		if (customData != null) {
			this.customData = customData;
		}
	}

	/** Reports the task's own result data to the schedule. */
	public void feedbackCustomdata(Map<String, Object> customData) {
		this.customData = customData;
	}
}

/* Stand-in for the host platform: the base of a handler the schedule calls for each dispatched job. */
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

public abstract class AbstractJobHandler {

	public abstract void execute(RequestContext requestContext, MessageInfo messageInfo, JobInfo jobInfo);
}

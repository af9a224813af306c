/*
 * Runs the behavior of an execution's current activity in the background by planning an
 * execute-behavior operation with the flag set to true. Before that it checks that the execution
 * id still has a row in wf_execution and that the job's element id matches the current activity.
 * Either check failing sets a localized message on the job and returns without planning anything.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AsyncExecuteBehaviorJobHandler extends AbstractJobHandler {
	public static final String TYPE = "execute-behavior";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// The row is checked directly through QueryServiceHelper, so an execution object without a
		// stored row is rejected too.
		if (execution == null || !QueryServiceHelper.exists("wf_execution", execution.getId())) {
			String message = String.format(
					ResManager.loadKDString("消息“%1$s”对应的执行实例“%2$s”已不存在，节点可能已从“%3$s”流转出。",
							"AsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]),
					 job.getId(), job.getExecutionId(), job.getElementId());

			job.setExceptionMessage(message);
			return;
		}
		String currentActivityId = execution.getCurrentActivityId();
		// An empty element id skips the duplicate check; a different id means the node has already
		// been left.
		if ((WfUtils.isNotEmpty(job.getElementId())) && (!job.getElementId().equalsIgnoreCase(currentActivityId))) {
			String message = String.format(
					ResManager.loadKDString("消息“%1$s”属于重复性的消息，节点已从“%2$s”流出。",
							"AsyncContinuationJobHandler_4", "bos-wf-engine", new Object[0]),
					job.getId(), job.getElementId());
			job.setExceptionMessage(message);
			return;
		}
		// The restored payload is not needed here; only the call's effect on the request context
		// matters before planning.
		restoreContext(configuration);
		Context.getAgenda().planExecuteBehaviorOperation(execution, true);
	}
}

/*
 * Resumes a waiting execution in the background by planning a synchronous continue operation on
 * the agenda. The job is refused, with a message on the job, when the execution is missing, when
 * it is inactive and carries a local "unActiveType" variable, or when the job's element id no
 * longer matches the current activity. When the current activity is a none or terminate end event,
 * a close listener removes the business's executing-job cache entry once the command context
 * closes.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class AsyncContinuationJobHandler extends AbstractJobHandler {
	public static final String TYPE = "async-continuation";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// Being inactive alone does not stop the job; the execution must also hold the local
		// variable.
		if (!executionExist(execution, job)
				|| ((!execution.isActive()) && (execution.hasVariableLocal("unActiveType")))) {
			log.debug(String.format("execution[%s] is not active or not exist!", new Object[] { execution }));
			job.setExceptionMessage(String.format("execution[%s] is not active or not exist!", new Object[] { execution }));

			return;
		}
		String currentActivityId = getCurrentActivityId(execution);
		// An empty element id skips this check; a mismatch means the execution has moved on, so
		// the job gets a duplicate-message marker appended to any message it already holds.
		if ((WfUtils.isNotEmpty(job.getElementId())) && (!job.getElementId().equalsIgnoreCase(currentActivityId))) {
			job.setExceptionMessage(String.format(ResManager.loadKDString(
					"%s[重复消息]",
					"AsyncContinuationJobHandler_1", "bos-wf-engine", new Object[0]),
					WfUtils.isEmpty(job.getExceptionMessage()) ? "" : job.getExceptionMessage()));
			return;
		}
		restoreContext(configuration);

		// Planned before the end-event lookup, so a failure below does not stop the continuation
		// and only skips the cache cleanup.
		Context.getAgenda().planContinueProcessSynchronousOperation(execution);
		try {
			FlowElement ele = ProcessDefinitionUtil
					.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), currentActivityId);
			if (("EndNoneEvent".equals(ele.getType())) || ("EndTerminateEvent".equals(ele.getType()))) {
				// Copied to finals because the anonymous listener runs later, when the command
				// context closes.
				final String businesskey = execution.getBusinessKey();
				final String entityNumber = execution.getEntityNumber();
				commandContext.addCloseListener(new DefaultCommandContextCloseListener("end-delete-cache") {
					public void closed(CommandContext commandContext) {
						super.closed(commandContext);
						WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businesskey, entityNumber);
						log.debug("删除缓存：" + businesskey + "-" + entityNumber);
					}
				});
			}
		} catch (Exception e) {
			// Errors while finding the flow element are logged at warn level and not rethrown.
			this.log.warn("AsyncContinuationJobHandler error:" + WfUtils.getExceptionStacktrace(e));
		}
	}
}

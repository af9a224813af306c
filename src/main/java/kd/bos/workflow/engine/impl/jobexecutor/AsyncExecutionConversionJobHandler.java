/*
 * Converts an execution in the background, guarded by the same checks as the execute-behavior
 * handler: the execution must still be in wf_execution and the job's element id must match the
 * current activity. The restored payload then picks the operation. A non-empty incoming flow plans
 * a conversion along that flow. Otherwise a target entity number together with a business key list
 * plans a conversion to those records with the convertVariable map. Missing either of those falls
 * back to plain synchronous continuation.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AsyncExecutionConversionJobHandler extends AbstractJobHandler{
	public static final String TYPE = "async-executionConversion";
	/**
	 * Payload keys read by execute; the job configuration must be written with the same strings.
	 */
	public static final String TARGETENTITYNUMBER = "targetEntityNumber";
	public static final String TARGETBUSINESSKEYS = "targetBusinesskeys";
	public static final String CONVERTVARIABLE = "convertVariable";
	public static final String INCOMINGFLOW = "incomingflow";
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// Rejects the job when there is no execution object or its row is gone from wf_execution.
		if (execution == null || !QueryServiceHelper.exists("wf_execution", execution.getId())) {
			String message = String.format(
					ResManager.loadKDString("消息“%1$s”对应的执行实例“%2$s”已不存在，节点可能已从“%3$s”流转出。",
							"AsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]),
					 job.getId(), job.getExecutionId(), job.getElementId());

			job.setExceptionMessage(message);
			return;
		}
		String currentActivityId = execution.getCurrentActivityId();
		// A stale element id marks the job as a duplicate and stops before the payload is read.
		if ((WfUtils.isNotEmpty(job.getElementId())) && (!job.getElementId().equalsIgnoreCase(currentActivityId))) {
			String message = String.format(
					ResManager.loadKDString("消息“%1$s”属于重复性的消息，节点已从“%2$s”流出。",
							"AsyncContinuationJobHandler_4", "bos-wf-engine", new Object[0]),
					job.getId(), job.getElementId());
			job.setExceptionMessage(message);
			return;
		}
		Map<String, Object> payload = restoreContext(configuration);
		String incomingFlow = (String)payload.get(INCOMINGFLOW);
		// Example: a payload with targetEntityNumber set but no targetBusinesskeys list has an
		// empty incoming flow and a null key list, so the execution simply continues.
		if(WfUtils.isEmpty(incomingFlow)) {
			String targetEntityNumber = (String)payload.get(TARGETENTITYNUMBER);
			List<String> tbusinesskeys = (List<String>)payload.get(TARGETBUSINESSKEYS);
			if(WfUtils.isEmpty(targetEntityNumber) || tbusinesskeys == null) {
				Context.getAgenda().planContinueProcessSynchronousOperation(execution);
			}else {
				// The variables map is passed as found and may be null when the payload has no
				// convertVariable entry.
				Map<String, Object> variables = (Map<String, Object>)payload.get(CONVERTVARIABLE);
				Context.getAgenda().planExecutionConvertOperation(execution, targetEntityNumber, tbusinesskeys, variables);
			}
		}else {
			Context.getAgenda().planExecutionConvertOperation(execution, incomingFlow);
		}
	}

}

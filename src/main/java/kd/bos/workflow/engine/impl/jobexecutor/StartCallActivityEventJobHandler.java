/*
 * Starts the call activity attached to the execution's current bill task by running that
 * activity's behavior on the execution. Errors are logged with their stack trace and rethrown
 * unchanged.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class StartCallActivityEventJobHandler extends AbstractJobHandler{

	public static final String TYPE = "start-callactivity-event";
	private Log log = LogFactory.getLog(StartCallActivityEventJobHandler.class);
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		
		try{
			
			FlowElement ele = execution.getCurrentFlowElement();
			// The current element must be a BillTask; any other type throws ClassCastException,
			// which is logged and rethrown below.
			BillTask billTask = (BillTask) ele;
			
			ActivityBehavior activityBehavior = (ActivityBehavior) billTask.getCallActivity().getBehavior();
			// If the call activity has no behavior, the job finishes without doing anything.
			if(activityBehavior != null) {
				activityBehavior.execute(execution);
			}
		}catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			throw e;
		}
	}

}

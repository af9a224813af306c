/*
 * Continues a multi-instance activity when its asynchronous job fires, by planning the continue
 * step on the engine agenda for the job's execution. The job is skipped when its execution no
 * longer exists. It is also skipped when the execution has already left the element the job was
 * created for.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 多实例异步续行任务处理器
 */
public class MultiInstanceAsyncContinuationJobHandler extends AbstractJobHandler {
  
  public static final String TYPE = "multi-async-continuation";

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
	  restoreContext(configuration); 
	  if(!executionExist(execution,job)) {
		  return;
	  }
	  String curActivityId=getCurrentActivityId(execution);
	  // A stale job records why it was skipped in its exception message, then returns without
	  // continuing.
	  if(WfUtils.isNotEmpty(job.getElementId()) && !job.getElementId().equalsIgnoreCase(curActivityId)) {
		  String msg=String.format(ResManager.loadKDString("消息“%1$s”属于重复性的消息，节点已从“%2$s”流出。", "MultiInstanceAsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]),job.getId(),job.getElementId());
		  job.setExceptionMessage(msg);
		  return;
	 }
	  Context.getAgenda().planContinueMultiInstanceSynchronousOperation(execution);
	  
  }

}

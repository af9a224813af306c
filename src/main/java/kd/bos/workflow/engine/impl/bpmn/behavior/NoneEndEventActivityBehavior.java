/*
 * End-event behaviour that first derives a process result from the instance's comments and stores
 * it as a process-instance variable. It then plans the outgoing sequence flows on the agenda and,
 * when a command context exists, records a detail-log entry for this node. setProcessResult writes
 * approve as a default and replaces it with the decision type of the first qualifying comment.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class NoneEndEventActivityBehavior extends FlowNodeActivityBehavior {

  private static final long serialVersionUID = 1L;

  @Override
  public void execute(DelegateExecution execution) {
	  //子流程需要获取审批结果，由于根据意见进行判断
	  setProcessResult((ExecutionEntity)execution);
	  // Queues taking the outgoing flows on the agenda instead of leaving directly; the result
	  // variable is already set by this point.
	  Context.getAgenda().planTakeOutgoingSequenceFlowsOperation((ExecutionEntity) execution, true);
      CommandContext commandContext = Context.getCommandContext();
      // No detail-log entry is written when no command context is active.
      if (commandContext != null) {
    	  DetailLogEntity detailLog = new DetailLogEntityImpl();
          detailLog.setProcInstId(execution.getProcessInstanceId());
          detailLog.setActivityId(execution.getCurrentActivityId());
          commandContext.getDetailLogEntityManager().recordDetailLog(commandContext, detailLog);
      }
  }
  
  private void setProcessResult(ExecutionEntity execution) {
	  CommandContext commandContext = Context.getCommandContext();
	  Long procInstId = execution.getProcessInstanceId();
      List<CommentEntity> comments = commandContext.getCommentEntityManager().findCommentsByProcessInstanceId(procInstId);
      // The default is written before the scan, so an instance with no qualifying comment ends
      // with approve.
      execution.getProcessInstance().setVariable(VariableConstants.SUBPROCESSRESULT, "approve");
      for(CommentEntity comment : comments) {
    	  // Only comments of type comment with a non-empty decision type count. They are scanned
    	  // in the order the manager returns them, and the first one that qualifies wins.
    	  if(!"comment".equals(comment.getType())) {
    		  continue;
    	  }
    	  if(WfUtils.isNotEmpty(comment.getDecisionType())) {
    		  String decisonType = comment.getDecisionType();
    		  //排除云之家意见对于子流程结果的判断
    		  if(comment.getActivityId().contains("YunzhijiaTask") && WfUtils.isEmpty(comment.getGroupId())) {
    			  decisonType = null;
    		  }
    		  if(WfUtils.isNotEmpty(decisonType)) {
    			  execution.getProcessInstance().setVariable(VariableConstants.SUBPROCESSRESULT, decisonType);
    			  break;
    		  }
    	  }
      }
	  
  }

}

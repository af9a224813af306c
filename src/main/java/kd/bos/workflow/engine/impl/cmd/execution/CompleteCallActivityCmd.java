/*
 * Resumes a parent execution once a called sub process or bill task has finished. It loads the
 * parent execution by id, finds the SubProcessActivityBehavior of its current element, copies the
 * given variables onto the execution and calls completed. For a BillTask the behavior comes from
 * its embedded call activity, and a parallel multi-instance wrapper is replaced by its inner
 * behavior. An unknown id, or an element of neither kind, makes the command do nothing.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

public class CompleteCallActivityCmd implements Command<Void>, Serializable {
   
	private static final long serialVersionUID = 1L;

	private Log logger = LogFactory.getLog(getClass().getName());
    
    /**
     * Format that joins the fixed error text with the execution's string form.
     */
    private static final String ERRORFORMATSTR = "%s %s";
    
    private static final String ERRORMSG = "Error while completing super process of execution";
    
    private Long executionId;
    private Map<String, Object> variablesForParent;
    
	public CompleteCallActivityCmd(Long executionId, Map<String, Object> variablesForParent) {
	this.executionId = executionId;
	this.variablesForParent = variablesForParent;
    }
	
    @Override
    public Void execute(CommandContext commandContext) {
        // The id is that of the parent (super) execution waiting on the called activity, not of
        // the child.
        ExecutionEntity superExecution = commandContext.getExecutionEntityManager().findById(executionId);
        SubProcessActivityBehavior subProcessActivityBehavior = null;
        if (superExecution != null) {
        	FlowNode superExecutionElement = (FlowNode) superExecution.getCurrentFlowElement();
        	
        	if(superExecutionElement instanceof BillTask) {//单据节点
        		subProcessActivityBehavior = (SubProcessActivityBehavior) ((BillTask) superExecutionElement).getBillTaskCallActivity().getBehavior();
        	}else if(superExecutionElement instanceof CallActivity) {//调用活动，如子流程
        		subProcessActivityBehavior = (SubProcessActivityBehavior) superExecutionElement.getBehavior();
        	}
        	
            // A parallel multi-instance node wraps the real sub-process behavior, and completed
            // must be called on the inner one.
            if (subProcessActivityBehavior instanceof ParallelMultiInstanceBehavior) { 
            	subProcessActivityBehavior = (SubProcessActivityBehavior) ((ParallelMultiInstanceBehavior) subProcessActivityBehavior).getInnerActivityBehavior();
            }
            
            	
            try {
            	if(subProcessActivityBehavior != null) {
	                // Variables are set first so that completed already sees the values handed
	                // back from the child.
	                superExecution.setVariables(variablesForParent);
	                subProcessActivityBehavior.completed(superExecution);
            	}
            } catch (RuntimeException e) {
                logger.error(String.format(ERRORFORMATSTR, ERRORMSG, superExecution), e);
                throw e;
            } catch (Exception e) {
                String errMsg = String.format(ERRORFORMATSTR, ERRORMSG, superExecution);
                logger.error(errMsg, e);
                throw new WFEngineException(errMsg, e);
            }
        }
        return null;
    }
    
}

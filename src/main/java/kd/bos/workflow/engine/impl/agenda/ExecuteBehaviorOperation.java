/*
 * Runs the behavior attached to the execution's current flow node. When forceSynchronousOperation
 * is set, it runs in the calling thread. Otherwise it creates an asynchronous job for the
 * execution and schedules it through the command context's job manager. All the work happens
 * inside a trace span tagged with the element id.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 调用java behavior行为（同步直接执行，或创建异步作业执行）
 */
public class ExecuteBehaviorOperation extends AbstractOperation {

	protected static Log logger = LogFactory.getLog(ExecuteBehaviorOperation.class);

    /**
     * Fixed at construction; true makes run() call the behavior directly, false makes it hand the
     * work to an asynchronous job.
     */
    protected boolean forceSynchronousOperation;

    public ExecuteBehaviorOperation(CommandContext commandContext, ExecutionEntity execution, boolean forceSynchronousOperation) {
        super(commandContext, execution);
        this.forceSynchronousOperation = forceSynchronousOperation;
    }

    @Override
    public void run() {
    	final FlowElement currentFlowElement = getCurrentFlowElement(execution);
		// The span is closed by try-with-resources, including when the type check below or the
		// behavior throws.
		try (TraceSpan tracer = Tracer.create(WfTracerHelper.PROCESSFLOW, WfTracerHelper.wrapTagValue("ExecuteBehaviorOperation", currentFlowElement.getId()));) {
    		
    		logger.debug(String.format("ExecuteBehaviorOperation[%s],execution[%s]", currentFlowElement.getId(), execution.getId()));
    		// Only a FlowNode carries a behavior to invoke, so any other element type at this
    		// point is reported as an engine error naming the element and the execution.
    		if (!(currentFlowElement instanceof FlowNode)) {
    			throw new WFException(WFErrorCode.engineError(), String.format("current element is [%s], execution is [%s]", currentFlowElement.getId(), execution.getId()));
    		}
            FlowNode flowNode = (FlowNode) currentFlowElement;
        	if (forceSynchronousOperation) {
        		// 同步直接执行                
                ActivityBehavior activityBehavior = (ActivityBehavior) flowNode.getBehavior();
                try {
	                activityBehavior.execute(execution);
                } catch(RuntimeException e) {
                	throw e;
                }
        	} else {
        		// 异步调用scheduleAsyncJob执行
            	JobEntity job = commandContext.getJobManager().createAsyncExecuteBehaviorJob(execution, flowNode.isExclusive());
            	logger.debug(String.format("createJob[%s],executionid[%s]",job.getExecutionId(), execution.getId()));
            	
            	commandContext.getJobManager().scheduleAsyncJob(job);
        	}
    	}
    }
}

/*
 * Forwards a child instance's report to the multi-instance behaviour of the node the execution
 * currently sits on, inside a trace span tagged with that node's id. When the node is a FlowNode
 * whose behavior is not multi-instance, the report is dropped without error.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.bpmn.behavior.ChildInstanceReport;
import kd.bos.workflow.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 将子实例的汇报交给当前多实例节点处理的操作。
 * 
 */
public class ChildInstanceReportOperation extends AbstractOperation {

    private ChildInstanceReport report;

    public ChildInstanceReportOperation(CommandContext commandContext, ExecutionEntity execution, ChildInstanceReport reportInfo) {
        super(commandContext, execution);
        report = reportInfo;
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        TraceSpan tracer = Tracer.create(WfTracerHelper.PROCESSFLOW
                , WfTracerHelper.wrapTagValue("ChildInstanceReportOperation", currentFlowElement.getId()));
        // Holds the body's failure so that, in finally, an error from closing the span is attached
        // as suppressed instead of replacing it; with no failure, a close error propagates as is.
        Throwable primaryError = null;

        try {
            // Anything other than a FlowNode halts with WFEngineException, because only flow nodes
            // expose a behavior.
            if (!(currentFlowElement instanceof FlowNode)) {
                throw new WFEngineException("Programmatic error: no current flow element found or invalid type: " + currentFlowElement + ". Halting.");
            } else {
                ActivityBehavior activityBehavior = (ActivityBehavior) ((FlowNode) currentFlowElement).getBehavior();
                if (activityBehavior instanceof MultiInstanceActivityBehavior) {
                    ((MultiInstanceActivityBehavior) activityBehavior).dealChildrenReport(execution, report);
                }

            }
        } catch (Throwable t) {
            primaryError = t;
            // The original throwable is rethrown unchanged after being recorded.
            throw t;
        } finally {
            if (tracer != null) {
                if (primaryError != null) {
                    try {
                        tracer.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tracer.close();
                }
            }
        }
    }
}

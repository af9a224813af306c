/*
 * Defers an activity's leave step: it stores a flow-node behaviour and an execution, and when
 * called back makes that behaviour leave with that execution.
 */
package kd.bos.workflow.engine.impl.agenda.callback;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.behavior.FlowNodeActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class AutoLeaveWhenContinueProcessCallback implements IOperationCallback {

    private FlowNodeActivityBehavior activityBehavior = null;
    private DelegateExecution execution = null;

    public AutoLeaveWhenContinueProcessCallback(FlowNodeActivityBehavior activityBehavior, DelegateExecution execution) {
        this.activityBehavior = activityBehavior;
        this.execution = execution;
    }

    @Override
    public void callback(CommandContext commandContext) {
        // The command context argument is unused; only the stored pair matters.
        activityBehavior.leave(execution);
    }
}

/*
 * Event-based gateway behaviour that does nothing on arrival except leave the node at once through
 * leave.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;

public class EventBasedGatewayActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	@Override
	public void execute(DelegateExecution execution) {
       leave(execution);		
	}

}

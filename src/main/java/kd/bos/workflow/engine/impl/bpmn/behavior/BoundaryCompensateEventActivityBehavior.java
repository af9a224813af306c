package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.CompensateEventDefinition;

/**
 * A compensate boundary event. It is not started with its node: compensation finds it through the
 * model (see BoundaryCompensationHelper) when an error of the node calls for it.
 */
public class BoundaryCompensateEventActivityBehavior extends BoundaryEventActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected CompensateEventDefinition compensateEventDefinition;

	public BoundaryCompensateEventActivityBehavior(CompensateEventDefinition compensateEventDefinition, boolean interrupting) {
		// The empty execute is inherited, so starting this event's execution makes no subscription
		// and no job; it waits until compensation reaches it.
		super(interrupting);
		this.compensateEventDefinition = compensateEventDefinition;
	}
}

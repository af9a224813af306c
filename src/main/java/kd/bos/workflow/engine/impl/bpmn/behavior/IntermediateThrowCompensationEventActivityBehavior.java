package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.ThrowEvent;

/**
 * An intermediate compensation throw event. Compensation runs from the compensate boundary
 * events of the nodes when an error calls for it (see BoundaryCompensationHelper), so the event
 * itself just leaves.
 */
public class IntermediateThrowCompensationEventActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	/**
	 * Both are stored but never read here. The inherited execute leaves at once through the
	 * outgoing flows.
	 */
	protected final ThrowEvent throwEvent;
	protected final CompensateEventDefinition compensateEventDefinition;

	public IntermediateThrowCompensationEventActivityBehavior(ThrowEvent throwEvent, CompensateEventDefinition compensateEventDefinition) {
		this.throwEvent = throwEvent;
		this.compensateEventDefinition = compensateEventDefinition;
	}
}

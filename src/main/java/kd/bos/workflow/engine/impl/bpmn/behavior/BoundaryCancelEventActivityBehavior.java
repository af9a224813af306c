/*
 * Holds a cancel event definition for a boundary event whose trigger always takes the base class's
 * interrupting path.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.CancelEventDefinition;

/**
 * A cancel boundary event: always interrupting.
 */
public class BoundaryCancelEventActivityBehavior extends BoundaryEventActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected CancelEventDefinition cancelEventDefinition;

	public BoundaryCancelEventActivityBehavior(CancelEventDefinition cancelEventDefinition) {
		// Fixed to true, so a trigger deletes the node's other executions before this one leaves.
		super(true);
		this.cancelEventDefinition = cancelEventDefinition;
	}
}

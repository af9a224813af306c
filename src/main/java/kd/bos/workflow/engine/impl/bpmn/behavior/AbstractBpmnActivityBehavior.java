package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Behaviour of an activity that may run as several instances: when it does, leaving one instance
 * is left to the multi-instance behaviour, which decides when the activity as a whole leaves.
 */
public class AbstractBpmnActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected MultiInstanceActivityBehavior multiInstanceActivityBehavior;

	@Override
	public void leave(DelegateExecution execution) {
		// With a multi-instance behaviour, leaving goes through it. If a subclass reports loop
		// characteristics without one, leave does nothing.
		if (!hasLoopCharacteristics()) {
			super.leave(execution);
		} else if (hasMultiInstanceCharacteristics()) {
			multiInstanceActivityBehavior.leave(execution);
		}
	}

	protected boolean hasLoopCharacteristics() {
		// Only multi-instance counts as a loop here; subclasses may widen this.
		return hasMultiInstanceCharacteristics();
	}

	protected boolean hasMultiInstanceCharacteristics() {
		return multiInstanceActivityBehavior != null;
	}

	public MultiInstanceActivityBehavior getMultiInstanceActivityBehavior() {
		return multiInstanceActivityBehavior;
	}

	public void setMultiInstanceActivityBehavior(MultiInstanceActivityBehavior multiInstanceActivityBehavior) {
		this.multiInstanceActivityBehavior = multiInstanceActivityBehavior;
	}
}

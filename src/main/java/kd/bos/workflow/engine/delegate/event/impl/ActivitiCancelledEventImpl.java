package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiCancelledEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * A process instance was cancelled; the cause is usually the delete reason.
 */
public class ActivitiCancelledEventImpl extends ActivitiEventImpl implements ActivitiCancelledEvent {

	/**
	 * Declared as Object, so listeners must check its type before they use it.
	 */
	protected Object cause;

	public ActivitiCancelledEventImpl() {
		// The type is fixed to PROCESS_CANCELLED; the ids, cause and business key are set
		// afterwards.
		super(ActivitiEventType.PROCESS_CANCELLED);
	}

	@Override
	public Object getCause() {
		return cause;
	}

	public void setCause(Object cause) {
		this.cause = cause;
	}
}

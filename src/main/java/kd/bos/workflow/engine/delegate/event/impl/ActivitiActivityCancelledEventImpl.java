/*
 * Activity event fixed to the ACTIVITY_CANCELLED type, with a free-form cause object that is set
 * after construction through setCause.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiActivityCancelledEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * A node was cancelled; the cause is usually the delete reason.
 */
public class ActivitiActivityCancelledEventImpl extends ActivitiActivityEventImpl implements ActivitiActivityCancelledEvent {

	/**
	 * Stays null until setCause runs; it is typed Object so any reason value fits.
	 */
	protected Object cause;

	public ActivitiActivityCancelledEventImpl() {
		super(ActivitiEventType.ACTIVITY_CANCELLED);
	}

	@Override
	public Object getCause() {
		return cause;
	}

	public void setCause(Object cause) {
		this.cause = cause;
	}
}

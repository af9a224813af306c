/*
 * Event that wraps the entity it concerns. The constructor refuses a null entity, so getEntity
 * never returns null.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Event about an entity (created, updated, deleted, a task completed ...).
 */
public class ActivitiEntityEventImpl extends ActivitiEventImpl implements ActivitiEntityEvent {

	protected Object entity;

	public ActivitiEntityEventImpl(Object entity, ActivitiEventType type) {
		// The null-type check in super runs first, so a null type is reported before a null
		// entity.
		super(type);
		if (entity == null) {
			throw new WFIllegalArgumentException("Entity cannot be null.");
		}
		this.entity = entity;
	}

	@Override
	public Object getEntity() {
		return entity;
	}
}

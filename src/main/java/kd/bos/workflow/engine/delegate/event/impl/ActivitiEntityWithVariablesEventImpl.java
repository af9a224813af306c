/*
 * Entity event that also keeps a raw variables map and a flag telling whether those variables were
 * set locally. Both are stored exactly as given, null included.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityWithVariablesEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Entity event carrying the variables the entity was created with.
 */
public class ActivitiEntityWithVariablesEventImpl extends ActivitiEntityEventImpl implements ActivitiEntityWithVariablesEvent {

	@SuppressWarnings("rawtypes")
	protected Map variables;
	/**
	 * Passed through unchanged from the builder's localScope argument.
	 */
	protected boolean localScope;

	@SuppressWarnings("rawtypes")
	public ActivitiEntityWithVariablesEventImpl(Object entity, Map variables, boolean localScope, ActivitiEventType type) {
		// The parent constructor throws on a null entity or type before the variables are stored.
		super(entity, type);
		this.variables = variables;
		this.localScope = localScope;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map getVariables() {
		return variables;
	}

	@Override
	public boolean isLocalScope() {
		return localScope;
	}
}

/*
 * An activity event that adds one settable node id string, which is null until setAffectNodeId is
 * called.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

public class ProcessJoinEventImpl extends ActivitiActivityEventImpl {
	private String affectNodeId;

	public ProcessJoinEventImpl(ActivitiEventType type) {
		super(type);
	}

	public String getAffectNodeId() {
		return affectNodeId;
	}

	public void setAffectNodeId(String affectNodeId) {
		this.affectNodeId = affectNodeId;
	}
	
}

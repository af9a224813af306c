/*
 * Adds four activity descriptors to the base event. All of them start null and are filled in by
 * setters, which ActivitiEventBuilder calls for plain activity events and for cancelled-activity
 * events.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiActivityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Event about a node of the process: its id, name, type and behaviour class.
 */
public class ActivitiActivityEventImpl extends ActivitiEventImpl implements ActivitiActivityEvent {

	protected String activityId;
	protected String activityName;
	/**
	 * activityType stays null when the builder gets no flow element.
	 */
	protected String activityType;
	/**
	 * behaviorClass also stays null when the element is not a FlowNode or has no behaviour.
	 */
	protected String behaviorClass;

	/**
	 * The type goes to the base constructor, which rejects null.
	 */
	public ActivitiActivityEventImpl(ActivitiEventType type) {
		super(type);
	}

	@Override
	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	@Override
	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	@Override
	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	@Override
	public String getBehaviorClass() {
		return behaviorClass;
	}

	public void setBehaviorClass(String behaviorClass) {
		this.behaviorClass = behaviorClass;
	}
}

/*
 * A boundary event, linked to its activity by two fields: an id that is kept with the model, and
 * the Activity object itself, which is JSON-ignored and set from that id. Cancelling the activity
 * is the default.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.bpmn.converter.field.TransIgnore;

/**
 *	边界事件 <br>
 *	挂接在活动上的事件，由 attachedToRefId 指向所挂的活动
 */
public class BoundaryEvent extends Event {

	/**
	 * Set when the model is read, from attachedToRefId.
	 */
	@JsonIgnore
	protected Activity attachedToRef;
	/**
	 * The serialized side of the link; the object reference is set from it when the model is read.
	 */
	protected String attachedToRefId;
	protected boolean cancelActivity = true;

	@TransIgnore
	@JsonIgnore
	public Activity getAttachedToRef() {
		return attachedToRef;
	}

	public void setAttachedToRef(Activity attachedToRef) {
		this.attachedToRef = attachedToRef;
	}

	public String getAttachedToRefId() {
		return attachedToRefId;
	}

	public void setAttachedToRefId(String attachedToRefId) {
		this.attachedToRefId = attachedToRefId;
	}

	public boolean isCancelActivity() {
		return cancelActivity;
	}

	public void setCancelActivity(boolean cancelActivity) {
		this.cancelActivity = cancelActivity;
	}

	public BoundaryEvent clone() {
		BoundaryEvent clone = new BoundaryEvent();
		clone.setValues(this);
		return clone;
	}

	public void setValues(BoundaryEvent otherEvent) {
		super.setValues(otherEvent);
		setAttachedToRefId(otherEvent.getAttachedToRefId());
		// The clone gets the same Activity object, not a copy.
		setAttachedToRef(otherEvent.getAttachedToRef());
		setCancelActivity(otherEvent.isCancelActivity());
	}
}

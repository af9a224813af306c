/*
 * Adds no fields to Event; clone just makes a new ThrowEvent and copies the Event part.
 */
package kd.bos.workflow.bpmn.model;

/**
 *	中间抛出事件 <br>
 *	元模型活动图中间抛出事件
 */
public class ThrowEvent extends Event {

	public ThrowEvent clone() {
		ThrowEvent clone = new ThrowEvent();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ThrowEvent otherEvent) {
		super.setValues(otherEvent);
	}
}

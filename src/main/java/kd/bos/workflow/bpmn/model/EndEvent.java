/*
 * An end event with no fields of its own; clone copies the event values, definitions included.
 */
package kd.bos.workflow.bpmn.model;

/**
 *	结束事件 <br>
 *	元模型活动图结束事件
 */
public class EndEvent extends Event {

	public EndEvent clone() {
		EndEvent clone = new EndEvent();
		clone.setValues(this);
		return clone;
	}

	public void setValues(EndEvent otherEvent) {
		super.setValues(otherEvent);
	}
}

/*
 * A gateway with no fields of its own; clone copies only the values held by Gateway and its bases.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 事件网关：之后先到达的事件决定走哪条路
 */
public class EventGateway extends Gateway {

	public EventGateway clone() {
		EventGateway clone = new EventGateway();
		clone.setValues(this);
		return clone;
	}

	public void setValues(EventGateway otherElement) {
		super.setValues(otherElement);
	}
}

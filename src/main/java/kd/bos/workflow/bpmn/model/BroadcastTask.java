/*
 * A broadcast node: an event-supporting task that carries an event's key, id, name and type, a
 * scope, and incoming and outgoing message lists through IMessageSupport. clone creates a new task
 * and fills it with setValues.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 广播节点
 */
public class BroadcastTask extends EventSupportTask implements IMessageSupport {

	private static final long serialVersionUID = -3305557794070616907L;

	private String event;
	private Long eventId;
	private String eventName;
	private String eventType;
	private String scope;
	private List<MessageSendModel> inMsg;
	private List<MessageSendModel> outMsg;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@Override
	public List<MessageSendModel> getInMsg() {
		return inMsg;
	}

	@Override
	public void setInMsg(List<MessageSendModel> inMsg) {
		this.inMsg = inMsg;
	}

	@Override
	public List<MessageSendModel> getOutMsg() {
		return outMsg;
	}

	@Override
	public void setOutMsg(List<MessageSendModel> outMsg) {
		this.outMsg = outMsg;
	}

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	@Override
	public BroadcastTask clone() {
		BroadcastTask task = new BroadcastTask();
		task.setValues(this);
		return task;
	}

	public void setValues(BroadcastTask otherElement) {
		// The base task's values are copied first; after that come the event fields, the message
		// lists and, last, the event parameters.
		super.setValues(otherElement);

		setEvent(otherElement.getEvent());
		setEventId(otherElement.getEventId());
		setEventName(otherElement.getEventName());
		setEventType(otherElement.getEventType());
		setScope(otherElement.getScope());
		// A message list is only set when the source list is non-null and non-empty, and then it
		// is replaced by a cloned list; otherwise the target keeps the list it already has.
		if (otherElement.inMsg != null && !otherElement.inMsg.isEmpty()) {
			setInMsg(BpmnModelUtil.getClonedMessageModel(otherElement.inMsg));
		}
		if (otherElement.outMsg != null && !otherElement.outMsg.isEmpty()) {
			setOutMsg(BpmnModelUtil.getClonedMessageModel(otherElement.outMsg));
		}

		// The inherited event parameters are copied from the source last, after all of the node's
		// own fields.
		cloneEventParams(otherElement);

	}
}

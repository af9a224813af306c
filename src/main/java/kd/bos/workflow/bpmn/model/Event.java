/*
 * Base for events: a flow node plus a list of event definitions. Each subclass's clone reaches
 * setValues here, which gives every copy its own list of cloned definitions.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 *	事件 <br>
 *	元模型活动图中事件的基类，带事件定义
 */
public abstract class Event extends FlowNode {

	protected List<EventDefinition> eventDefinitions = new ArrayList<EventDefinition>();

	public List<EventDefinition> getEventDefinitions() {
		return eventDefinitions;
	}

	public void setEventDefinitions(List<EventDefinition> eventDefinitions) {
		this.eventDefinitions = eventDefinitions;
	}

	public void addEventDefinition(EventDefinition eventDefinition) {
		eventDefinitions.add(eventDefinition);
	}

	/**
	 * The event definitions are cloned one by one.
	 */
	public void setValues(Event otherEvent) {
		super.setValues(otherEvent);

		// A fresh list is made even when the source has none, so the copy never shares the
		// source's list; a null or empty source list leaves it empty.
		eventDefinitions = new ArrayList<EventDefinition>();
		if (otherEvent.getEventDefinitions() != null && !otherEvent.getEventDefinitions().isEmpty()) {
			for (EventDefinition eventDef : otherEvent.getEventDefinitions()) {
				eventDefinitions.add(eventDef.clone());
			}
		}
	}
}

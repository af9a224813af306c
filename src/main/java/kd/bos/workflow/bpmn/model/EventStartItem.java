/*
 * Holds one start-event entry: an event name, an event number and an optional conditional rule.
 * clone builds a separate item holding a cloned rule, while copy rewrites the existing rule in
 * place for a duplicated model and returns this same object rather than a new one.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * Event start item.
 */
public class EventStartItem extends BaseElement {

	private static final long serialVersionUID = -2363782743724996902L;
	private ConditionalRuleEntity condition;
	private String eventName;
	private String eventNumber;

	public ConditionalRuleEntity getCondition() {
		return condition;
	}

	public void setCondition(ConditionalRuleEntity condition) {
		this.condition = condition;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getEventNumber() {
		return eventNumber;
	}

	public void setEventNumber(String eventNumber) {
		this.eventNumber = eventNumber;
	}

	@Override
	public EventStartItem clone() {
		EventStartItem item = new EventStartItem();
		if (condition != null) {
			// The rule is cast through BaseConditionalRuleEntity to reach its clone, so the stored
			// condition must be an instance of that class.
			item.setCondition((ConditionalRuleEntity) ((BaseConditionalRuleEntity) condition).clone());
		}
		item.setEventName(this.getEventName());
		item.setEventNumber(this.getEventNumber());
		return item;
	}

	@Override
	public EventStartItem copy(DuplicateModel model) {
		if (condition != null) {
			// Changes the shared rule object itself, so anything else holding this item sees the
			// updated rule.
			condition.copy(model);
		}
		return this;
	}
}

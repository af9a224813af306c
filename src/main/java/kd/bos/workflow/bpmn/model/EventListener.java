/*
 * Describes a process level listener by four strings: the events listened for, the implementation
 * type, the implementation and an entity type. clone makes a new instance and fills it through
 * setValues, which copies the base element values before the four strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 流程级事件监听：监听的事件、实现方式与实现
 */
public class EventListener extends BaseElement {

	protected String events;
	protected String implementationType;
	protected String implementation;
	protected String entityType;

	public String getEvents() {
		return events;
	}

	public void setEvents(String events) {
		this.events = events;
	}

	public String getImplementationType() {
		return implementationType;
	}

	public void setImplementationType(String implementationType) {
		this.implementationType = implementationType;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	@Override
	public EventListener clone() {
		EventListener clone = new EventListener();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Strings are immutable, so sharing them by reference leaves the copy and the source
	 * independent for these four fields.
	 */
	public void setValues(EventListener otherElement) {
		super.setValues(otherElement);
		setEvents(otherElement.getEvents());
		setImplementationType(otherElement.getImplementationType());
		setImplementation(otherElement.getImplementation());
		setEntityType(otherElement.getEntityType());
	}
}

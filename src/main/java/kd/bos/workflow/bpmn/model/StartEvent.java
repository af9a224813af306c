/*
 * Adds to an event the name of the initiator variable, a form key and whether the start
 * interrupts. clone makes a new StartEvent, and setValues copies these three fields after the
 * Event part.
 */
package kd.bos.workflow.bpmn.model;

/**
 *	开始事件 <br>
 *	元模型活动图开始事件
 */
public class StartEvent extends Event {

	/**
	 * Name of the variable that receives the id of the user who started the process.
	 */
	protected String initiator;
	protected String formKey;
	/**
	 * Starts as true, so a new start event interrupts unless setInterrupting(false) is called;
	 * clone then overwrites it with the source's value.
	 */
	protected boolean isInterrupting = true;

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public boolean isInterrupting() {
		return isInterrupting;
	}

	public void setInterrupting(boolean isInterrupting) {
		this.isInterrupting = isInterrupting;
	}

	public StartEvent clone() {
		StartEvent clone = new StartEvent();
		clone.setValues(this);
		return clone;
	}

	public void setValues(StartEvent otherEvent) {
		super.setValues(otherEvent);
		setInitiator(otherEvent.getInitiator());
		setFormKey(otherEvent.getFormKey());
		setInterrupting(otherEvent.isInterrupting());
	}
}

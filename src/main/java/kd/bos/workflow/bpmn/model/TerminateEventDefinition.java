/*
 * Holds two independent flags for a terminate event, both false by default. Nothing stops both
 * from being true, and clone copies them after the superclass part.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 终止事件定义：terminateAll 终止整个流程实例，terminateMultiInstance 终止多实例节点
 */
public class TerminateEventDefinition extends EventDefinition {

	protected boolean terminateAll;
	protected boolean terminateMultiInstance;

	public boolean isTerminateAll() {
		return terminateAll;
	}

	public void setTerminateAll(boolean terminateAll) {
		this.terminateAll = terminateAll;
	}

	public boolean isTerminateMultiInstance() {
		return terminateMultiInstance;
	}

	public void setTerminateMultiInstance(boolean terminateMultiInstance) {
		this.terminateMultiInstance = terminateMultiInstance;
	}

	public TerminateEventDefinition clone() {
		TerminateEventDefinition clone = new TerminateEventDefinition();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Copies only the two flags of this class, after super.setValues has handled the inherited
	 * fields.
	 */
	public void setValues(TerminateEventDefinition otherElement) {
		super.setValues(otherElement);
		setTerminateAll(otherElement.isTerminateAll());
		setTerminateMultiInstance(otherElement.isTerminateMultiInstance());
	}
}

/*
 * A sub process that adds one operation string; clone copies the sub process values through the
 * inherited setValues and then the operation.
 */
package kd.bos.workflow.bpmn.model;

/**
 *	事件子流程 <br>
 *	由事件（错误、消息）启动的子流程；operation 为启动它的消息（业务操作）编码
 */
public class EventSubProcess extends SubProcess {

	protected String operation;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	@Override
	public EventSubProcess clone() {
		EventSubProcess clone = new EventSubProcess();
		clone.setValues(this);
		return clone;
	}

	public void setValues(EventSubProcess otherElement) {
		super.setValues(otherElement);
		setOperation(otherElement.getOperation());
	}
}

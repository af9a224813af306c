/*
 * Stores how an event points at a signal, through a signal reference, a signal expression, or
 * both, plus an async flag. The two references are kept side by side and nothing here decides
 * between them. clone builds a new instance and copies all three fields after the superclass part.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 信号事件定义
 */
public class SignalEventDefinition extends EventDefinition {

	protected String signalRef;
	protected String signalExpression;
	/**
	 * False unless setAsync(true) is called.
	 */
	protected boolean async;

	public String getSignalRef() {
		return signalRef;
	}

	public void setSignalRef(String signalRef) {
		this.signalRef = signalRef;
	}

	public String getSignalExpression() {
		return signalExpression;
	}

	public void setSignalExpression(String signalExpression) {
		this.signalExpression = signalExpression;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public SignalEventDefinition clone() {
		SignalEventDefinition clone = new SignalEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(SignalEventDefinition otherElement) {
		super.setValues(otherElement);
		setSignalRef(otherElement.getSignalRef());
		setSignalExpression(otherElement.getSignalExpression());
		setAsync(otherElement.isAsync());
	}
}

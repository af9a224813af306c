/*
 * Holds the settings that make a node run as several instances: what input to iterate, how many
 * times, when to stop early, which variables receive each element and its index, and whether
 * instances run one by one. clone creates a new instance and copies each setting through setValues
 * after the inherited values.
 */
package kd.bos.workflow.bpmn.model;

/**
 *	多实例特性 <br>
 *	节点按集合或次数多次执行时的设置，各值为表达式文本
 */
public class MultiInstanceLoopCharacteristics extends BaseElement {

	protected String inputDataItem;
	protected String loopCardinality;
	protected String completionCondition;
	protected String elementVariable;
	protected String elementIndexVariable;
	/**
	 * true runs the instances one after another and false runs them side by side, as in BPMN
	 * multi-instance. The default is false.
	 */
	protected boolean sequential;

	public String getInputDataItem() {
		return inputDataItem;
	}

	public void setInputDataItem(String inputDataItem) {
		this.inputDataItem = inputDataItem;
	}

	public String getLoopCardinality() {
		return loopCardinality;
	}

	public void setLoopCardinality(String loopCardinality) {
		this.loopCardinality = loopCardinality;
	}

	public String getCompletionCondition() {
		return completionCondition;
	}

	public void setCompletionCondition(String completionCondition) {
		this.completionCondition = completionCondition;
	}

	public String getElementVariable() {
		return elementVariable;
	}

	public void setElementVariable(String elementVariable) {
		this.elementVariable = elementVariable;
	}

	public String getElementIndexVariable() {
		return elementIndexVariable;
	}

	public void setElementIndexVariable(String elementIndexVariable) {
		this.elementIndexVariable = elementIndexVariable;
	}

	public boolean isSequential() {
		return sequential;
	}

	public void setSequential(boolean sequential) {
		this.sequential = sequential;
	}

	@Override
	public MultiInstanceLoopCharacteristics clone() {
		MultiInstanceLoopCharacteristics clone = new MultiInstanceLoopCharacteristics();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Every copied value is a String or a boolean, so the copy shares no mutable state in these
	 * fields.
	 */
	public void setValues(MultiInstanceLoopCharacteristics otherLoop) {
		super.setValues(otherLoop);
		setInputDataItem(otherLoop.getInputDataItem());
		setLoopCardinality(otherLoop.getLoopCardinality());
		setCompletionCondition(otherLoop.getCompletionCondition());
		setElementVariable(otherLoop.getElementVariable());
		setElementIndexVariable(otherLoop.getElementIndexVariable());
		setSequential(otherLoop.isSequential());
	}
}

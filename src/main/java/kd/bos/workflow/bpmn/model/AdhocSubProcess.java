/*
 * A sub-process element with a completion condition and a flag for cancelling the instances still
 * running. clone builds a new instance and copies through setValues, which copies the inherited
 * sub-process values before these two fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 *	自由子流程 <br>
 *	内部节点无固定顺序；completionCondition 为真时子流程结束
 */
public class AdhocSubProcess extends SubProcess {

	protected String completionCondition;
	/**
	 * Defaults to true, so a new or cleared element cancels remaining instances unless set
	 * otherwise.
	 */
	protected boolean cancelRemainingInstances = true;

	public String getCompletionCondition() {
		return completionCondition;
	}

	public void setCompletionCondition(String completionCondition) {
		this.completionCondition = completionCondition;
	}

	public boolean isCancelRemainingInstances() {
		return cancelRemainingInstances;
	}

	public void setCancelRemainingInstances(boolean cancelRemainingInstances) {
		this.cancelRemainingInstances = cancelRemainingInstances;
	}

	@Override
	public AdhocSubProcess clone() {
		AdhocSubProcess clone = new AdhocSubProcess();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AdhocSubProcess otherElement) {
		super.setValues(otherElement);
		setCompletionCondition(otherElement.getCompletionCondition());
		setCancelRemainingInstances(otherElement.isCancelRemainingInstances());
	}
}

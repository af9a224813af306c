package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

/**
 * A manual node of a free-flow model: whether it may be transferred, its decisions and its listeners.
 */
public class WFUserTask extends WFFlowNode {

	/**
	 * Defaults to false, so a node is not transferable unless set.
	 */
	private boolean allowTransfer;
	/**
	 * Stays null until set, not empty.
	 */
	private List<WFDecisionOption> decisionOptions;
	/**
	 * Kept apart from the taskListeners that WFAuditTask adds.
	 */
	private List<WFListener> executionListeners;

	public boolean isAllowTransfer() {
		return allowTransfer;
	}

	public void setAllowTransfer(boolean allowTransfer) {
		this.allowTransfer = allowTransfer;
	}

	public List<WFDecisionOption> getDecisionOptions() {
		return decisionOptions;
	}

	public void setDecisionOptions(List<WFDecisionOption> decisionOptions) {
		this.decisionOptions = decisionOptions;
	}

	public List<WFListener> getExecutionListeners() {
		return executionListeners;
	}

	public void setExecutionListeners(List<WFListener> executionListeners) {
		this.executionListeners = executionListeners;
	}

}

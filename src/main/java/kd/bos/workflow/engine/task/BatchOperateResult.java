package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation on several tasks: how many succeeded and failed, the summary message and
 * one result per task.
 */
public class BatchOperateResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int sucessCount;
	private int failedCount;
	private String validateMsg;
	private List<OperateResult> operateResults = new ArrayList<>();

	public int getSucessCount() {
		return sucessCount;
	}

	public void setSucessCount(int sucessCount) {
		this.sucessCount = sucessCount;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public void setFailedCount(int failedCount) {
		this.failedCount = failedCount;
	}

	public String getValidateMsg() {
		return validateMsg;
	}

	public void setValidateMsg(String validateMsg) {
		this.validateMsg = validateMsg;
	}

	public List<OperateResult> getOperateResults() {
		return operateResults;
	}

	public void setOperateResults(List<OperateResult> operateResults) {
		this.operateResults = operateResults;
	}

	@Override
	public String toString() {
		return "BatchOperateResult [sucessCount=" + sucessCount + ", failedCount=" + failedCount + ", validateMsg=" + validateMsg + ", operateResults=" + operateResults + "]";
	}

	/**
	 * The batch succeeded when no task failed.
	 */
	public boolean isSuccess() {
		return failedCount == 0;
	}

}

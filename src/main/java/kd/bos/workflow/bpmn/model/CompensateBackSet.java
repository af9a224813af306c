/*
 * Maps an error code to a node to go back to, with that node's display name and a retry flag;
 * clone copies all four fields into a new instance.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 补偿任务的任务回退设置
 */
public class CompensateBackSet extends BaseElement {
	private String errorCode;
	private String backNode;
	private String backNodeName;//回退节点名称
	private boolean retry;//是否重试

	

	public String getErrorCode() {
		return errorCode;
	}



	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}



	public String getBackNode() {
		return backNode;
	}



	public void setBackNode(String backNode) {
		this.backNode = backNode;
	}



	public boolean isRetry() {
		return retry;
	}



	public void setRetry(boolean retry) {
		this.retry = retry;
	}



	public String getBackNodeName() {
		return backNodeName;
	}



	public void setBackNodeName(String backNodeName) {
		this.backNodeName = backNodeName;
	}



	/**
	 * Declared to return BaseElement, so callers such as CompensateEventDefinition.setValues cast
	 * the result back to CompensateBackSet.
	 */
	public BaseElement clone() {
		CompensateBackSet cbs = new CompensateBackSet();
		cbs.setBackNode(this.getBackNode());
		cbs.setErrorCode(this.getErrorCode());
		cbs.setRetry(this.isRetry());
		cbs.setBackNodeName(this.getBackNodeName());
		return cbs;
	}

}

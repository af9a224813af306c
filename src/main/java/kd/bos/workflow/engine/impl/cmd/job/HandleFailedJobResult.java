package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;

/**
 * 重新处理失败作业的结果：另带成功的作业 id 与失败的"id:原因"列表。
 */
public class HandleFailedJobResult extends HandleResult {

	private static final long serialVersionUID = 1L;

	private List<String> successMsgList;
	private List<String> failMsgList;

	public List<String> getSuccessMsgList() {
		return successMsgList;
	}

	public void setSuccessMsgList(List<String> successMsgList) {
		this.successMsgList = successMsgList;
	}

	public List<String> getFailMsgList() {
		return failMsgList;
	}

	public void setFailMsgList(List<String> failMsgList) {
		this.failMsgList = failMsgList;
	}

}

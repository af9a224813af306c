package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

/**
 * 批量处理的结果：成功数、失败数与（最后一个）失败原因。
 */
public class HandleResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int successed;
	private int failed;
	private String reason;

	public int getSuccessed() {
		return successed;
	}

	public void setSuccessed(int successed) {
		this.successed = successed;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

}

/*
 * Three job failure policies, each carrying a lowercase string code returned by getCode().
 */
package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * 作业失败后的处理方式：按间隔重试、立即重发、不再重试（终止）。
 */
public enum RetryType {

	RETRY("retry"),
	IMMEDIATELY("immediately"),
	TERMINATE("terminate");

	private final String code;

	RetryType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}

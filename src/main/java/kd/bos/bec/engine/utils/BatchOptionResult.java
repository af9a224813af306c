/*
 * Mutable result of a batch operation: success and failure counts, per-item message lists of type
 * T and a summary message. Every setter returns this, so calls chain, e.g. new
 * BatchOptionResult<String>().setSuccessCount(3).setFailCount(1).setMsg(text). The counts are
 * stored independently of the lists, and nothing keeps them in step.
 */
package kd.bos.bec.engine.utils;

import java.util.List;

public class BatchOptionResult<T>{

	/**
	 * Set only through setSuccessCount and setFailCount; they are not computed from the list
	 * sizes.
	 */
	private int successCount;
	private int failCount;

	/**
	 * 成功消息
	 */
	private List<T> successMsgList;
	/**
	 * 失败消息
	 */
	private List<T> failMsgList;

	private String msg;

	public int getSuccessCount() {
		return successCount;
	}

	public BatchOptionResult<T> setSuccessCount(int successCount) {
		this.successCount = successCount;
		return this;
	}

	public int getFailCount() {
		return failCount;
	}

	public BatchOptionResult<T> setFailCount(int failCount) {
		this.failCount = failCount;
		return this;
	}

	public List<T> getSuccessMsgList() {
		return successMsgList;
	}

	public BatchOptionResult<T> setSuccessMsgList(List<T> successMsgList) {
		this.successMsgList = successMsgList;
		return this;
	}

	public List<T> getFailMsgList() {
		return failMsgList;
	}


	public BatchOptionResult<T> setFailMsgList(List<T> failMsgList) {
		this.failMsgList = failMsgList;
		return this;
	}

	public String getMsg() {
		return msg;
	}

	public BatchOptionResult<T> setMsg(String msg) {
		this.msg = msg;
		return this;
	}
}

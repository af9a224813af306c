/*
 * Timeout exception whose cause carries a localized thread-timeout message and whose error code is
 * the platform request-timeout code. All arguments go to that code, and it is never retried.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;

/**
 * 请求超时的异常
 */
public class WFRequestTimeoutException extends WFEngineException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param args
	 */
	public WFRequestTimeoutException(Object... args) {
		super(new Exception(ResManager.loadKDString("线程超时，自动挂起。", "ExecuteAsyncRunnable_1", "bos-wf-engine")), BosErrorCode.govRequestTimeout, args);
	}
	
	public boolean needsRetry() {
		return false;
	}

}

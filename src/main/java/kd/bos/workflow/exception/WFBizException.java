/*
 * Treats a business exception as retryable only when its error code or message matches a
 * whitelist. ExceptionUtil extracts the code and message. The codes are two built-in values plus
 * configured ones. The messages come only from configuration. The whitelists are rebuilt from
 * configuration on every needsRetry call.
 */
package kd.bos.workflow.exception;

import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class WFBizException extends WFEngineException {
	
	private static final long serialVersionUID = 3031460542939107839L;
	
	public WFBizException(Throwable exception, ErrorCode errorCode, Object... args) {
		super(exception, errorCode, args);
		this.type = WFEngineException.EXCEPTION_TYPE_BUSINESS;
		this.solution = Solution.BIZ.getDesc();
	}

	@Override
	public boolean needsRetry() {
		BizErrorInfo errorInfo = ExceptionUtil.getBizErrorCodeAndMsg(this);
		// With neither a code nor a message there is nothing to match, so the exception is not
		// retried.
		if (WfUtils.isEmpty(errorInfo.getErrCode()) && WfUtils.isEmpty(errorInfo.getErrMsg())) {
			return false;
		}
		
		String errMsg = errorInfo.getErrMsg();
		String errCode = errorInfo.getErrCode();
		boolean matchWhileList = false;
		if (WfUtils.isNotEmpty(errCode)) {
			// Matches by substring, so errCode "x_datamutex_lock" matches "datamutex".
			matchWhileList = getWhileListCodes().stream().anyMatch(e -> errCode.contains(e));
		}
		// The message whitelist is checked only when the code did not match.
		if (!matchWhileList) {
			if (WfUtils.isNotEmpty(errMsg)) {
				matchWhileList = getWhileListErrorMsg().stream().anyMatch(e -> errMsg.contains(e));
			}
		}
		
		return matchWhileList;
	}
	
	private Set<String> getWhileListErrorMsg() {
		Set<String> whileListErrorMsg = new HashSet<String>();
		String errMsgs = WfConfigurationUtil.getRetryErrorMsgs();
		if (WfUtils.isNotEmpty(errMsgs)) {
			// Configured messages are separated by "#", not by the comma used for codes.
			whileListErrorMsg.addAll(WfUtils.stringToStringCollection(errMsgs, "#"));
		}
		
		return whileListErrorMsg;
	}
	
	private Set<String> getWhileListCodes() {
		Set<String> whileListCodes = new HashSet<String>();
		
		// 内置的错误码
		whileListCodes.add("datamutex");
		// Any code containing this also contains "datamutex", so the substring check already
		// covers it.
		whileListCodes.add("writeback_datamutex");
		
		// 外置配置的错误码
		String retryErrCodes = WfConfigurationUtil.getRetryErrorCodes();
		if (WfUtils.isNotEmpty(retryErrCodes)) {
			whileListCodes.addAll(WfUtils.stringToStringCollection(retryErrCodes, ","));
		}
		return whileListCodes;
	}
}

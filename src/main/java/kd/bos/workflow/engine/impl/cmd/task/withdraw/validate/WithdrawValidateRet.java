/*
 * Serializable result of a withdraw validation, holding a flag and an error text; both are set in
 * the constructor and can be changed later through setters.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.io.Serializable;

/**
 * Whether a withdraw may go on, and why not.
 */
public class WithdrawValidateRet implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String errorInfo;

	public WithdrawValidateRet(boolean success, String errorInfo) {
		this.success = success;
		this.errorInfo = errorInfo;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	@Override
	public String toString() {
		return "WithdrawValidateRet [success=" + success + ", errorInfo=" + errorInfo + "]";
	}

}

/* Stand-in for the host platform: an error an operation reports: code, level, title and text. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

	private String errorCode;
	private ErrorLevel level = ErrorLevel.Error;
	private String title;
	private String message;

	public OperateErrorInfo() {
	}

	public OperateErrorInfo(String errorCode, ErrorLevel level, String title, String message) {
		this.errorCode = errorCode;
		this.level = level;
		this.title = title;
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getMessage() {
		return message;
	}
}

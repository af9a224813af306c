/* Stand-in for the host platform: the result an open-API service hands back (success flag, error code, message, data). */
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String errorCode;
	private String message;
	private Object data;

	public static ApiResult success(Object data) {
		ApiResult r = new ApiResult();
		r.success = true;
		r.errorCode = "0";
		r.data = data;
		return r;
	}

	public static ApiResult fail(String message) {
		return fail(message, null);
	}

	public static ApiResult fail(String message, String errorCode) {
		ApiResult r = new ApiResult();
		r.errorCode = errorCode;
		r.message = message;
		return r;
	}

	public static ApiResult ex(Throwable e) {
		return fail(e.getMessage(), null);
	}

	public boolean getSuccess() {
		return success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}

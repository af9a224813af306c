/* Stand-in for the host platform: the result an open-API method returns. */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

	private boolean status;
	private String errorCode;
	private String message;
	private T data;

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}


	public static <T> CustomApiResult<T> success(T data) {
		CustomApiResult<T> result = new CustomApiResult<>();
		result.setStatus(true);
		result.setData(data);
		return result;
	}

	public static <T> CustomApiResult<T> fail(String errorCode, String message) {
		CustomApiResult<T> result = new CustomApiResult<>();
		result.setStatus(false);
		result.setErrorCode(errorCode);
		result.setMessage(message);
		return result;
	}
}

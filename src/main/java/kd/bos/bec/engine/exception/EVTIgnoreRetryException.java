package kd.bos.bec.engine.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.workflow.exception.WFEngineException;

/**
* @Description:事件忽略重试异常
*/
public class EVTIgnoreRetryException extends WFEngineException {

	private static final long serialVersionUID = 3984470983690946524L;
	
	//是否做处理
	private boolean ifDothing;

	/**
	 * 构造器
	 *
	 * @param cause
	 *            原始异常
	 * @param errorCode
	 *            错误编码
	 * @param parameters
	 *            参数
	 */
	public EVTIgnoreRetryException(Throwable cause, ErrorCode errorCode, Object... parameters) {
		super(cause, errorCode, parameters);
	}
	
	/**
	 * 构造器
	 *
	 * @param ifDothing
	 *            是否做处理
	 * @param cause
	 *            原始异常
	 * @param errorCode
	 *            错误编码
	 * @param parameters
	 *            参数
	 */
	public EVTIgnoreRetryException(boolean ifDothing,Throwable cause, ErrorCode errorCode, Object... parameters) {
		// The flag defaults to false through the other constructor; only this one and the setter
		// can set it.
		super(cause, errorCode, parameters);
		this.ifDothing = ifDothing;
	}

	/**
	 * Read by whoever catches this exception to decide whether to act on it; nothing in this class
	 * uses the flag.
	 */
	public boolean isIfDothing() {
		return ifDothing;
	}

	public void setIfDothing(boolean ifDothing) {
		this.ifDothing = ifDothing;
	}
	
}

/*
 * A serializable holder describing how a job failure is handled: the error code, a retry type
 * matching a RetryType code, the interval value and its unit, and the retry count.
 * DefaultFailedJobCommandFactory reads the retry type to choose the failure command.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.io.Serializable;

public class ErrorHandlerStrategy implements Serializable {

	private static final long serialVersionUID = 1489623238085974546L;

	private String errorCode;

	/**
	 * The value is compared against RetryType codes such as IMMEDIATELY and TERMINATE.
	 */
	private String retryType;//RetryType对应值

	private int intervalVal;//间隔数值

	private int retries;//重试次数

	/**
	 * The value is -1 until it is set explicitly. The no-argument and four-argument constructors
	 * leave it at -1.
	 */
	private int calType = -1;// 间隔单位

	public ErrorHandlerStrategy() {

	}

	/**
	 * This constructor leaves the interval unit at its -1 default.
	 */
	public ErrorHandlerStrategy(String errorCode, String retryType, int intervalVal, int retries) {
		this.errorCode = errorCode;
		this.retryType = retryType;
		this.intervalVal = intervalVal;
		this.retries = retries;
	}

	/**
	 * This constructor also sets the interval unit, and unlike the four-argument form, it takes
	 * that unit before the interval value.
	 */
	public ErrorHandlerStrategy(String errorCode, String retryType, int calType, int intervalVal, int retries) {
		this.errorCode = errorCode;
		this.retryType = retryType;
		this.calType = calType;
		this.intervalVal = intervalVal;
		this.retries = retries;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getRetryType() {
		return retryType;
	}

	public void setRetryType(String retryType) {
		this.retryType = retryType;
	}

	public int getIntervalVal() {
		return intervalVal;
	}

	public void setIntervalVal(int intervalVal) {
		this.intervalVal = intervalVal;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getCalType() {
		return calType;
	}

	public void setCalType(int calType) {
		this.calType = calType;
	}

}

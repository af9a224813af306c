/*
 * Declares the dead-letter event job: error code, type and solution, the exception stack message,
 * and the locale-aware subject, entrabillname, keyversion and element name, on top of the shared
 * event job fields.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.ILocaleString;

/**
 *  死信数据实
 */
public interface EvtDeadLetterJobEntity extends  AbstractEvtJobEntity{


	public String getErrorCode();

	public void setErrorCode(String errorCode) ;




	public String getErrorType();

	public void setErrorType(String errorType);



	public String getSolution();

	public void setSolution(String solution);

	public void setExceptionStackMessage(String exceptionStackMessage);
 	 
	/**
	 * The exception stacktrace (in case an exception occurred when executing
	 * the job).
	 */
	public String getExceptionStackMessage();

	/**
	 * 标题
	 * @param subject
	 */
	public void setSubject(ILocaleString subject);


	/**
	 * 标题
	 */
	public ILocaleString getSubject();

	public void setEntrabillname(ILocaleString entrabillname) ;

	public ILocaleString getEntrabillname() ;


	public void setKeyversion(ILocaleString keyversion);

	public ILocaleString getKeyversion();

	/**
	 * Localized values are passed as ILocaleString, not as plain strings.
	 */
	public ILocaleString getElementName();

	public void setElementName(ILocaleString elementName);


}

/*
 * Extends the workflow job contract with the fields kept for a job that has been moved aside after
 * failing: error code, type and suggested solution, exception stack text, and localized
 * descriptive texts (subject, bill name, key version, element name), plus organisation unit, org
 * view and process type. The constants are the property keys DeadLetterJobEntityImpl reads and
 * writes on its DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.ILocaleString;

public abstract interface DeadLetterJobEntity
  extends AbstractWfJobEntity
{
  /**
   * The constant's name differs from its key value; accessors use the value
   * "exceptionStackMessage".
   */
  public static final String EXCEPTIONSTACKTRACE = "exceptionStackMessage";
  public static final String ERRORCODE = "errorCode";
  public static final String ERRORTYPE = "errorType";
  public static final String SOLUTION = "solution";
  public static final String SUBJECT = "subject";
  public static final String ENTRABILLNAME = "entrabillname";
  public static final String KEYVERSION = "keyversion";
  public static final String ELEMENTNAME = "elementName";
  public static final String ORGUNITID = "orgUnitId";
  /**
   * Key is all lower case, unlike the matching getOrgViewId accessor name.
   */
  public static final String ORGVIEWID = "orgviewid";
  public static final String PROCESSTYPE = "processtype";
  
  public abstract String getErrorCode();
  
  public abstract void setErrorCode(String paramString);
  
  public abstract String getErrorType();
  
  public abstract void setErrorType(String paramString);
  
  public abstract String getSolution();
  
  public abstract void setSolution(String paramString);
  
  public abstract void setExceptionStackMessage(String paramString);
  
  public abstract String getExceptionStackMessage();
  
  /**
   * DeadLetterJobEntityImpl shortens the subject before storing it; the other locale-string
   * setters store the value unchanged.
   */
  public abstract void setSubject(ILocaleString paramILocaleString);
  
  public abstract ILocaleString getSubject();
  
  public abstract void setEntrabillname(ILocaleString paramILocaleString);
  
  public abstract ILocaleString getEntrabillname();
  
  public abstract void setKeyversion(ILocaleString paramILocaleString);
  
  public abstract ILocaleString getKeyversion();
  
  public abstract ILocaleString getElementName();
  
  public abstract void setElementName(ILocaleString paramILocaleString);
  
  public abstract Long getOrgUnitId();
  
  public abstract void setOrgUnitId(Long paramLong);
  
  public abstract String getOrgViewId();
  
  public abstract void setOrgViewId(String paramString);
  
  public abstract String getProcessType();
  
  public abstract void setProcessType(String paramString);
}

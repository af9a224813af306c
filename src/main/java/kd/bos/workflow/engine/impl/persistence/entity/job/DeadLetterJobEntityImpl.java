/*
 * Stores dead-letter job data in a DynamicObject, adding error details, localized descriptions and
 * organisation fields to the base job properties. The String constructor creates a fresh
 * DynamicObject from entity metadata looked up by a type name, and that name also overrides
 * getDynObjTypeName when non-empty. getPersistentState extends the base map with error and
 * description fields. The exception stack text is reachable through two accessor pairs that share
 * one property key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.WfUtils;

public class DeadLetterJobEntityImpl
  extends AbstractWfJobEntityImpl
  implements DeadLetterJobEntity
{
  private static final long serialVersionUID = 1L;
  /**
   * Set only by the String constructor; when empty, getDynObjTypeName falls back to the inherited
   * name.
   */
  private String dynObjTypeName;
  
  public DeadLetterJobEntityImpl() {}
  
  /**
   * The field must be assigned before getDynObjTypeName is called, since that method reads it. If
   * the metadata lookup or creation throws, the error is only logged and dynamicObject is left as
   * it was, so later accessors may fail.
   */
  public DeadLetterJobEntityImpl(String dynObjTypeName)
  {
    this.dynObjTypeName = dynObjTypeName;
    try
    {
      DynamicObjectType type = EntityMetadataCache.getDataEntityType(getDynObjTypeName());
      this.dynamicObject = new DynamicObject(type);
    }
    catch (Exception e)
    {
      logger.info(e.getMessage());
    }
  }
  
  /**
   * Returns the constructor-supplied name when WfUtils.isNotEmpty accepts it, otherwise the
   * inherited type name.
   */
  public String getDynObjTypeName()
  {
    if (WfUtils.isNotEmpty(this.dynObjTypeName)) {
      return this.dynObjTypeName;
    }
    return super.getDynObjTypeName();
  }
  
  public DeadLetterJobEntityImpl(DynamicObject dynamicObject)
  {
    super(dynamicObject);
  }
  
  /**
   * Adds eight keys to the base map; org unit, org view and process type are not included.
   */
  public Object getPersistentState()
  {
    Map<String, Object> persistentState = (Map)super.getPersistentState();
    persistentState.put("errorCode", getErrorCode());
    persistentState.put("errorType", getErrorType());
    persistentState.put("solution", getSolution());
    persistentState.put("exceptionStackMessage", getExceptionStackMessage());
    persistentState.put("subject", getSubject());
    persistentState.put("entrabillname", getEntrabillname());
    persistentState.put("keyversion", getKeyversion());
    persistentState.put("elementName", getElementName());
    return persistentState;
  }
  
  public String toString()
  {
    return "DeadLetterJobEntity [id=" + getId() + "]";
  }
  
  /**
   * Reads the same "exceptionStackMessage" key as getExceptionStackMessage, so either pair sees
   * values written by the other.
   */
  @SimplePropertyAttribute(name="exceptionStackMessage")
  public String getExceptionStacktrace()
  {
    return this.dynamicObject.getString("exceptionStackMessage");
  }
  
  public void setExceptionStacktrace(String exception)
  {
    this.dynamicObject.set("exceptionStackMessage", exception);
  }
  
  @SimplePropertyAttribute(name="errorCode")
  public String getErrorCode()
  {
    return this.dynamicObject.getString("errorCode");
  }
  
  public void setErrorCode(String errorCode)
  {
    this.dynamicObject.set("errorCode", errorCode);
  }
  
  @SimplePropertyAttribute(name="errorType")
  public String getErrorType()
  {
    return this.dynamicObject.getString("errorType");
  }
  
  public void setErrorType(String errorType)
  {
    this.dynamicObject.set("errorType", errorType);
  }
  
  @SimplePropertyAttribute(name="solution")
  public String getSolution()
  {
    return this.dynamicObject.getString("solution");
  }
  
  public void setSolution(String solution)
  {
    this.dynamicObject.set("solution", solution);
  }
  
  @SimplePropertyAttribute(name="exceptionStackMessage")
  public String getExceptionStackMessage()
  {
    return this.dynamicObject.getString("exceptionStackMessage");
  }
  
  public void setExceptionStackMessage(String exceptionStackMessage)
  {
    this.dynamicObject.set("exceptionStackMessage", exceptionStackMessage);
  }
  
  /**
   * The value passes through WfUtils.subILocaleString with 1900 before storing, so reading it back
   * may not return the argument as given.
   */
  public void setSubject(ILocaleString subject)
  {
    this.dynamicObject.set("subject", WfUtils.subILocaleString(subject, 1900));
  }
  
  @SimplePropertyAttribute(name="subject")
  public ILocaleString getSubject()
  {
    return this.dynamicObject.getLocaleString("subject");
  }
  
  public void setEntrabillname(ILocaleString entrabillname)
  {
    this.dynamicObject.set("entrabillname", entrabillname);
  }
  
  @SimplePropertyAttribute(name="entrabillname")
  public ILocaleString getEntrabillname()
  {
    return this.dynamicObject.getLocaleString("entrabillname");
  }
  
  public void setKeyversion(ILocaleString keyversion)
  {
    this.dynamicObject.set("keyversion", keyversion);
  }
  
  @SimplePropertyAttribute(name="keyversion")
  public ILocaleString getKeyversion()
  {
    return this.dynamicObject.getLocaleString("keyversion");
  }
  
  @SimplePropertyAttribute(name="elementName")
  public ILocaleString getElementName()
  {
    return this.dynamicObject.getLocaleString("elementName");
  }
  
  public void setElementName(ILocaleString elementName)
  {
    this.dynamicObject.set("elementName", elementName);
  }
  
  /**
   * Boxes the stored long without normalizeId, unlike the base class's id getters.
   */
  @SimplePropertyAttribute(name="orgUnitId")
  public Long getOrgUnitId()
  {
    return Long.valueOf(this.dynamicObject.getLong("orgUnitId"));
  }
  
  public void setOrgUnitId(Long orgUnitId)
  {
    this.dynamicObject.set("orgUnitId", orgUnitId);
  }
  
  @SimplePropertyAttribute(name="orgviewid")
  public String getOrgViewId()
  {
    return this.dynamicObject.getString("orgviewid");
  }
  
  public void setOrgViewId(String orgViewId)
  {
    this.dynamicObject.set("orgviewid", orgViewId);
  }
  
  @SimplePropertyAttribute(name="processtype")
  public String getProcessType()
  {
    return this.dynamicObject.getString("processtype");
  }
  
  public void setProcessType(String processType)
  {
    this.dynamicObject.set("processtype", processType);
  }
}

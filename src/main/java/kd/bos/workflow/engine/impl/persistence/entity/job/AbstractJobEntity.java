/*
 * Declares the contract for persisted job records: a Job that is also an Entity, with setters and
 * extra accessors for the job's execution link, retry count, scheduling, handler and trace fields.
 * The string constants are the property keys on the record; AbstractJobEntityImpl reads and writes
 * its backing DynamicObject under these exact spellings and also uses them as keys in its
 * persistent-state map. Implementations keep some members, such as max iterations and end date,
 * outside the stored record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.Job;

public abstract interface AbstractJobEntity
  extends Job, Entity
{
  /**
   * Each constant must match its property name in the entity metadata character for character,
   * since accessors look properties up by this string.
   */
  public static final String DUEDATE = "duedate";
  public static final String EXECUTIONID = "executionId";
  public static final String RETRIES = "retries";
  public static final String PROCESSINSTANCEID = "processInstanceId";
  public static final String EXCLUSIVE = "exclusive";
  public static final String PROCESSDEFINITIONID = "processDefinitionId";
  public static final String REPEAT = "repeat";
  public static final String JOBHANDLERTYPE = "jobHandlerType";
  public static final String JOBHANDLERCONFIGURATION = "jobHandlerConfiguration";
  public static final String JOBTYPE = "jobType";
  public static final String ENTITYNUMBER = "entityNumber";
  public static final String BUSINESSKEY = "businessKey";
  public static final String OPERATION = "operation";
  public static final String EXCEPTIONMESSAGE = "exceptionMessage";
  public static final String ELEMENTID = "elementId";
  /**
   * Keys are not uniformly camel-cased ("srcjobid", "biztraceno" against "rootTraceNo"), so copy
   * them exactly rather than deriving them from getter names.
   */
  public static final String SRCJOBID = "srcjobid";
  public static final String ROOTTRACENO = "rootTraceNo";
  public static final String BIZTRACENO = "biztraceno";
  
  /**
   * In AbstractJobEntityImpl this copies the execution, process instance and process definition
   * ids from the argument rather than keeping the object.
   */
  public abstract void setExecution(ExecutionEntity paramExecutionEntity);
  
  public abstract void setDuedate(Date paramDate);
  
  public abstract void setExecutionId(Long paramLong);
  
  public abstract void setRetries(int paramInt);
  
  public abstract void setProcessInstanceId(Long paramLong);
  
  public abstract void setExclusive(boolean paramBoolean);
  
  public abstract void setProcessDefinitionId(Long paramLong);
  
  public abstract void setJobHandlerType(String paramString);
  
  public abstract void setJobHandlerConfiguration(String paramString);
  
  public abstract void setJobType(String paramString);
  
  public abstract String getRepeat();
  
  /**
   * AbstractJobEntityImpl holds this in a plain field, so it is not written to the DynamicObject.
   */
  public abstract int getMaxIterations();
  
  public abstract void setMaxIterations(int paramInt);
  
  public abstract void setRepeat(String paramString);
  
  /**
   * Like max iterations, AbstractJobEntityImpl keeps the end date in a field rather than in the
   * stored record.
   */
  public abstract Date getEndDate();
  
  public abstract void setEndDate(Date paramDate);
  
  public abstract void setExceptionMessage(String paramString);
  
  public abstract void setEntityNumber(String paramString);
  
  public abstract String getEntityNumber();
  
  /**
   * Returns a primitive long, unlike the boxed Long ids above.
   */
  public abstract long getSrcJobId();
  
  public abstract void setSrcJobId(long paramLong);
  
  public abstract String getRootTraceNo();
  
  public abstract void setRootTraceNo(String paramString);
  
  public abstract String getBizTraceNo();
  
  public abstract void setBizTraceNo(String paramString);
}

/*
 * Implements the shared job record on top of a DynamicObject: most getters and setters read and
 * write one property each under the key constants from AbstractJobEntity, while the execution
 * reference, executor server, end date, max iterations, sub-app number and queue name live only in
 * fields. A job whose jobType is "event" is treated as unbound, and its execution, process
 * instance and process definition ids read as 0 and getExecution returns null. getPersistentState
 * collects a subset of properties into a map that DeadLetterJobEntityImpl extends. getExecution
 * lazily loads the execution through the current command context and caches it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public abstract class AbstractJobEntityImpl
  extends AbstractEntity
  implements AbstractJobEntity, Serializable
{
  protected static Log logger = LogFactory.getLog(AbstractJobEntityImpl.class);
  private static final long serialVersionUID = 1L;
  private static final String EVENT = "event";
  /**
   * Cache filled only by getExecution; setExecution copies ids but leaves this field as it is.
   */
  protected ExecutionEntity execution;
  /**
   * The next fields are held in memory only and are neither written to the DynamicObject nor
   * included in the persistent-state map.
   */
  protected String executorServer;
  protected Date endDate;
  private int maxIterations;
  protected String appNumForSubApp;
  protected String queueName;
  
  public String getAppNumForSubApp()
  {
    return this.appNumForSubApp;
  }
  
  public void setAppNumForSubApp(String appNumForSubApp)
  {
    this.appNumForSubApp = appNumForSubApp;
  }
  
  public String getQueueName()
  {
    return this.queueName;
  }
  
  public void setQueueName(String queueName)
  {
    this.queueName = queueName;
  }
  
  public AbstractJobEntityImpl() {}
  
  public AbstractJobEntityImpl(DynamicObject dynamicObject)
  {
    super(dynamicObject);
  }
  
  /**
   * Builds a new map on each call from nine properties; retries, due date, exclusive, exception
   * message, element id and the trace numbers are not part of it. Subclasses cast the result to
   * Map and add their own keys, so it must stay a mutable Map.
   */
  public Object getPersistentState()
  {
    Map<String, Object> persistentState = new HashMap();
    persistentState.put("executionId", getExecutionId());
    persistentState.put("processInstanceId", getProcessInstanceId());
    persistentState.put("processDefinitionId", getProcessDefinitionId());
    persistentState.put("businessKey", getBusinessKey());
    persistentState.put("operation", getOperation());
    persistentState.put("repeat", getRepeat());
    persistentState.put("jobHandlerType", getJobHandlerType());
    persistentState.put("jobHandlerConfiguration", getJobHandlerConfiguration());
    persistentState.put("entityNumber", getEntityNumber());
    return persistentState;
  }
  
  /**
   * Only ids are copied, so a later getExecution loads the execution by id instead of returning
   * this argument. A null argument throws on the first call.
   */
  public void setExecution(ExecutionEntity execution)
  {
    setExecutionId(execution.getId());
    setProcessInstanceId(execution.getProcessInstanceId());
    setProcessDefinitionId(execution.getProcessDefinitionId());
  }
  
  @SimplePropertyAttribute(name="duedate")
  public Date getDuedate()
  {
    return this.dynamicObject.getDate("duedate");
  }
  
  public void setDuedate(Date duedate)
  {
    this.dynamicObject.set("duedate", duedate);
  }
  
  /**
   * For a job of type "event" this returns 0 whatever is stored, e.g. stored 1001 with jobType
   * "event" gives 0; any other type returns the stored value passed through normalizeId.
   */
  @SimplePropertyAttribute(name="executionId")
  public Long getExecutionId()
  {
    String type = getJobType();
    // event jobs are not bound to an execution
    if ("event".equals(type)) {
      return Long.valueOf(0L);
    }
    return normalizeId(Long.valueOf(this.dynamicObject.getLong("executionId")));
  }
  
  public void setExecutionId(Long executionId)
  {
    this.dynamicObject.set("executionId", executionId);
  }
  
  @SimplePropertyAttribute(name="retries")
  public int getRetries()
  {
    // Any exception from the read is logged at info level and 0 is returned, so a failed read
    // looks the same as zero retries left.
    try
    {
      return this.dynamicObject.getInt("retries");
    }
    catch (Exception e)
    {
      logger.info(e.getMessage());
    }
    return 0;
  }
  
  /**
   * A failing write is logged and swallowed, leaving the previous value in place without telling
   * the caller.
   */
  public void setRetries(int retries)
  {
    try
    {
      this.dynamicObject.set("retries", Integer.valueOf(retries));
    }
    catch (Exception e)
    {
      logger.error(e.getMessage());
    }
  }
  
  @SimplePropertyAttribute(name="processInstanceId")
  public Long getProcessInstanceId()
  {
    // Same event-type rule as getExecutionId.
    String type = getJobType();
    if ("event".equals(type)) {
      return Long.valueOf(0L);
    }
    return normalizeId(Long.valueOf(this.dynamicObject.getLong("processInstanceId")));
  }
  
  public void setProcessInstanceId(Long processInstanceId)
  {
    this.dynamicObject.set("processInstanceId", processInstanceId);
  }
  
  @SimplePropertyAttribute(name="exclusive")
  public boolean isExclusive()
  {
    return this.dynamicObject.getBoolean("exclusive");
  }
  
  public void setExclusive(boolean isExclusive)
  {
    this.dynamicObject.set("exclusive", Boolean.valueOf(isExclusive));
  }
  
  @SimplePropertyAttribute(name="processDefinitionId")
  public Long getProcessDefinitionId()
  {
    // Same event-type rule as getExecutionId.
    String type = getJobType();
    if ("event".equals(type)) {
      return Long.valueOf(0L);
    }
    return normalizeId(Long.valueOf(this.dynamicObject.getLong("processDefinitionId")));
  }
  
  public void setProcessDefinitionId(Long processDefinitionId)
  {
    this.dynamicObject.set("processDefinitionId", processDefinitionId);
  }
  
  @SimplePropertyAttribute(name="repeat")
  public String getRepeat()
  {
    return this.dynamicObject.getString("repeat");
  }
  
  public void setRepeat(String repeat)
  {
    this.dynamicObject.set("repeat", repeat);
  }
  
  /**
   * Field-backed, so it is not stored with the DynamicObject properties.
   */
  public Date getEndDate()
  {
    return this.endDate;
  }
  
  public void setEndDate(Date endDate)
  {
    this.endDate = endDate;
  }
  
  @SimplePropertyAttribute(name="jobHandlerType")
  public String getJobHandlerType()
  {
    return this.dynamicObject.getString("jobHandlerType");
  }
  
  public void setJobHandlerType(String jobHandlerType)
  {
    this.dynamicObject.set("jobHandlerType", jobHandlerType);
  }
  
  @SimplePropertyAttribute(name="jobHandlerConfiguration")
  public String getJobHandlerConfiguration()
  {
    return this.dynamicObject.getString("jobHandlerConfiguration");
  }
  
  public void setJobHandlerConfiguration(String jobHandlerConfiguration)
  {
    this.dynamicObject.set("jobHandlerConfiguration", jobHandlerConfiguration);
  }
  
  @SimplePropertyAttribute(name="jobType")
  public String getJobType()
  {
    return this.dynamicObject.getString("jobType");
  }
  
  public void setJobType(String jobType)
  {
    this.dynamicObject.set("jobType", jobType);
  }
  
  /**
   * Field-backed, not stored with the record.
   */
  public int getMaxIterations()
  {
    return this.maxIterations;
  }
  
  public void setMaxIterations(int maxIterations)
  {
    this.maxIterations = maxIterations;
  }
  
  @SimplePropertyAttribute(name="entityNumber")
  public String getEntityNumber()
  {
    return this.dynamicObject.getString("entityNumber");
  }
  
  public void setEntityNumber(String entityNumber)
  {
    this.dynamicObject.set("entityNumber", entityNumber);
  }
  
  @SimplePropertyAttribute(name="exceptionMessage")
  public String getExceptionMessage()
  {
    return this.dynamicObject.getString("exceptionMessage");
  }
  
  public void setExceptionMessage(String exceptionMessage)
  {
    this.dynamicObject.set("exceptionMessage", exceptionMessage);
  }
  
  @SimplePropertyAttribute(name="businessKey")
  public String getBusinessKey()
  {
    return this.dynamicObject.getString("businessKey");
  }
  
  public void setBusinessKey(String businessKey)
  {
    this.dynamicObject.set("businessKey", businessKey);
  }
  
  @SimplePropertyAttribute(name="operation")
  public String getOperation()
  {
    return this.dynamicObject.getString("operation");
  }
  
  public void setOperation(String operation)
  {
    this.dynamicObject.set("operation", operation);
  }
  
  @SimplePropertyAttribute(name="elementId")
  public String getElementId()
  {
    return this.dynamicObject.getString("elementId");
  }
  
  public void setElementId(String elementId)
  {
    this.dynamicObject.set("elementId", elementId);
  }
  
  @SimplePropertyAttribute(name="srcjobid")
  public long getSrcJobId()
  {
    return this.dynamicObject.getLong("srcjobid");
  }
  
  public void setSrcJobId(long srcJobId)
  {
    this.dynamicObject.set("srcjobid", Long.valueOf(srcJobId));
  }
  
  @SimplePropertyAttribute(name="rootTraceNo")
  public String getRootTraceNo()
  {
    return this.dynamicObject.getString("rootTraceNo");
  }
  
  public void setRootTraceNo(String rootTraceNo)
  {
    this.dynamicObject.set("rootTraceNo", rootTraceNo);
  }
  
  /**
   * Returns null for "event" jobs. Otherwise it loads the execution by getExecutionId once and
   * caches it, so it needs an active command context on first call, and a later change of
   * executionId does not refresh the cached object.
   */
  public ExecutionEntity getExecution()
  {
    String type = getJobType();
    if ("event".equals(type)) {
      return null;
    }
    if (this.execution == null) {
      this.execution = Context.getCommandContext()
        .getExecutionEntityManager().findById(getExecutionId());
    }
    return this.execution;
  }
  
  public void setExecutorServer(String executorServer)
  {
    this.executorServer = executorServer;
  }
  
  public String getExecutorServer()
  {
    return this.executorServer;
  }
  
  @SimplePropertyAttribute(name="biztraceno")
  public String getBizTraceNo()
  {
    return this.dynamicObject.getString("biztraceno");
  }
  
  public void setBizTraceNo(String bizTraceNo)
  {
    this.dynamicObject.set("biztraceno", bizTraceNo);
  }
  
  /**
   * Uses the runtime class name, so each subclass prints its own name unless it overrides this.
   */
  public String toString()
  {
    return getClass().getName() + " [id=" + getId() + "]";
  }
}

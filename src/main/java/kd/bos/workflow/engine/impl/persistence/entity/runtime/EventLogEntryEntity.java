/*
 * Write side of an event log entry. It joins Entity, EventLogEntry and LogItemEntity, whose
 * getters the implementation overrides, and adds setters for them. It also adds get/set pairs for
 * the source job id, job type, trace number and element id. srcJobId is a primitive long, so it
 * cannot hold null.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.workflow.engine.event.EventLogEntry;
import kd.bos.workflow.engine.impl.log.entity.LogItemEntity;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface EventLogEntryEntity extends Entity, EventLogEntry, LogItemEntity {

    void setType(String type);

    void setProcessDefinitionId(Long processDefinitionId);

    void setProcessInstanceId(Long processInstanceId);

    void setExecutionId(Long executionId);

    void setTaskId(Long taskId);

    void setTimeStamp(Date timeStamp);

    void setUserId(Long userId);

    void setData(String data);

    void setJobId(Long jobId);

    void setBusinessKey(String busKey);

    public void setBillNo(String billNo);

    public void setProcessType(String processType);

    long getSrcJobId();

    void setSrcJobId(long srcJobId);

    String getJobType();

    void setJobType(String jobType);

    String getTraceNo();

    void setTraceNo(String traceNo);

    String getElementId();
    void setElementId(String elementId);
}

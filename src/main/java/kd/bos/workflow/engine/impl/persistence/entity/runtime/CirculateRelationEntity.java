/*
 * States the accessors of a circulate relation record: which bill, its bill number, its source
 * bill, trace number and description, where it happened in a process, the business event, status
 * and type, the process and business identifiers, and who created and last changed it. Status and
 * type are plain strings whose values are named in BillCirculateRelationConstants.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 主动流转关系实体。
 */
public interface CirculateRelationEntity extends Entity {
    String getEntityNumber();
    void setEntityNumber(String entityNumber);
    String getBusinessKey();
    void setBusinessKey(String businessKey);
    String getSourceBillId();
    void setSourceBillId(String sourceBillId);
    String getBizTraceNo();
    void setBizTraceNo(String bizTraceNo);
    Long getProcinstId();
    void setProcinstId(Long procinstId);
    Long getParentProcinstId();
    void setParentProcinstId(Long parentProcinstId);
    /**
     * Restates the getExecutionId inherited from Entity so that it sits beside its setter.
     */
    @Override
    Long getExecutionId();
    void setExecutionId(Long executionId);
    Long getActInstId();
    void setActInstId(Long actInstId);
    String getActivityId();
    void setActivityId(String activityId);
    Long getBizEventId();
    void setBizEventId(Long bizEventId);
    ILocaleString getBizTraceDesc();
    void setBizTraceDesc(ILocaleString bizTraceDesc);
    String getActivityType();
    void setActivityType(String activityType);
    String getBillNo();
    void setBillNo(String billNo);
    String getStatus();
    void setStatus(String status);
    String getType();
    void setType(String type);
    Long getCreatorId();
    void setCreatorId(Long creatorId);
    Long getModifierId();
    void setModifierId(Long modifierId);
    String getProcIdentifier();
    void setProcIdentifier(String procIdentifier);
    String getBizIdentifier();
    void setBizIdentifier(String bizIdentifier);
}

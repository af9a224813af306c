/*
 * Declares the fields of a compact history record for one process instance: instance and
 * definition ids as Long, plus business key, entity number, bill number, process type and
 * bizTraceNo as Strings, each with a getter and setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 历史流程资源宽表实体
 */
public interface HistoricProcCompactEntity extends Entity {

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBillNo();

    void setBillNo(String billNo);

    String getProcessType();

    void setProcessType(String processType);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);
}

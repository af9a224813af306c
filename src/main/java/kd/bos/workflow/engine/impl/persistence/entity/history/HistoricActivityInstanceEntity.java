/*
 * Declares the writable side of a historic activity instance: setters whose matching getters come
 * from the supertypes, plus the trace number, business key, entity number and bill number, which
 * have both a getter and a setter here. HistoricActivityInstanceEntityImpl implements all of it
 * over a DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricActivityInstance;

public interface HistoricActivityInstanceEntity extends HistoricActivityInstance, HistoricScopeInstanceEntity {

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    void setActivityType(String activityType);

    void setExecutionId(Long executionId);

    void setTaskId(Long taskId);

    void setCalledProcessInstanceId(Long callProcessInstanceId);

    void setAssigneeId(Long assigneeId);

    void setSourceElementId(Long sourceElementId);

    void setTargetElementId(Long targetElementId);

    void setParentTaskId(Long parentTaskId);

    void setAssignee(ILocaleString assignee);

    void setExecutionType(String executionType);

    void setSkipReason(ILocaleString skipReason);

    /**
     * step and level are primitive int, so unlike the Long id fields they cannot be set to null.
     */
    public void setStep(int step);

    void setCycle(String cycle);

    public void setLevel(int level);

    void setJoinFlag(String joinFlag);

    public void setForkPath(String forkPath);

    public String getBizTraceNo();

    public void setBizTraceNo(String bizTraceNo);

    String getBusinessKey();

    public void setBusinessKey(String businessKey);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    /**
     * get billno
     * 
     * @return billno
     */
    String getBillNo();

    /**
     * set bill no.
     */
    void setBillNo(String billNo);
}

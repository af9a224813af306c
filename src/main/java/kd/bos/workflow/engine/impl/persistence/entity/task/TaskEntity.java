/*
 * Declares the task contract used by the persistence layer. A single object is at once a variable
 * scope, a task, a delegate task, a stored entity and an AttributeModifyRecordWare, so the same
 * instance can go to condition evaluation and to storage. It adds accessors for execution and
 * process links, participants, display and state flags, bill and business data, captions and URLs.
 * In TaskCenterRuleEntityManagerImpl, an instance is passed to ConditionUtil, its id is part of
 * the condition key, and a transient variable is set on it and removed around evaluation.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.delegate.DelegateTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;
import kd.bos.workflow.engine.task.Task;

public interface TaskEntity extends VariableScope, Task, DelegateTask, Entity, AttributeModifyRecordWare {

    ExecutionEntity getExecution();

    /**
     * An execution can be linked either by id alone or by the ExecutionEntity object below;
     * getExecution returns the object form.
     */
    void setExecutionId(Long executionId);

    void setExecution(ExecutionEntity execution);

    List<IdentityLinkEntity> getIdentityLinks();

    void setExecutionVariables(Map<String, Object> executionVariables);

    void setProcessDefinitionId(Long processDefinitionId);

    void setEventName(String eventName);

    void setCurrentActivitiListener(ActivitiListener currentActivitiListener);

    /**
     * The process instance is typed as ExecutionEntity, the same type as the task's own execution.
     */
    ExecutionEntity getProcessInstance();

    void setProcessInstanceId(Long processInstanceId);

    String getSuspensionState();

    void setSuspensionState(String suspensionState);

    void setTaskDefinitionKey(String taskDefinitionKey);

    /**
     * Keyed by String name, with the stored variable instance entity as each value.
     */
    Map<String, VariableInstanceEntity> getVariableInstanceEntities();

    void forceUpdate();

    boolean isDeleted();

    void setDeleted(boolean deleted);

    Date getClaimTime();

    void setClaimTime(Date claimTime);

    void setEntityName(ILocaleString entityName);

    boolean isDisplay();

    /**
     * The starter id is a Long, but the sender id below is a String, so the two cannot be compared
     * without converting one.
     */
    Long getStarterId();

    String getSenderId();

    ILocaleString getEntityName();

    ILocaleString getSubject();

    void setExecutionType(String executionType);

    void setEntityNumber(String entityNumber);

    void setBusinessKey(String businessKey);

    String getBusinessKey();

    /**
     * Assignee and owner ids are boxed Long, so callers must allow for null.
     */
    Long getAssigneeId();

    Long getOwnerId();

    void setStarterId(Long starterId);

    void setSenderId(String senderId);

    void setDisplay(boolean display);

    String getEntityNumber();

    void setAssigneeId(Long assigneeId);

    void setOwnerId(Long ownerId);

    void setYzjGroupId(String yzjGroupId);

    String getYzjGroupId();

    String getProcessingPage();

    String getProcessingMobilePage();

    void setSenderName(ILocaleString senderName);

    /**
     * The parent is itself a TaskEntity, so tasks can link into a chain through
     * getParentTaskInstance.
     */
    void setParentTaskInstance(TaskEntity parentTask);

    TaskEntity getParentTaskInstance();

    void setStartName(ILocaleString startName);

    ILocaleString getStartName();

    void setStartNameFormat(ILocaleString startNameFormat);

    ILocaleString getStartNameFormat();

    void setSenderNameFormat(ILocaleString senderNameFormat);

    ILocaleString getSenderNameFormat();

    String getExecutionType();

    ILocaleString getSenderName();

    String getHandleState();

    String getMobileFormKey();

    void setActive(boolean active);

    boolean isActive();

    void setBillNo(String billNo);

    String getBillNo();

    ILocaleString getSubactivityname();

    void setName(ILocaleString name);

    void setEndType(String endType);

    String getEndType();

    ILocaleString getParticipantName();

    void setParticipantName(ILocaleString participantName);

    void setSource(String source);

    String getSource();

    String getValidateOperation();

    void setValidateOperation(String validateOperation);

    Long getGroupNumber();

    void setGroupNumber(Long groupNumber);

    String getBatchOp();

    void setBatchOp(String batchOp);

    void setBillType(String billType);

    String getBillType();

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    void setOrgUnitId(Long orgUnitId);

    /**
     * The org unit id is a Long, while the org view id below is a String.
     */
    Long getOrgUnitId();

    String getOrgViewId();

    void setOrgViewId(String string);

    String getProcessType();

    void setProcessType(String string);

    String getControl();

    void setControl(String ctrl);

    /**
     * Business values come in two numbered sets of dates, numbers, plain strings and multilingual
     * strings.
     */
    Date getBusinessDate();

    void setBusinessDate(Date businessDate);

    /**
     * Business numbers are primitive double, unlike the boxed ids, so they cannot hold null.
     */
    double getBusinessNumber();

    void setBusinessNumber(double businessNumber);

    String getBusinessFormat();

    void setBusinessFormat(String businessFormat);

    String getBusinessStr1();

    void setBusinessStr1(String businessStr1);

    String getBusinessStr2();

    void setBusinessStr2(String businessStr2);

    Date getBusinessDate2();

    void setBusinessDate2(Date businessDate2);

    double getBusinessNumber2();

    void setBusinessNumber2(double businessNumber2);

    ILocaleString getBusinessMulStr1();

    void setBusinessMulStr1(ILocaleString businessMulStr1);

    ILocaleString getBusinessMulStr2();

    void setBusinessMulStr2(ILocaleString businessMulStr2);

    void setCaptionPC(ILocaleString pcCaption);

    void setCaptionMob(ILocaleString mobileCaption);

    /**
     * The task state is a plain String and is separate from the boolean active and deleted flags.
     */
    void setTaskState(String taskState);

    String getTaskState();

    void setResourceId(String resourceId);

    String getResourceId();

    void setSourceName(ILocaleString sourceName);

    ILocaleString getSourceName();

    void setUrl(String url);

    String getUrl();

    void setMobileUrl(String mobileUrl);

    String getMobileUrl();
}

/*
 * Describes the writable, persistent form of a workflow execution, which may also be a process
 * instance. It joins the delegate, read-only execution and process-instance views with setters and
 * object links. Executions form trees through parent, child, super, sub and root process-instance
 * references. Each execution carries its tasks, jobs, timer jobs, event subscriptions and identity
 * links, plus bill data such as business key, entity number, subject and organisation. Default
 * methods at the end give placeholder values, so an implementation supports those fields only by
 * overriding them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.runtime.Execution;
import kd.bos.workflow.engine.runtime.ProcessInstance;

public interface ExecutionEntity extends DelegateExecution, Execution, ProcessInstance, Entity {
    void setBusinessKey(String businessKey);

    void setProcessDefinitionId(Long processDefinitionId);

    void setProcessDefinitionKey(String processDefinitionKey);

    void setProcessDefinitionName(String processDefinitionName);

    void setProcessDefinitionVersion(Integer processDefinitionVersion);

    void setDeploymentId(Long deploymentId);

    /**
     * Unlike the id setters, this link and the parent, super, sub and root links below exchange
     * whole ExecutionEntity objects, which lets callers walk the tree without extra lookups.
     */
    ExecutionEntity getProcessInstance();

    void setProcessInstance(ExecutionEntity processInstance);

    @Override
    ExecutionEntity getParent();

    void setParent(ExecutionEntity parent);

    ExecutionEntity getSuperExecution();

    void setSuperExecution(ExecutionEntity superExecution);

    void setSuperExecutionId(Long superExecutionId);

    ExecutionEntity getSubProcessInstance();

    void setSubProcessInstance(ExecutionEntity subProcessInstance);

    void setRootProcessInstanceId(Long rootProcessInstanceId);

    ExecutionEntity getRootProcessInstance();

    void setRootProcessInstance(ExecutionEntity rootProcessInstance);

    List<? extends ExecutionEntity> getExecutions();

    void addChildExecution(ExecutionEntity childExecution);

    List<TaskEntity> getTasks();

    List<EventSubscriptionEntity> getEventSubscriptions();

    List<JobEntity> getJobs();

    List<TimerJobEntity> getTimerJobs();

    List<IdentityLinkEntity> getIdentityLinks();

    void setProcessInstanceId(Long processInstanceId);

    void setParentId(Long parentId);

    void setEnded(boolean ended);

    @Override
    void setEventName(String eventName);

    String getDeleteReason();

    void setDeleteReason(String deleteReason);

    String getSuspensionState();

    void setSuspensionState(String suspensionState);

    boolean isEventScope();

    void setEventScope(boolean eventScope);

    @Override
    boolean isMultiInstanceRoot();

    @Override
    void setMultiInstanceRoot(boolean multiInstanceRoot);

    void setName(ILocaleString name);

    void setDescription(ILocaleString description);

    Date getLockTime();

    void setLockTime(Date lockTime);

    @Override
    boolean isDeleted();

    @Override
    void setDeleted(boolean deleted);

    void forceUpdate();

    @Override
    Long getStartUserId();

    void setStartUserId(Long startUserId);

    boolean isCountEnabled();

    String getBillNo();
    void setBillNo(String billNo);

    /**
     * The entity number pairs with the business key to identify a bill; conversion records copy
     * both for source and target.
     */
    void setEntityNumber(String entityNumber);

    @Override
    TaskEntity getCurrentTask();

    void setCurrentTask(TaskEntity currentTask);

    void setCurrentTaskOnly(TaskEntity currentTask);

    void setCurrentTaskId(Long currentTaskId);

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    @Override
    Long getCurrentActInstId();

    ILocaleString getActivityName();

    void setSubject(ILocaleString subject);

    ILocaleString getSubject();

    void setEntraBillName(ILocaleString entraBillName);

    ILocaleString getEntraBillName();

    void setSchemeId(Long schemeId);

    Long getSchemeId();

    void setMainOrgId(Long mainOrgId);

    Long getMainOrgId();

    void setOrgViewId(String orgViewId);

    String getOrgViewId();

    void setTestingPlanId(Long testingPlanId);

    Long getTestingPlanId();

    void setModifierId(Long modifierId);

    Long getModifierId();

    void setCreatorId(Long creatorId);

    Long getCreatorId();

    /**
     * Returns null unless overridden. The conversion manager copies this value into a record's
     * bizCode, so without an override that code is null.
     */
    default String getBizTraceNo() {
        return null;
    }

    /**
     * Setters with default bodies discard their value, so calling them has no effect unless an
     * implementation overrides them.
     */
    default void setBizTraceNo(String bizTraceNo) {
    }

    default String getBillType() {
        return null;
    }

    default void setBillType(String billType) {
    }

    void setBusinessId(String businessId);

    String getBusinessId();

    default String getBatchNumber() {
        return null;
    }

    default void setBatchNumber(String batchNumber) {
    }

    default String getProcessType() {
        return null;
    }

    default void setProcessType(String processType) {
    }

    default void setStarUserNameFormat(ILocaleString starUserNameFormat) {
    }

    default ILocaleString getStarUserNameFormat() {
        return null;
    }

    default ILocaleString getPresentAssignee() {
        return null;
    }

    default void setPresentAssignee(ILocaleString presentAssignee) {
    }

    /**
     * The default 0 equals ExecutionEntityConstants.ABORTTYPEVALUE_NOMARL.
     */
    default int getAbortType() {
        return 0;
    }

    default void setAbortType(int abortType) {
    }

    default String getPriorityShow() {
        return null;
    }

    default void setPriorityShow(String priorityShow) {
    }

    /**
     * Unless overridden, reports false and setSubProcess ignores its argument.
     */
    default boolean isSubProcess() {
        return false;
    }

    default void setSubProcess(boolean isSubProcess) {

    }

}

/*
 * Declares typed getters and setters for one suspension detail record. The record covers the
 * process, its definition and instance, and the activity and task it was on. It also holds when
 * suspension began and ended, three durations, a reason, the suspender, an error type, a
 * suspension type, and creator and modifier ids. DurationDetailEntityImpl stores each pair in a
 * DynamicObject property, and DurationDetailEntityManagerImpl fills and queries these records.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 	流程/任务时长明细表 Entity interface
 */
public interface DurationDetailEntity extends Entity {

    /**
     * 流程编号
     */
    String getProcessNumber();

    void setProcessNumber(String processNumber);

    /**
     * 流程名称
     */
    ILocaleString getProcessName();

    void setProcessName(ILocaleString processName);

    /**
     * 业务key
     */
    String getBusinessKey();

    void setBusinessKey(String businessKey);

    /**
     * 流程定义ID
     */
    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    /**
     * 流程实例ID
     */
    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    /**
     * 节点标识
     */
    String getActivityId();

    void setActivityId(String activityId);

    /**
     * 节点名称
     */
    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);


    /**
     * 节点实例ID
     */
    Long getActivityInstanceId();

    void setActivityInstanceId(Long activityInstanceId);

    /**
     * 任务ID
     */
    Long getTaskId();

    void setTaskId(Long taskId);

    /**
     * 挂起时间
     */
    Date getSuspendTime();

    /**
     * When the manager inserts a record it sets this to the current time and leaves the undo time
     * empty.
     */
    void setSuspendTime(Date suspendTime);

    /**
     * 挂起撤销时间
     */
    Date getUndoSuspendTime();

    /**
     * The manager's queries for manual suspensions still in force look for records where this is
     * null.
     */
    void setUndoSuspendTime(Date undoSuspendTime);

    /**
     * 挂起时长(ms)
     */
    Long getSuspendDuration();

    void setSuspendDuration(Long suspendDuration);

    /**
     * 日历时长(ms)
     */
    Long getCalendarDuration();

    void setCalendarDuration(Long calendarDuration);

    /**
     * 相对时长(ms)
     */
    Long getRealDuration();

    void setRealDuration(Long realDuration);

    /**
     * 挂起原因
     */
    ILocaleString getSuspendReason();

    void setSuspendReason(ILocaleString suspendReason);

    /**
     * 挂起人
     */
    Long getSuspenderId();

    void setSuspenderId(Long suspender);

    /**
     * 异常类型
     */
    String getErrorType();

    void setErrorType(String errorType);

    /**
     * 挂起类型
     */
    String getType();

    /**
     * The manager matches this against SuspendType.MANUALSUSPEND's code when it looks for manual
     * suspensions.
     */
    void setType(String type);


    /**
     * 创建人
     */
    Long getCreatorId();

    void setCreatorId(Long createrId);

    /**
     * 修改人
     */
    Long getModifierId();

    void setModifierId(Long modifierId);
}

/*
 * Declares the stored log record for task handling, as its note says. It holds the task, process
 * definition and instance, activity and business key the record refers to, plus owner and assignee
 * ids, names and formatted names. It also carries opinion and note text, type and scenes, status
 * and subscribe flags, end time and type, and create and modify dates.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 流程处理相关的日志
 */
public interface TaskHandleLogEntity extends Entity {

    String getScenes();

    void setScenes(String scenes);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    /**
     * The assignee id accessors are spelled getAssigneeid and setAssigneeid, unlike getOwnerId.
     */
    Long getAssigneeid();

    void setAssigneeid(Long assigneeid);

    ILocaleString getOpinion();

    void setOpinion(ILocaleString opinion);

    Long getTaskId();

    void setTaskId(Long taskId);

    String getType();

    void setType(String type);

    /**
     * status and subscribe are primitive boolean, while isDisplay and getIsadminforward return
     * boxed Boolean and can hold null.
     */
    boolean isStatus();

    void setStatus(boolean status);

    Date getCreateDate();

    void setCreateDate(Date createTime);

    /**
     * The modify date getter and its setter at 652 are separate, so the pair is read and written
     * independently.
     */
    Date getModifyDate();

    boolean isSubscribe();

    void setSubscribe(boolean subscribe);

    ILocaleString getAssignee();

    void setAssignee(ILocaleString assignee);

    void setBusinessKey(String businessKey);

    String getBusinessKey();

    void setBillNo(String billNo);

    String getBillNo();

    void setProcessDefinitionId(Long processDefinitionId);

    Long getProcessDefinitionId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessInstanceId();

    void setIsadminforward(Boolean isAdminForward);

    Boolean getIsadminforward();

    String getActivityId();

    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    String getBizIdentifyKey();

    void setBizIdentifyKey(String bizIdentifyKey);

    void setModifyDate(Date modifyTime);

    ILocaleString getNote();

    void setNote(ILocaleString note);

    String getTerminalWay();

    void setTerminalWay(String terminalWay);

    ILocaleString getOwner();

    void setOwner(ILocaleString owner);

    ILocaleString getOwnerFormat();

    void setOwnerFormat(ILocaleString ownerFormat);

    ILocaleString getAssigneeFormat();

    void setAssigneeFormat(ILocaleString assigneeFormat);

    ILocaleString getCurrentSubject();

    void setCurrentSubject(ILocaleString currentSubject);

    /**
     * The original participant is a String, while owner, assignee and delegate ids are Long.
     */
    String getOriginalParticipant();

    void setOriginalParticipant(String id);

    ILocaleString getEntityName();
    
    void setEntityName(ILocaleString entityName);

    void setStartName(ILocaleString startName);

    ILocaleString getStartName();

    void setStartNameFormat(ILocaleString startNameFormat);

    ILocaleString getStartNameFormat();

    void setSenderName(ILocaleString senderName);

    ILocaleString getSenderName();

    void setSenderNameFormat(ILocaleString senderNameFormat);

    ILocaleString getSenderNameFormat();

    ILocaleString getPresentAssignee();

    void setPresentAssignee(ILocaleString presentAssignee);

    Date getEndTime();

    void setEndTime(Date endTime);

    /**
     * Read through isDisplay although it returns Boolean, so unboxing a null value throws a
     * NullPointerException.
     */
    Boolean isDisplay();

    void setDisplay(Boolean display);

    void setEndType(String endType);

    String getEndType();

    String getProcessType();

    void setProcessType(String string);

    String getExecutionType();

    void setExecutionType(String string);

    void setCompositeTaskId(Long compositeTaskId);

    Long getCompositeTaskId();
    
    /**
     * Priority is read through getPriority_2 but written through setPriority; both use Integer.
     */
    Integer getPriority_2();
    
    void setPriority(Integer priority);
    
    void setTaskState(String taskState);
    
    String getTaskState();
    
    void setBizType(String bizType);

    String getBizType();

    void setSource(String source);

    String getSource();
   
    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);
    
    Long getGroupNumber();

    void setGroupNumber(Long groupNumber);
    
    /**
     * The delegate id is a boxed Long, next to the composite task id and group number, which are
     * also Long.
     */
    Long getDelegateId();

    void setDelegateId(Long delegateId);

    void setSourceName(ILocaleString sourceName);
    
    ILocaleString getSourceName();

}

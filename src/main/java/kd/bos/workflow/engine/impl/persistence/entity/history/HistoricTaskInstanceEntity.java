/*
 * Declares the writable side of a historic task record. On top of the read accessors inherited
 * from HistoricTaskInstance, it adds setters and extra getters for assignee and owner ids, starter
 * and sender data, display and handling state, form and page keys, organisation and a block of
 * generic business fields. It also covers separate PC and mobile captions and URLs. The @Override
 * entries only redeclare inherited methods so that both views share one signature. Implementations
 * must also satisfy HistoricScopeInstanceEntity and Entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricTaskInstanceEntity extends HistoricScopeInstanceEntity, HistoricTaskInstance, Entity {

    void setExecutionId(Long executionId);

    void setName(String name);

    void setDescription(String description);

    void setDisplay(boolean isDisplay);

    /**
     * The assignee is held twice: as a locale-aware name here and as a numeric id through
     * setAssigneeId. Nothing in this interface ties the two setters together.
     */
    void setAssignee(ILocaleString assignee);

    void setTaskDefinitionKey(String taskDefinitionKey);

    void setFormKey(String formKey);

    void setPriority(int priority);

    void setDueDate(Date dueDate);

    void setCategory(String category);

    /**
     * The owner likewise has a plain-string form here and a Long id through setOwnerId.
     */
    void setOwner(String inOwner);

    void setParentTaskId(Long parentTaskId);

    void setClaimTime(Date claimTime);

    boolean isDisplay();

    /**
     * The starter id is a Long while the sender id below is a String, so the two cannot be passed
     * for each other.
     */
    @Override
    Long getStarterId();

    void setStarterId(Long starterId);

    String getSenderId();

    void setSenderId(String senderId);

    ILocaleString getSubject();

    @Override
    void setSubject(ILocaleString subject);

    Long getAssigneeId();

    void setAssigneeId(Long assigneeId);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    String getExecutionType();

    void setExecutionType(String executionType);

    @Override
    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    @Override
    Date getCreateDate();

    @Override
    void setCreateDate(Date createTime);

    @Override
    Date getModifyDate();

    @Override
    void setModifyDate(Date modifyDate);

    @Override
    ILocaleString getEntityName();

    @Override
    ILocaleString getStartName();

    ILocaleString getSenderName();

    /**
     * Formatted starter and sender names are separate properties from the plain names returned by
     * getStartName and getSenderName.
     */
    void setStartNameFormat(ILocaleString startNameFormat);

    ILocaleString getStartNameFormat();

    void setSenderNameFormat(ILocaleString senderNameFormat);

    ILocaleString getSenderNameFormat();

    @Override
    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getDelegationState();

    void setDelegationState(String delegationState);

    @Override
    String getMobileFormKey();

    @Override
    void setMobileFormKey(String mobileFormKey);

    String getYzjGroupId();

    void setYzjGroupId(String yzjGroupId);

    @Override
    String getProcessingPage();

    @Override
    void setProcessingPage(String processingPage);

    @Override
    String getProcessingMobilePage();

    @Override
    void setProcessingMobilePage(String processingMobilePage);

    String getHandleState();

    @Override
    void setHandleState(String handleState);

    @Override
    String getBillNo();

    void setBillNo(String billNo);

    void setEndType(String endType);

    String getEndType();

    ILocaleString getParticipantName();

    void setParticipantName(ILocaleString participantName);

    void setSource(String source);

    @Override
    String getSource();

    /**
     * The entity manager's findHistoricTasksByTaskDefKey also takes a validateOperation argument
     * to narrow its results.
     */
    String getValidateOperation();

    void setValidateOperation(String validateOperation);

    Long getGroupNumber();

    void setGroupNumber(Long groupNumber);

    String getBatchOp();

    void setBatchOp(String batchOp);

    String getBillType();

    void setBillType(String billType);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    String getOrgViewId();

    void setOrgViewId(String orgViewId);
    
    String getBizTraceNo();
    void setBizTraceNo(String bizTraceNo);
    
    ILocaleString getPresentAssignee();
    void setPresentAssignee(ILocaleString presentAssignee);
    
    @Override
    String getProcessType();
    void setProcessType(String processType);
    
    @Override
    String getControl();
    void setControl(String control);

    
    // BI business data
    
    Date getBusinessDate();
    
    void setBusinessDate(Date businessDate);
    
    /**
     * The generic business slots come in pairs (two dates, two numbers, two plain strings and two
     * locale strings) plus one format string. The number getters return primitive double, so an
     * unset value cannot be detected by a null check.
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
    
    void setBusinessMulStr1(ILocaleString BusinessStr1);
    
    ILocaleString getBusinessMulStr2();
    
    void setBusinessMulStr2(ILocaleString BusinessStr2);
    //BI end

    /**
     * 任务和流程标题pc、移动分开保存
     * @param captionPC
     */
    void setCaptionPC(ILocaleString captionPC);

    /**
     * Only setters are declared here for the PC and mobile captions; this interface has no
     * matching getters.
     */
    void setCaptionMob(ILocaleString captionMob);

    void setResourceId(String resourceId);
    String getResourceId();

    /**
     * 子单据名称
     * @param sourceName
     */
    void setSourceName(ILocaleString sourceName);
    ILocaleString getSourceName();

    /**
     * PC and mobile URLs are stored as separate properties, like the processing page and mobile
     * processing page above.
     */
    void setUrl(String url);
    String getUrl();
    void setMobileUrl(String mobileUrl);
    String getMobileUrl();



}

/*
 * Declares the contract of a persisted workflow comment record. It combines the Comment view, the
 * Entity persistence type and AttributeModifyRecordWare, and adds getter and setter pairs for the
 * comment's process and activity context, the business document it concerns, the people involved,
 * display and handling state, and a set of generic business value slots. Callers fill a record
 * through the setters and read it back through the getters. The interface holds no state and
 * requires no order of calls.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;
import kd.bos.workflow.engine.task.Comment;

public interface CommentEntity  extends Comment, Entity, AttributeModifyRecordWare {

    /**
     * 用户昵称
     * */
    void setUserNameFormatter(ILocaleString userNameFormatter);
    ILocaleString getUserNameFormatter();

    void setRichTextMessage(String richTextMessage);

    String getRichTextMessage();

    /** 会签邀请意见 */
    void setCoordInviteOpinion(ILocaleString coordInviteOpinion);
    ILocaleString getCoordInviteOpinion();

    /**
     * Takes the message as an array of strings, unlike the single String accepted by
     * setRichTextMessage above.
     */
    void setMessage(String[] message);

    /**
     * 设置任务评论对应的流程实例ID
     * @param processInstanceId
     * */
    void setProcessInstanceId(Long processInstanceId);

    /**
     * 设置任务评论对应的子流程实例ID
     * @param subProcessInstanceId
     * */
    void setSubProcessInstanceId(Long subProcessInstanceId);
    /**
     * 获取任务评论对应的子流程实例ID
     * @return
     * */
    Long getSubProcessInstanceId();

    /**
     * 设置评论类型
     * @param type
     * */
    void setType(String type);

    /**
     * 获取评论归属认得活动标识
     * @return
     * */
    String getActivityId();

    /**
     * 设置评论归属认得活动标识
     * @param activityId
     * */
    void setActivityId(String activityId);

    /**
     * 获取决策类型
     * @return
     * */
    String getDecisionType();

    /**
     * 获取是否背靠背
     * @return
     * */
    Boolean getBackToBack();

    /**
     * 设置是否背靠背
     * @param backToBack
     * */
    void setBackToBack(Boolean backToBack);

    /**
     * 获取任务评论归属分组标识
     * @return
     * */
    String getGroupId();

    /**
     * 设置任务评论归属分组标识
     * @param groupId
     * */
    void setGroupId(String groupId);

    /**
     * 获取数据实体标识
     * @return
     * */
    String getEntityNumber();

    /**
     * 设置数据实体标识
     * @param entityNumber
     * */
    void setEntityNumber(String entityNumber);

    /**
     * 设置单据标识
     * @param businessKey
     * */
    void setBusinessKey(String businessKey);

    /**
     * 获取单据标识
     * @return
     * */
    String getBusinessKey();

    /**
     * 获取任务转办人
     * @return
     * */
    Long getOwnerId();

    /**
     * 转办人
     * @param ownerId
     * */
    void setOwnerId(Long ownerId);

    /**
     * 获取系统业务标识
     * @return
     * */
    String getBizIdentifyKey();

    /**
     * 设置业务归属系统业务标识
     * @param bizIdentifyKey
     * */
    void setBizIdentifyKey(String bizIdentifyKey);

    /**
     * 获取是否是公有评论
     * @return
     * */
    Boolean getIsPublic();

    /**
     * 设置该评论是否公有
     * */
    void setIsPublic(Boolean isPublic);

    /**
     * 获取评论序号
     * */
    int getStep();

    /**
     * The step is a primitive int, so it can never be null and an unassigned step cannot be told
     * apart from a real value, unlike the Long and Boolean wrappers used for the identifiers and
     * flags.
     */
    void setStep(int step);

    @Override
    String getTerminalWay();

    @Override
    void setTerminalWay(String terminalWay);

    /**
     * 设置委托人
     * @param assignorName
     * */
    void setAssignorName(ILocaleString assignorName);

    ILocaleString getAssignorName();

    ILocaleString getCurrentSubject();
    void setCurrentSubject(ILocaleString currentSubject);

    /**
     * 设置敏感字段变更
     * @param sensitivefieldchange
     */
    void setSensitivefieldchange(ILocaleString sensitivefieldchange);
    ILocaleString getSensitivefieldchange();

    ILocaleString getPresentAssignee();

    void setPresentAssignee(ILocaleString presentAssignee);

    String getBillNo();

    void setBillNo(String billNo);

    ILocaleString getEntityName();

    void setEntityName(ILocaleString entityName);

    ILocaleString getSenderNameFormat();

    void setSenderNameFormat(ILocaleString senderNameFormat);

    Long getStarterId();

    void setStarterId(Long starterId);

    String getProcessingPage();

    void setProcessingPage(String processingPage);

    String getProcessingMobilePage();

    void setProcessingMobilePage(String processingMobilePage);

    String getHandleState();

    void setHandleState(String handleState);

    @Override
    String getCategory();

    void setCategory(String category);

    ILocaleString getSenderName();

    void setSenderName(ILocaleString senderName);

    @Override
    Date getCreateDate();

    @Override
    void setCreateDate(Date createDate);

    String getExecutionType();

    void setExecutionType(String executionType);

    /**
     * Display is a primitive boolean and can never be null, whereas backToBack and isPublic use
     * the nullable Boolean wrapper.
     */
    boolean isDisplay();

    void setDisplay(boolean display);

    String getEndType();

    void setEndType(String endType);

    String getBillType();

    void setBillType(String billType);

    ILocaleString getStartName();

    void setStartName(ILocaleString startName);

    ILocaleString getStartNameFormat();

    void setStartNameFormat(ILocaleString startNameFormat);

    /**
     * Person ids such as the starter, owner and delegate are Long wrappers, so null is a possible
     * value for each of them.
     */
    Long getDelegateId();

    void setDelegateId(Long delegateId);

    /**
     * The generic business slots come in pairs by kind: two dates, two numbers, two plain strings
     * and two ILocaleString values, plus one format string. The interface gives none of them a
     * fixed meaning.
     */
    Date getBusinessDate();

    void setBusinessDate(Date businessDate);

    /**
     * Both business number slots are primitive double, so they cannot represent an absent value,
     * and 0.0 reads the same as a slot that was never set.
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

    String getProcessType();

    /**
     * 设置流程类型
     * */
    void setProcessType(String processType);

    /**
     * 委托来源
     * */
    void setSource(String source);

    String getSource();

    void setSourceName(ILocaleString sourceName);

    ILocaleString getSourceName();

    /**
     * 获取流程签章信息
     */
    String getSignature();

    /**
     * The signature is carried as a plain String, and this interface defines no encoding or format
     * for it.
     */
    void setSignature(String signature);
}

/*
 * Carries the data of one entry in an approval history as an IApprovalRecordItem. Each field is
 * written through its setter and read back unchanged, apart from two cases. Delegation is held as
 * a nullable Boolean and reported as false until it is set. State is not stored at all: the setter
 * discards its argument and the getter returns null. toString lists every stored field except
 * delegation.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.CustomizeLink;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalHistoryRecord implements IApprovalRecordItem {
    /**
     * The record is serialized through its interface; a fixed id keeps that form compatible across
     * recompiles.
     */
    private static final long serialVersionUID = -1204511541714055402L;
    private String taskId;
    private Long userId;
    private String userStr;
    private String openId;
    private String avatar;
    private String activityId;
    private String activityName;
    private String subactivityname;
    private String message;
    /**
     * The setter stores the caller's list itself, so later changes to that list show up in this
     * record.
     */
    private List<ApprovalAttachmentInfo> attachments;
    private String decisionType;
    private String result;
    private String groupId;
    /**
     * Held as free text; this class applies no format or parsing.
     */
    private String time;
    private String assignee;
    /**
     * These three flags default to false until their setters are called.
     */
    private boolean backToBack;
    private boolean coordinate;
    private boolean showTransferRecord;
    /**
     * Stored and returned as the same list reference, like the attachments.
     */
    private List<CustomizeLink> links;
    private String type;
    private String commentId;
    private String procInstId;
    private boolean callActivity;
    private String entityNumber;
    private String businessKey;

    /**
     * Written and read only through its accessors and printed by toString; this class gives it no
     * further meaning.
     */
    private String source;

    private String scene;

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * The getter is an interface method, but the setter is not, so only code typed as
     * ApprovalHistoryRecord can set it.
     */
    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getTaskId() {
        return this.taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getUserStr() {
        return this.userStr;
    }

    /**
     * Free-text user description, stored separately from userId; nothing here keeps the two
     * consistent.
     */
    @Override
    public void setUserStr(String userStr) {
        this.userStr = userStr;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isBackToBack() {
        return backToBack;
    }

    public void setBackToBack(boolean backToBack) {
        this.backToBack = backToBack;
    }

    public boolean isCoordinate() {
        return coordinate;
    }

    @Override
    public void setCoordinate(boolean coordinate) {
        this.coordinate = coordinate;
    }

    public boolean isShowTransferRecord() {
        return showTransferRecord;
    }

    @Override
    public void setShowTransferRecord(boolean showTransferRecord) {
        this.showTransferRecord = showTransferRecord;
    }

    /**
     * Result and decision type are independent strings; setting one does not change the other.
     */
    @Override
    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String getResult() {
        return this.result;
    }

    @Override
    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return this.openId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String getTime() {
        return this.time;
    }

    @Override
    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Override
    public String getAssignee() {
        return this.assignee;
    }

    @Override
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String getAvatar() {
        return this.avatar;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
        this.attachments = attachments;
    }

    public List<ApprovalAttachmentInfo> getAttachments() {
        return this.attachments;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    @Override
    public String getDecisionType() {
        return this.decisionType;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public Long getUserId() {
        return this.userId;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    @Override
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    @KSMethod
    public List<CustomizeLink> getLinks() {
        return links;
    }

    @Override
    @KSMethod
    public void setLinks(List<CustomizeLink> links) {
        this.links = links;
    }

    /**
     * Required by the interface but intentionally stores nothing, so a value passed here is lost.
     */
    @Override
    public void setState(String state) {

    }

    /**
     * Always null, matching the setter that discards the value.
     */
    public String getState() {
        return null;
    }

    @Override
    public String getSubactivityname() {
        return subactivityname;
    }

    public void setSubactivityname(String subactivityname) {
        this.subactivityname = subactivityname;
    }

    @KSMethod
    public String getType() {
        return type;
    }

    @Override
    @KSMethod
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Both accessors for the comment id carry the same script annotation as those for links and
     * type.
     */
    @Override
    @KSMethod
    public String getCommentId() {
        return commentId;
    }

    @Override
    @KSMethod
    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    /**
     * Defaults to false; set independently of procInstId.
     */
    public boolean isCallActivity() {
        return callActivity;
    }

    public void setCallActivity(boolean callActivity) {
        this.callActivity = callActivity;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBusinessKey() {
        return this.businessKey;
    }

    /**
     * Boxed so an unset value (null) can be told apart from false.
     */
    private Boolean isDelegate;

    @Override
    public boolean isDelegate() {
        // Unboxing null would throw, so the unset case is mapped to false first.
        if (isDelegate == null) {
            return false;
        } else {
            return isDelegate;
        }
    }

    /**
     * Takes a primitive, so once called the field can never become null again.
     */
    public void setDelegate(boolean isDelegate) {
        this.isDelegate = isDelegate;
    }

    /**
     * Part of the interface contract, with no processing here.
     */
    private String signature;

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Fields print in declaration order; the signature is appended after the closing bracket, and
     * the delegation flag is not printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ApprovalHistoryRecord[taskId=");
        sb.append(taskId);
        sb.append(",userId=");
        sb.append(userId);
        sb.append(",userStr=");
        sb.append(userStr);
        sb.append(",openId=");
        sb.append(openId);
        sb.append(",avatar=");
        sb.append(avatar);
        sb.append(",activityId=");
        sb.append(activityId);
        sb.append(",activityName=");
        sb.append(activityName);
        sb.append(",subactivityname=");
        sb.append(subactivityname);
        sb.append(",message=");
        sb.append(message);
        sb.append(",attachments=");
        sb.append(attachments);
        sb.append(",decisionType=");
        sb.append(decisionType);
        sb.append(",result=");
        sb.append(result);
        sb.append(",groupId=");
        sb.append(groupId);
        sb.append(",time=");
        sb.append(time);
        sb.append(",assignee=");
        sb.append(assignee);
        sb.append(",backToBack=");
        sb.append(backToBack);
        sb.append(",coordinate=");
        sb.append(coordinate);
        sb.append(",showTransferRecord=");
        sb.append(showTransferRecord);
        sb.append(",links=");
        sb.append(links);
        sb.append(",type=");
        sb.append(type);
        sb.append(",commentId=");
        sb.append(commentId);
        sb.append(",procInstId=");
        sb.append(procInstId);
        sb.append(",callActivity=");
        sb.append(callActivity);
        sb.append(",entityNumber=");
        sb.append(entityNumber);
        sb.append(",businessKey=");
        sb.append(businessKey);
        sb.append(",source=");
        sb.append(source);
        sb.append(",scene=");
        sb.append(scene);
        sb.append(']');
        sb.append(", signature=");
        sb.append(signature);
        return sb.toString();
    }

}

/*
 * Stores one detailed process log record in the inherited dynamicObject, with each accessor
 * reading or writing the property named by the matching DetailLogEntityConstants key. Getters call
 * getString, getLong or getLocaleString according to the type DetailLogEntity declares. Setters
 * pass values through unchanged except for six text fields (activity name, sub-activity name,
 * reject activity name, current subject, opinion and error message), which first go through a
 * WfUtils helper with a numeric limit. getPersistentState exposes only the three start fields
 * rather than the whole record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 功能：详细流程日志
 */
public class DetailLogEntityImpl extends AbstractEntity implements DetailLogEntity {

    /**
     * Leaves creation of the backing dynamicObject to the no-argument constructor of
     * AbstractEntity.
     */
    public DetailLogEntityImpl() {
        super();
    }

    /**
     * Passes an existing DynamicObject to AbstractEntity so the accessors below work on its
     * properties.
     */
    public DetailLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Fixed serial version used when instances are serialized; changing it makes forms serialized
     * under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2627219975560721696L;

    /**
     * Snapshots only startname, startid and startavatar, so changes to any other property leave
     * this map unchanged. Unlike ResourceRelationEntityImpl, null values are put rather than
     * skipped, so the map always has exactly these three keys. Capacity 3 rounds up to a table of
     * 4 with a threshold of 3, so the three puts never trigger a resize.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<String, Object>(3);
        persistentState.put(DetailLogEntityConstants.STARTNAME, getStartName());
        // Start id is read through geStartId, the getter's name as DetailLogEntity declares it.
        persistentState.put(DetailLogEntityConstants.STARTID, geStartId());
        persistentState.put(DetailLogEntityConstants.STARTAVATAR, getStartAvatar());
        return persistentState;
    }

    /**
     * Each accessor pair uses one constant for both the annotation and the dynamicObject key, so
     * the reflected property name and the stored key cannot drift apart.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.CHANNEL)
    public String getChannel() {
        return dynamicObject.getString(DetailLogEntityConstants.CHANNEL);
    }

    @Override
    public void setChannel(String channel) {
        dynamicObject.set(DetailLogEntityConstants.CHANNEL, channel);
    }

    /**
     * Long getters return the result of dynamicObject.getLong directly, with no normalizeId step
     * as in ResourceRelationEntityImpl.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.MESSAGEID)
    public Long getMessageId() {
        return dynamicObject.getLong(DetailLogEntityConstants.MESSAGEID);
    }

    @Override
    public void setMessageId(Long messageId) {
        dynamicObject.set(DetailLogEntityConstants.MESSAGEID, messageId);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.TASKID)
    public Long getTaskId() {
        return dynamicObject.getLong(DetailLogEntityConstants.TASKID);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set(DetailLogEntityConstants.TASKID, taskId);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.BUSINESSKEY)
    public String getBusinessKey() {
        return dynamicObject.getString(DetailLogEntityConstants.BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set(DetailLogEntityConstants.BUSINESSKEY, businessKey);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.ENTITYNUMBER)
    public String getEntityNumber() {
        return dynamicObject.getString(DetailLogEntityConstants.ENTITYNUMBER);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set(DetailLogEntityConstants.ENTITYNUMBER, entityNumber);
    }

    /**
     * The node business key and node entity number live under their own keys, independent of
     * businesskey and entitynumber.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.NODEBUSINESSKEY)
    public String getNodeBusinessKey() {
        return dynamicObject.getString(DetailLogEntityConstants.NODEBUSINESSKEY);
    }

    @Override
    public void setNodeBusinessKey(String nodeBusinessKey) {
        dynamicObject.set(DetailLogEntityConstants.NODEBUSINESSKEY, nodeBusinessKey);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.NODEENTITYNUMBER)
    public String getNodeEntityNumber() {
        return dynamicObject.getString(DetailLogEntityConstants.NODEENTITYNUMBER);
    }

    @Override
    public void setNodeEntityNumber(String nodeEntityNumber) {
        dynamicObject.set(DetailLogEntityConstants.NODEENTITYNUMBER, nodeEntityNumber);
    }

    /**
     * Localized fields are read with getLocaleString and, for entity name, written exactly as the
     * ILocaleString given, with no length limit.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.ENTITYNAME)
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString(DetailLogEntityConstants.ENTITYNAME);
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set(DetailLogEntityConstants.ENTITYNAME, entityName);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.PROCDEFID)
    public Long getProcDefId() {
        return dynamicObject.getLong(DetailLogEntityConstants.PROCDEFID);
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set(DetailLogEntityConstants.PROCDEFID, procDefId);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.PROCINSTID)
    public Long getProcInstId() {
        return dynamicObject.getLong(DetailLogEntityConstants.PROCINSTID);
    }

    @Override
    public void setProcInstId(Long procInstId) {
        dynamicObject.set(DetailLogEntityConstants.PROCINSTID, procInstId);
    }

    /**
     * subprocessinstanceid is a separate property from procinstid; setting one does not touch the
     * other.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.SUBPROCESSINSTANCEID)
    public Long getSubProcessInstanceId() {
        return dynamicObject.getLong(DetailLogEntityConstants.SUBPROCESSINSTANCEID);
    }

    @Override
    public void setSubProcessInstanceId(Long subProcessInstanceId) {
        dynamicObject.set(DetailLogEntityConstants.SUBPROCESSINSTANCEID, subProcessInstanceId);
    }

    /**
     * billno is stored as a plain String with no length limit, unlike the activity, subject and
     * opinion texts.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.BILLNO)
    public String getBillNo() {
        return dynamicObject.getString(DetailLogEntityConstants.BILLNO);
    }

    @Override
    public void setBillNo(String billno) {
        dynamicObject.set(DetailLogEntityConstants.BILLNO, billno);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.ACTIVITYID)
    public String getActivityId() {
        return dynamicObject.getString(DetailLogEntityConstants.ACTIVITYID);
    }

    /**
     * The argument named activityDefId is stored under the activityid key, the same key
     * getActivityId reads.
     */
    @Override
    public void setActivityId(String activityDefId) {
        dynamicObject.set(DetailLogEntityConstants.ACTIVITYID, activityDefId);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.ACTIVITYNAME)
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString(DetailLogEntityConstants.ACTIVITYNAME);
    }

    /**
     * Activity name is passed through WfUtils.subILocaleString with limit 490, and whatever that
     * helper returns for the text and 490 is what gets stored, not necessarily the object passed
     * in.
     */
    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set(DetailLogEntityConstants.ACTIVITYNAME, WfUtils.subILocaleString(activityName, 490));
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.SUBACTIVITYNAME)
    public ILocaleString getSubActivityName() {
        return dynamicObject.getLocaleString(DetailLogEntityConstants.SUBACTIVITYNAME);
    }

    /**
     * Sub-activity name gets the same subILocaleString treatment with limit 490 as activity name.
     */
    @Override
    public void setSubActivityName(ILocaleString subActivityName) {
        dynamicObject.set(DetailLogEntityConstants.SUBACTIVITYNAME, WfUtils.subILocaleString(subActivityName, 490));
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.REJECTACTIVITYNAME)
    public String getRejectActivityName() {
        return dynamicObject.getString(DetailLogEntityConstants.REJECTACTIVITYNAME);
    }

    /**
     * Being a plain String, the reject activity name goes through WfUtils.subStringForMax instead,
     * again with limit 490; the reject activity id below is stored as given.
     */
    @Override
    public void setRejectActivityName(String rejectActivityName) {
        dynamicObject.set(DetailLogEntityConstants.REJECTACTIVITYNAME, WfUtils.subStringForMax(rejectActivityName, 490));
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.REJECTACTIVITYID)
    public String getRejectActivityId() {
        return dynamicObject.getString(DetailLogEntityConstants.REJECTACTIVITYID);
    }

    @Override
    public void setRejectActivityId(String rejectActivityId) {
        dynamicObject.set(DetailLogEntityConstants.REJECTACTIVITYID, rejectActivityId);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.CATEGORY)
    public String getCategory() {
        return dynamicObject.getString(DetailLogEntityConstants.CATEGORY);
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set(DetailLogEntityConstants.CATEGORY, category);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.CURRENTSUBJECT)
    public ILocaleString getCurrentSubject() {
        return dynamicObject.getLocaleString(DetailLogEntityConstants.CURRENTSUBJECT);
    }

    /**
     * Current subject is also passed through subILocaleString with limit 490 before storage.
     */
    @Override
    public void setCurrentSubject(ILocaleString currentSubject) {
        dynamicObject.set(DetailLogEntityConstants.CURRENTSUBJECT, WfUtils.subILocaleString(currentSubject, 490));
    }

    /**
     * Annotated with STARTID even though the method name is geStartId; getPersistentState calls it
     * to fill the startid key.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.STARTID)
    public Long geStartId() {
        return dynamicObject.getLong(DetailLogEntityConstants.STARTID);
    }

    @Override
    public void setStartId(Long startId) {
        dynamicObject.set(DetailLogEntityConstants.STARTID, startId);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.STARTNAME)
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString(DetailLogEntityConstants.STARTNAME);
    }

    /**
     * Start name, start id and start avatar are stored unchanged; these three are the fields
     * getPersistentState reports.
     */
    @Override
    public void setStartName(ILocaleString startName) {
        dynamicObject.set(DetailLogEntityConstants.STARTNAME, startName);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.STARTAVATAR)
    public String getStartAvatar() {
        return dynamicObject.getString(DetailLogEntityConstants.STARTAVATAR);
    }

    @Override
    public void setStartAvatar(String startAvatar) {
        dynamicObject.set(DetailLogEntityConstants.STARTAVATAR, startAvatar);
    }

    /**
     * Owner and assignee each have an id, an ILocaleString name and an avatar string, all stored
     * as given with no length limit.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.OWNERID)
    public Long getOwnerId() {
        return dynamicObject.getLong(DetailLogEntityConstants.OWNERID);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set(DetailLogEntityConstants.OWNERID, ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.OWNER)
    public ILocaleString getOwner() {
        return dynamicObject.getLocaleString(DetailLogEntityConstants.OWNER);
    }

    @Override
    public void setOwner(ILocaleString owner) {
        dynamicObject.set(DetailLogEntityConstants.OWNER, owner);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.OWNERAVATAR)
    public String getOwnerAvatar() {
        return dynamicObject.getString(DetailLogEntityConstants.OWNERAVATAR);
    }

    @Override
    public void setOwnerAvatar(String ownerAvatar) {
        dynamicObject.set(DetailLogEntityConstants.OWNERAVATAR, ownerAvatar);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.ASSIGNEEID)
    public Long getAssigneeId() {
        return dynamicObject.getLong(DetailLogEntityConstants.ASSIGNEEID);
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set(DetailLogEntityConstants.ASSIGNEEID, assigneeId);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.ASSIGNEE)
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString(DetailLogEntityConstants.ASSIGNEE);
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set(DetailLogEntityConstants.ASSIGNEE, assignee);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.ASSIGNEEAVATAR)
    public String getAssigneeAvatar() {
        return dynamicObject.getString(DetailLogEntityConstants.ASSIGNEEAVATAR);
    }

    @Override
    public void setAssigneeAvatar(String assigneeAvatar) {
        dynamicObject.set(DetailLogEntityConstants.ASSIGNEEAVATAR, assigneeAvatar);
    }

    /**
     * decisiontype, executiontype, resultnumber, handlestate, groupid, terminalway, type and
     * channel are plain strings stored without checks; this class places no restriction on their
     * values.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.DECISIONTYPE)
    public String getDecisionType() {
        return dynamicObject.getString(DetailLogEntityConstants.DECISIONTYPE);
    }

    @Override
    public void setDecisionType(String decisionType) {
        dynamicObject.set(DetailLogEntityConstants.DECISIONTYPE, decisionType);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.EXECUTIONTYPE)
    public String getExecutionType() {
        return dynamicObject.getString(DetailLogEntityConstants.EXECUTIONTYPE);
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set(DetailLogEntityConstants.EXECUTIONTYPE, executionType);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.RESULTNUMBER)
    public String getResultNumber() {
        return dynamicObject.getString(DetailLogEntityConstants.RESULTNUMBER);
    }

    @Override
    public void setResultNumber(String resultNumber) {
        dynamicObject.set(DetailLogEntityConstants.RESULTNUMBER, resultNumber);
    }

    /**
     * resultName is an ILocaleString but, unlike opinion, it is stored without a length limit.
     */
    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.RESULTNAME)
    public ILocaleString getResultName() {
        return dynamicObject.getLocaleString(DetailLogEntityConstants.RESULTNAME);
    }

    @Override
    public void setResultName(ILocaleString resultName) {
        dynamicObject.set(DetailLogEntityConstants.RESULTNAME, resultName);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.HANDLESTATE)
    public String getHandleState() {
        return dynamicObject.getString(DetailLogEntityConstants.HANDLESTATE);
    }

    @Override
    public void setHandleState(String handleState) {
        dynamicObject.set(DetailLogEntityConstants.HANDLESTATE, handleState);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.OPINION)
    public ILocaleString getOpinion() {
        return dynamicObject.getLocaleString(DetailLogEntityConstants.OPINION);
    }

    /**
     * Opinion is passed through subILocaleString with limit 490 before storage, the same limit as
     * the activity names and subject.
     */
    @Override
    public void setOpinion(ILocaleString opinion) {
        dynamicObject.set(DetailLogEntityConstants.OPINION, WfUtils.subILocaleString(opinion, 490));
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.GROUPID)
    public String getGroupId() {
        return dynamicObject.getString(DetailLogEntityConstants.GROUPID);
    }

    @Override
    public void setGroupId(String groupId) {
        dynamicObject.set(DetailLogEntityConstants.GROUPID, groupId);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.TERMINALWAY)
    public String getTerminalWay() {
        return dynamicObject.getString(DetailLogEntityConstants.TERMINALWAY);
    }

    @Override
    public void setTerminalWay(String terminalWay) {
        dynamicObject.set(DetailLogEntityConstants.TERMINALWAY, terminalWay);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.TYPE)
    public String getType() {
        return dynamicObject.getString(DetailLogEntityConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set(DetailLogEntityConstants.TYPE, type);
    }

    @Override
    @SimplePropertyAttribute(name = DetailLogEntityConstants.ERRORMESSAGE)
    public String getErrorMessage() {
        return dynamicObject.getString(DetailLogEntityConstants.ERRORMESSAGE);
    }

    /**
     * Error message goes through subStringForMax with limit 990, the largest limit in this class
     * and about twice the 490 used for names, subject and opinion.
     */
    @Override
    public void setErrorMessage(String errorMessage) {
        dynamicObject.set(DetailLogEntityConstants.ERRORMESSAGE, WfUtils.subStringForMax(errorMessage, 990));
    }

}

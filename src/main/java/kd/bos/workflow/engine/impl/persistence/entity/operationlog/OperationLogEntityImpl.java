/*
 * Implements the operation-log record as a thin view over the DynamicObject inherited from
 * AbstractEntity, with no field of its own. Each getter reads one named property from
 * OperationLogEntityConstants, and the matching setter writes it. Most setters store the argument
 * unchanged; the two opinion setters and setNote first pass text through WfUtils.subILocaleString,
 * and setNote also fills the separate note summary. getPersistentState exposes only the comment
 * id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class OperationLogEntityImpl extends AbstractEntity implements OperationLogEntity {

	private static final long serialVersionUID = 2627219975560721695L;

	/**
	 * Sets no property itself, so all values are whatever the inherited state starts with.
	 */
	public OperationLogEntityImpl() {

	}

	/**
	 * Hands the given DynamicObject to AbstractEntity; the accessors below then read and write the
	 * inherited dynamicObject field.
	 */
	public OperationLogEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.COMMENTID)
	public Long getCommentId() {
		// Reads the Long stored under commentid; the same key and value also form the whole of
		// getPersistentState.
		return dynamicObject.getLong(OperationLogEntityConstants.COMMENTID);
	}

	@Override
	public void setCommentId(Long commentId) {
		// Writes the argument as given, with no checks in this class; every plain setter below
		// follows the same pattern.
		this.dynamicObject.set(OperationLogEntityConstants.COMMENTID, commentId);
	}
	
	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.BIZIDENTIFYKEY)
	public String getBizIdentifyKey() {
		return dynamicObject.getString(OperationLogEntityConstants.BIZIDENTIFYKEY);
	}

	@Override
	public void setBizIdentifyKey(String bizIdentifyKey) {
		this.dynamicObject.set(OperationLogEntityConstants.BIZIDENTIFYKEY, bizIdentifyKey);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.TASKID)
	public Long getTaskId() {
		return dynamicObject.getLong(OperationLogEntityConstants.TASKID);
	}

	@Override
	public void setTaskId(Long taskId) {
		this.dynamicObject.set(OperationLogEntityConstants.TASKID, taskId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ACTIVITYID)
	public String getActivityId() {
		return dynamicObject.getString(OperationLogEntityConstants.ACTIVITYID);
	}

	@Override
	public void setActivityId(String activityId) {
		this.dynamicObject.set(OperationLogEntityConstants.ACTIVITYID, activityId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.STEP)
	public int getStep() {
		// Returns a primitive int, so callers never receive null here; setStep autoboxes its int
		// when storing it.
		return dynamicObject.getInt(OperationLogEntityConstants.STEP);
	}

	@Override
	public void setStep(int step) {
		this.dynamicObject.set(OperationLogEntityConstants.STEP, step);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.OWNERID)
	public Long getOwnerId() {
		return dynamicObject.getLong(OperationLogEntityConstants.OWNERID);
	}

	@Override
	public void setOwnerId(Long ownerId) {
		this.dynamicObject.set(OperationLogEntityConstants.OWNERID, ownerId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ASSIGNEEID)
	public String getAssigneeId() {
		return dynamicObject.getString(OperationLogEntityConstants.ASSIGNEEID);
	}

	@Override
	public void setAssigneeId(String assigneeId) {
		this.dynamicObject.set(OperationLogEntityConstants.ASSIGNEEID, assigneeId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.TYPE)
	public String getType() {
		// Holds the action kind as a free string; nothing in this class restricts it to the TYPE_
		// values in OperationLogEntityConstants.
		return dynamicObject.getString(OperationLogEntityConstants.TYPE);
	}

	@Override
	public void setType(String type) {
		this.dynamicObject.set(OperationLogEntityConstants.TYPE, type);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.PROCDEFID)
	public Long getProcDefId() {
		return dynamicObject.getLong(OperationLogEntityConstants.PROCDEFID);
	}

	@Override
	public void setProcDefId(Long procDefId) {
		this.dynamicObject.set(OperationLogEntityConstants.PROCDEFID, procDefId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.PROCINSTID)
	public Long getProcInstId() {
		return dynamicObject.getLong(OperationLogEntityConstants.PROCINSTID);
	}

	@Override
	public void setProcInstId(Long procInstId) {
		this.dynamicObject.set(OperationLogEntityConstants.PROCINSTID, procInstId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.BUSINESSKEY)
	public String getBusinessKey() {
		return dynamicObject.getString(OperationLogEntityConstants.BUSINESSKEY);
	}

	@Override
	public void setBusinessKey(String businessKey) {
		this.dynamicObject.set(OperationLogEntityConstants.BUSINESSKEY, businessKey);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.BILLNO)
	public String getBillNo() {
		return dynamicObject.getString(OperationLogEntityConstants.BILLNO);
	}

	@Override
	public void setBillNo(String billNo) {
		this.dynamicObject.set(OperationLogEntityConstants.BILLNO, billNo);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.TERMINALWAY)
	public String getTerminalWay() {
		return dynamicObject.getString(OperationLogEntityConstants.TERMINALWAY);
	}

	@Override
	public void setTerminalWay(String terminalWay) {
		this.dynamicObject.set(OperationLogEntityConstants.TERMINALWAY, terminalWay);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.OWNER)
	public ILocaleString getOwner() {
		// Localized properties are read with getLocaleString, so the result carries per-language
		// text rather than a single string.
		return dynamicObject.getLocaleString(OperationLogEntityConstants.OWNER);
	}

	@Override
	public void setOwner(ILocaleString owner) {
		this.dynamicObject.set(OperationLogEntityConstants.OWNER, owner);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ASSIGNEE)
	public ILocaleString getAssignee() {
		return dynamicObject.getLocaleString(OperationLogEntityConstants.ASSIGNEE);
	}

	@Override
	public void setAssignee(ILocaleString assignee) {
		this.dynamicObject.set(OperationLogEntityConstants.ASSIGNEE, assignee);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ACTIVITYNAME)
	public ILocaleString getActivityName() {
		return dynamicObject.getLocaleString(OperationLogEntityConstants.ACTIVITYNAME);
	}

	@Override
	public void setActivityName(ILocaleString activityName) {
		this.dynamicObject.set(OperationLogEntityConstants.ACTIVITYNAME, activityName);
	}
	
	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.OPINION)
	public ILocaleString getOpinion() {
		// The deprecated getter still reads its own opinion property and does not fall back to
		// nopinion.
		return dynamicObject.getLocaleString(OperationLogEntityConstants.OPINION);
	}

	@Override
	public void setOpinion(ILocaleString opinion) {
		// Stores the result of WfUtils.subILocaleString(opinion, 2990) instead of the argument
		// itself, so a later getOpinion may not return the same object or text that was passed in.
		this.dynamicObject.set(OperationLogEntityConstants.OPINION, WfUtils.subILocaleString(opinion,2990));
	}
	
	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.NOPINION)
	public ILocaleString getNOpinion() {
		return dynamicObject.getLocaleString(OperationLogEntityConstants.NOPINION);
	}

	@Override
	public void setNOpinion(ILocaleString nOpinion) {
		// Same treatment as setOpinion, but with 1990 instead of 2990; changing either number
		// affects only its own property.
		this.dynamicObject.set(OperationLogEntityConstants.NOPINION, WfUtils.subILocaleString(nOpinion,1990));
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.NOTE)
	public ILocaleString getNote() {
		return dynamicObject.getLocaleString(OperationLogEntityConstants.NOTE);
	}

	@Override
	public void setNote(ILocaleString note) {
		// The full note is stored unaltered first, then the summary property gets
		// subILocaleString(note, 300). Both writes must stay together, because nothing else in
		// this class sets notesummary and there is no getter for it here.
		this.dynamicObject.set(OperationLogEntityConstants.NOTE, note);
		this.dynamicObject.set(OperationLogEntityConstants.NOTESUMMARY, WfUtils.subILocaleString(note,300));
	}
	
	
	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.BIZNOTE)
	public ILocaleString getBizNote() {
		return dynamicObject.getLocaleString(OperationLogEntityConstants.BIZNOTE);
	}

	@Override
	public void setBizNote(ILocaleString bizNote) {
		this.dynamicObject.set(OperationLogEntityConstants.BIZNOTE, bizNote);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.RESULTNUMBER)
	public String getResultNumber() {
		return dynamicObject.getString(OperationLogEntityConstants.RESULTNUMBER);
	}

	@Override
	public void setResultNumber(String resultNumber) {
		this.dynamicObject.set(OperationLogEntityConstants.RESULTNUMBER, resultNumber);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.RESULTNAME)
	public ILocaleString getResultName() {
		return dynamicObject.getLocaleString(OperationLogEntityConstants.RESULTNAME);
	}

	@Override
	public void setResultName(ILocaleString resultName) {
		this.dynamicObject.set(OperationLogEntityConstants.RESULTNAME, resultName);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.DECISIONTYPE)
	public String getDecisionType() {
		return dynamicObject.getString(OperationLogEntityConstants.DECISIONTYPE);
	}

	@Override
	public void setDecisionType(String decisionType) {
		this.dynamicObject.set(OperationLogEntityConstants.DECISIONTYPE, decisionType);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ISPUBLIC)
	public Boolean getIsPublic() {
		// Returns the Boolean wrapper read with getBoolean; setIsPublic passes its argument, null
		// included, straight to the object.
		return dynamicObject.getBoolean(OperationLogEntityConstants.ISPUBLIC);
	}

	@Override
	public void setIsPublic(Boolean isPublic) {
		this.dynamicObject.set(OperationLogEntityConstants.ISPUBLIC, isPublic);
	}

	@Override
	public Object getPersistentState() {
		// A new map is built on every call, holding the single key commentid with the current
		// getCommentId() value. No other property is included, so two records compared by this
		// state differ only when their comment ids differ.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put(OperationLogEntityConstants.COMMENTID, getCommentId());
		return persistentState;
	}

}

/*
 * Keeps one participant's history record for a workflow task by reading and writing named
 * properties of the DynamicObject inherited from AbstractEntity, so the class has no instance
 * fields of its own. Each getter reads one property and each setter writes one. Several
 * localized-text setters pass the value through WfUtils.subILocaleString with a field-specific
 * number before storing it. The two formatter-style getters fall back to the plain name when their
 * own property is empty. getPersistentState collects a chosen subset of the properties into a map,
 * and getDynObjTypeName names the record type as "wf_hiparticipant".
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricIdentityLinkEntityImpl extends AbstractEntity implements HistoricIdentityLinkEntity, Serializable {

	private static final long serialVersionUID = 1L;

	public HistoricIdentityLinkEntityImpl() {
	}

	public HistoricIdentityLinkEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public Object getPersistentState() {
		// Builds a fresh map on each call from the current DynamicObject values, so later setter
		// calls never change a map already returned.
		Map<String, Object> persistentState = new HashMap<String, Object>(17);
		// These ten keys are always present, even when the value is null or false.
		persistentState.put("id", getId());
		persistentState.put("type", getType());
		persistentState.put("subscribesign", getSubscribesign());// 标志是否是订阅
		persistentState.put("transferOpinion", getTransferOpinion());
		persistentState.put("ownerId", getOwnerId());
		persistentState.put("processDefId", getProcessDefId());
		persistentState.put("endTime", getEndTime());
		persistentState.put("durationInMillis", getDurationInMillis());
		persistentState.put("priority", getPriority_2());
		persistentState.put("readtime", getReadTime());

		// The next nine keys are added only when the getter returns non-null, so a caller can tell
		// a missing userId from one that was set. Usernameformatter, trustnameformat and
		// currentsubject are never put in this map.
		if (getUserId() != null) {
			persistentState.put("userId", getUserId());
		}
		if (getTaskId() != null) {
			persistentState.put("taskId", getTaskId());
		}
		if (getProcessInstanceId() != null) {
			persistentState.put("processInstanceId", getProcessInstanceId());
		}

		if (getParenttaskid() != null) {
			persistentState.put("parenttaskid", getParenttaskid());
		}
		if (getUserName() != null) {
			persistentState.put("username", getUserName());
		}

		if (getCompositeTaskId() != null) {
			persistentState.put("compositetaskid", getCompositeTaskId());
		}

		if (getDelegateId() != null) {
			persistentState.put("delegateid", getDelegateId());
		}

		if (isDisplay() != null) {
			persistentState.put("display", isDisplay());
		}

		if (getTrustName() != null) {
			persistentState.put("trustname", getTrustName());
		}

		return persistentState;
	}

	/**
	 * Rests entirely on getUserId, so the result follows whatever normalizeId returns for the
	 * stored userId.
	 */
	public boolean isUser() {
		return getUserId() != null;
	}

	@SimplePropertyAttribute(name = "type")
	public String getType() {
		return dynamicObject.getString("type");
	}

	public void setType(String type) {
		dynamicObject.set("type", type);
	}

	@SimplePropertyAttribute(name = "userId")
	public Long getUserId() {
		return normalizeId(dynamicObject.getLong("userId"));
	}

	public void setUserId(Long userId) {
		dynamicObject.set("userId", userId);
	}

	@SimplePropertyAttribute(name = "taskId")
	public Long getTaskId() {
		return normalizeId(dynamicObject.getLong("taskId"));
	}

	public void setTaskId(Long taskId) {
		dynamicObject.set("taskId", taskId);
	}

	@SimplePropertyAttribute(name = "processInstanceId")
	public Long getProcessInstanceId() {
		return normalizeId(dynamicObject.getLong("processInstanceId"));
	}

	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set("processInstanceId", processInstanceId);
	}

	@SimplePropertyAttribute(name = "processDefId")
	public Long getProcessDefId() {
		return normalizeId(dynamicObject.getLong("processDefId"));
	}

	public void setProcessDefId(Long processDefId) {
		dynamicObject.set("processDefId", processDefId);
	}

	@SimplePropertyAttribute(name = "ownerId")
	public Long getOwnerId() {
		return normalizeId(dynamicObject.getLong("ownerId"));
	}

	public void setOwnerId(Long ownerId) {
		dynamicObject.set("ownerId", ownerId);
	}

	@SimplePropertyAttribute(name = "transferOpinion")
	public ILocaleString getTransferOpinion() {
		return dynamicObject.getLocaleString("transferOpinion");
	}

	public void setTransferOpinion(ILocaleString transferOpinion) {
		// The value passed through WfUtils.subILocaleString with 1990 is what gets stored, not the
		// caller's object itself.
		dynamicObject.set("transferOpinion", WfUtils.subILocaleString(transferOpinion, 1990));
	}

	@SimplePropertyAttribute(name = "subscribesign")
	public boolean getSubscribesign() {
		return dynamicObject.getBoolean("subscribesign");
	}

	public void setSubscribesign(boolean subscribesign) {
		dynamicObject.set("subscribesign", subscribesign);
	}

	@SimplePropertyAttribute(name = "parenttaskid")
	public Long getParenttaskid() {
		// Unlike the id getters above, parenttaskid, compositetaskid and delegateid return the raw
		// getLong result without normalizeId.
		return dynamicObject.getLong("parenttaskid");
	}

	public void setParenttaskid(Long parenttaskid) {
		dynamicObject.set("parenttaskid", parenttaskid);
	}

	/**
	 * The DynamicObject type name this entity is stored as.
	 */
	public String getDynObjTypeName() {
		return "wf_hiparticipant";
	}

	@SimplePropertyAttribute(name = "endTime")
	public Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}

	public void setEndTime(Date endTime) {
		dynamicObject.set("endTime", endTime);
	}

	@SimplePropertyAttribute(name = "durationInMillis")
	public Long getDurationInMillis() {
		return dynamicObject.getLong("durationInMillis");
	}

	public void setDurationInMillis(Long durationInMillis) {
		// Only positive durations are stored. For example, 0 or -5 leaves the earlier value in
		// place. A null argument throws NullPointerException when it is unboxed for the
		// comparison.
		if (durationInMillis > 0) {
			dynamicObject.set("durationInMillis", durationInMillis);
		}
	}

	@SimplePropertyAttribute(name = "priority")
	public Integer getPriority_2() {
		return dynamicObject.getInt("priority");
	}

	public void setPriority(Integer priority) {
		dynamicObject.set("priority", priority);
	}

	@Override
	public void setUserName(ILocaleString userName) {
		// Stored after WfUtils.subILocaleString with 255. Usernameformatter uses 500,
		// trustnameformat 490 and currentsubject 2990.
		dynamicObject.set("username", WfUtils.subILocaleString(userName, 255));
	}

	@Override
	@SimplePropertyAttribute(name = "username")
	public ILocaleString getUserName() {
		return dynamicObject.getLocaleString("username");
	}

	@Override
	public void setUserNameFormatter(ILocaleString userNameFormatter) {
		dynamicObject.set("usernameformatter", WfUtils.subILocaleString(userNameFormatter, 500));
	}

	@Override
	@SimplePropertyAttribute(name = "usernameformatter")
	public ILocaleString getUserNameFormatter() {
		// When the formatter is empty by WfUtils.isEmpty, the username is returned instead, so an
		// entity that had only setUserName called still yields a value here.
		ILocaleString userNameFormatter = dynamicObject.getLocaleString("usernameformatter");
		if (WfUtils.isEmpty(userNameFormatter)) {
			userNameFormatter = getUserName();
		}
		return userNameFormatter;
	}

	@Override
	public void setCompositeTaskId(Long compitaskid) {
		dynamicObject.set("compositetaskid", compitaskid);
	}

	@Override
	@SimplePropertyAttribute(name = "compositetaskid")
	public Long getCompositeTaskId() {
		return dynamicObject.getLong("compositetaskid");
	}

	@Override
	@SimplePropertyAttribute(name = "delegateid")
	public Long getDelegateId() {
		return dynamicObject.getLong("delegateid");
	}

	@Override
	public void setDelegateId(Long delegateId) {
		dynamicObject.set("delegateid", delegateId);
	}

	@Override
	@SimplePropertyAttribute(name = "display")
	public Boolean isDisplay() {
		return dynamicObject.getBoolean("display");
	}

	@Override
	public void setDisplay(Boolean isDisplay) {
		dynamicObject.set("display", isDisplay);

	}

	@Override
	@SimplePropertyAttribute(name = "trustname")
	public ILocaleString getTrustName() {
		return dynamicObject.getLocaleString("trustname");
	}

	@Override
	public void setTrustName(ILocaleString trustName) {
		// Unlike the other localized setters, this stores the value as given, without
		// WfUtils.subILocaleString.
		dynamicObject.set("trustname", trustName);

	}

	@Override
	public void setTrustNameFormat(ILocaleString trustNameFormat) {
		dynamicObject.set("trustnameformat", WfUtils.subILocaleString(trustNameFormat, 490));
	}

	@Override
	public ILocaleString getTrustNameFormat() {
		// Falls back to getTrustName when trustnameformat is empty, the same pattern as
		// getUserNameFormatter.
		ILocaleString trustNameFormat = dynamicObject.getLocaleString("trustnameformat");
		if (WfUtils.isEmpty(trustNameFormat)) {
			trustNameFormat = getTrustName();
		}
		return trustNameFormat;
	}

	public void setCurrenSubject(ILocaleString currentSubject) {
		dynamicObject.set("currentsubject", WfUtils.subILocaleString(currentSubject, 2990));
	}

	@SimplePropertyAttribute(name = "currentsubject")
	public ILocaleString getCurrenSubject() {
		return dynamicObject.getLocaleString("currentsubject");
	}
	
	@SimplePropertyAttribute(name = "readtime")
	public Date getReadTime() {
		return dynamicObject.getDate("readtime");
	}

	public void setReadTime(Date readTime) {
		dynamicObject.set("readtime", readTime);
	}

}

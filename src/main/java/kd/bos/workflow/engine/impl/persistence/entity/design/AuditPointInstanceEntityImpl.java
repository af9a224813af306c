/*
 * Wraps a DynamicObject of type wf_auditpointinstance and exposes each audit point column through
 * typed getters and setters that read and write that object by field name. getPersistentState
 * turns the current values into a map keyed by column name for the persistence layer, always
 * keeping id, skipping null values and a zero sequence, then passes the map through the inherited
 * addToCreateAndModifyDate helper. Every Long id getter goes through the inherited normalizeId,
 * while string, locale and flag getters return exactly what the DynamicObject gives. All accessors
 * work on the dynamicObject inherited from AbstractEntity, so a value set through a setter is what
 * a later getter or getPersistentState call reads.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class AuditPointInstanceEntityImpl extends AbstractEntity implements AuditPointInstanceEntity, Serializable {

	private static final long serialVersionUID = 7980371712888634027L;

	public static final String BOS_WF_ENGINE = "bos-wf-engine";

	public AuditPointInstanceEntityImpl() {
	}

	public AuditPointInstanceEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public Object getPersistentState() {
		// Capacity 23 is only a starting size for the HashMap; it grows if more entries are put.
		Map<String, Object> persistentState = new HashMap<String, Object>(23);
		Long id = this.getId();
		// Id is put unconditionally, even when null, unlike each column checked below.
		persistentState.put("id", id);
		// The sequence is a primitive int, so zero is taken as unset and left out: a sequence of 0
		// adds no auditpointseq key, while a sequence of 3 adds auditpointseq=3.
		int auditPointSeq = this.getAuditPointSeq();
		if (auditPointSeq != 0) {
			persistentState.put("auditpointseq", auditPointSeq);
		}
		// From here each column is added only when its getter returns non-null, so a missing value
		// produces no key rather than a null entry; a record with no task, for example, gives a
		// map without taskid.
		Long processInstanceId = this.getProcessInstanceId();
		if (processInstanceId != null) {
			persistentState.put("processinstanceid", processInstanceId);
		}
		// Id values here come from the normalizeId-based getters, so the map holds the normalized
		// form, not the raw field.
		Long executionId = this.getExecutionId();
		if (executionId != null) {
			persistentState.put("executionid", executionId);
		}
		Long activityInstanceId = this.getActivityInstanceId();
		if (activityInstanceId != null) {
			persistentState.put("activityinstanceid", activityInstanceId);
		}
		Long taskId = this.getTaskId();
		if (taskId != null) {
			persistentState.put("taskid", taskId);
		}
		String actid = this.getActId();
		if (actid != null) {
			persistentState.put("actid", actid);
		}
		String businessKey = this.getBusinessKey();
		if (businessKey != null) {
			persistentState.put("businesskey", businessKey);
		}
		String entityNumber = this.getEntityNumber();
		if (entityNumber != null) {
			persistentState.put("entitynumber", entityNumber);
		}
		String type = this.getType();
		if (type != null) {
			persistentState.put("type", type);
		}
		String condition = this.getCondition();
		if (condition != null) {
			persistentState.put("condition", condition);
		}
		// Flags pass this check whenever they are non-null, so a false flag is still written as
		// false; only null leaves the key out.
		Boolean isDisplay = this.isDisplay();
		if (isDisplay != null) {
			persistentState.put("isdisplay", isDisplay);
		}
		// Localized values go into the map as whole ILocaleString objects, not reduced to a single
		// language.
		ILocaleString displayName = this.getDisplayname();
		if (displayName != null) {
			persistentState.put("displayname", displayName);
		}
		ILocaleString descriptionExpression = this.getDescriptionExpression();
		if (descriptionExpression != null) {
			persistentState.put("descriptionexpression", descriptionExpression);
		}
		ILocaleString description = this.getDescription();
		if (description != null) {
			persistentState.put("description", description);
		}
		String businessRule = this.getBusinessRule();
		if (businessRule != null) {
			persistentState.put("businessrule", businessRule);
		}
		String checkResult = this.getCheckResult();
		if (checkResult != null) {
			persistentState.put("checkresult", checkResult);
		}
		Boolean isNeedReason = this.isNeedReason();
		if (isNeedReason != null) {
			persistentState.put("isneedreason", isNeedReason);
		}
		ILocaleString failedReasonExpression = this.getFailedReasonExpression();
		if (failedReasonExpression != null) {
			persistentState.put("failedreasonexpression", failedReasonExpression);
		}
		ILocaleString failedReason = this.getFailedReason();
		if (failedReason != null) {
			persistentState.put("failedreason", failedReason);
		}
		Boolean isImmediately = this.isImmediately();
		if (isImmediately != null) {
			persistentState.put("isimmediately", isImmediately);
		}
		Long assigneeId = this.getAssigneeId();
		if (assigneeId != null) {
			persistentState.put("assigneeid", assigneeId);
		}
		ILocaleString assigneeName = this.getAssigneeName();
		if (assigneeName != null) {
			persistentState.put("assigneename", assigneeName);
		}
		// No date column is added in this method itself; the finished map is handed to the
		// inherited addToCreateAndModifyDate before it is returned.
		addToCreateAndModifyDate(persistentState);
		return persistentState;
	}

	/**
	 * Returns the same name that AuditPointInstanceEntityManagerImpl reports from getEntityName,
	 * so both refer to one entity type.
	 */
	@Override
	public String getDynObjTypeName() {
		return "wf_auditpointinstance";
	}

	@Override
	@SimplePropertyAttribute(name = "auditpointseq")
	public int getAuditPointSeq() {
		return this.dynamicObject.getInt("auditpointseq");
	}

	/**
	 * Each setter writes the argument straight into the DynamicObject under the same field name
	 * its getter reads, with no validation or conversion on the way in.
	 */
	@Override
	public void setAuditPointSeq(int auditPointSeq) {
		this.dynamicObject.set("auditpointseq", auditPointSeq);
	}

	@Override
	@SimplePropertyAttribute(name = "processinstanceid")
	public Long getProcessInstanceId() {
		// Only the read side goes through normalizeId; the matching setter stores the Long as
		// given. Every other Long getter in this class follows the same pattern.
		return normalizeId(dynamicObject.getLong("processinstanceid"));
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		this.dynamicObject.set("processinstanceid", processInstanceId);
	}

	@Override
	@SimplePropertyAttribute(name = "executionid")
	public Long getExecutionId() {
		return normalizeId(dynamicObject.getLong("executionid"));
	}

	@Override
	public void setExecutionId(Long executionId) {
		this.dynamicObject.set("executionid", executionId);
	}

	@Override
	@SimplePropertyAttribute(name = "activityinstanceid")
	public Long getActivityInstanceId() {
		return normalizeId(dynamicObject.getLong("activityinstanceid"));
	}

	@Override
	public void setActivityInstanceId(Long activityInstanceId) {
		this.dynamicObject.set("activityinstanceid", activityInstanceId);
	}

	@Override
	@SimplePropertyAttribute(name = "taskid")
	public Long getTaskId() {
		return normalizeId(dynamicObject.getLong("taskid"));
	}

	@Override
	public void setTaskId(Long taskId) {
		this.dynamicObject.set("taskid", taskId);
	}

	/**
	 * String fields come back as DynamicObject.getString returns them, with no trimming or
	 * defaulting applied here.
	 */
	@Override
	@SimplePropertyAttribute(name = "businesskey")
	public String getBusinessKey() {
		return dynamicObject.getString("businesskey");
	}

	@Override
	public void setBusinessKey(String businessKey) {
		this.dynamicObject.set("businesskey", businessKey);
	}

	@Override
	@SimplePropertyAttribute(name = "entitynumber")
	public String getEntityNumber() {
		return dynamicObject.getString("entitynumber");
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		this.dynamicObject.set("entitynumber", entityNumber);
	}

	@Override
	@SimplePropertyAttribute(name = "type")
	public String getType() {
		return dynamicObject.getString("type");
	}

	@Override
	public void setType(String type) {
		this.dynamicObject.set("type", type);
	}

	@Override
	@SimplePropertyAttribute(name = "condition")
	public String getCondition() {
		return dynamicObject.getString("condition");
	}

	@Override
	public void setCondition(String condition) {
		this.dynamicObject.set("condition", condition);
	}

	/**
	 * Flag getters return the Boolean from DynamicObject.getBoolean unchanged, which
	 * getPersistentState then tests only for null.
	 */
	@Override
	@SimplePropertyAttribute(name = "isdisplay")
	public Boolean isDisplay() {
		return dynamicObject.getBoolean("isdisplay");
	}

	@Override
	public void setDisplay(Boolean isDisplay) {
		this.dynamicObject.set("isdisplay", isDisplay);
	}

	@Override
	@SimplePropertyAttribute(name = "displayname")
	public ILocaleString getDisplayname() {
		return dynamicObject.getLocaleString("displayname");
	}

	@Override
	public void setDisplayname(ILocaleString displayName) {
		this.dynamicObject.set("displayname", displayName);
	}

	@Override
	@SimplePropertyAttribute(name = "descriptionexpression")
	public ILocaleString getDescriptionExpression() {
		return dynamicObject.getLocaleString("descriptionexpression");
	}

	@Override
	public void setDescriptionExpression(ILocaleString descriptionExpression) {
		this.dynamicObject.set("descriptionexpression", descriptionExpression);
	}

	@Override
	@SimplePropertyAttribute(name = "description")
	public ILocaleString getDescription() {
		return dynamicObject.getLocaleString("description");
	}

	@Override
	public void setDescription(ILocaleString description) {
		this.dynamicObject.set("description", description);
	}

	@Override
	@SimplePropertyAttribute(name = "businessrule")
	public String getBusinessRule() {
		return dynamicObject.getString("businessrule");
	}

	@Override
	public void setBusinessRule(String businessRule) {
		this.dynamicObject.set("businessrule", businessRule);
	}

	@Override
	@SimplePropertyAttribute(name = "failedreasonexpression")
	public ILocaleString getFailedReasonExpression() {
		return dynamicObject.getLocaleString("failedreasonexpression");
	}

	@Override
	public void setFailedReasonExpression(ILocaleString failedReasonExpression) {
		this.dynamicObject.set("failedreasonexpression", failedReasonExpression);
	}

	@Override
	@SimplePropertyAttribute(name = "failedreason")
	public ILocaleString getFailedReason() {
		return dynamicObject.getLocaleString("failedreason");
	}

	@Override
	public void setFailedReason(ILocaleString failedReason) {
		this.dynamicObject.set("failedreason", failedReason);
	}

	@Override
	@SimplePropertyAttribute(name = "isimmediately")
	public Boolean isImmediately() {
		return dynamicObject.getBoolean("isimmediately");
	}

	@Override
	public void setImmediately(Boolean isImmediately) {
		this.dynamicObject.set("isimmediately", isImmediately);
	}

	@Override
	@SimplePropertyAttribute(name = "assigneeid")
	public Long getAssigneeId() {
		return normalizeId(dynamicObject.getLong("assigneeid"));
	}

	@Override
	public void setAssigneeId(Long assigneeId) {
		this.dynamicObject.set("assigneeid", assigneeId);
	}

	@Override
	@SimplePropertyAttribute(name = "assigneename")
	public ILocaleString getAssigneeName() {
		return dynamicObject.getLocaleString("assigneename");
	}

	@Override
	public void setAssigneeName(ILocaleString assigneeName) {
		this.dynamicObject.set("assigneename", assigneeName);
	}

	/**
	 * Creator and modifier ids are read through normalizeId like the other ids, and the manager's
	 * select list loads them as createrid and modifierid.
	 */
	@Override
	@SimplePropertyAttribute(name = "createrid")
	public Long getCreaterId() {
		return normalizeId(dynamicObject.getLong("createrid"));
	}

	@Override
	public void setCreaterId(Long createrId) {
		this.dynamicObject.set("createrid", createrId);
	}

	@Override
	@SimplePropertyAttribute(name = "modifierid")
	public Long getModifierId() {
		return normalizeId(dynamicObject.getLong("modifierid"));
	}

	@Override
	public void setModifierId(Long modifierId) {
		this.dynamicObject.set("modifierid", modifierId);
	}
	
	@Override
	@SimplePropertyAttribute(name = "actid")
	public String getActId() {
		return dynamicObject.getString("actid");
	}

	@Override
	public void setActId(String actId) {
		this.dynamicObject.set("actid", actId);
	}

	@Override
	@SimplePropertyAttribute(name = "checkresult")
	public String getCheckResult() {
		return dynamicObject.getString("checkresult");
	}

	@Override
	public void setCheckResult(String checkResult) {
		this.dynamicObject.set("checkresult", checkResult);
	}

	/**
	 * Read with getBoolean like the other flags, so the result is whatever Boolean the
	 * DynamicObject holds for isneedreason.
	 */
	@Override
	@SimplePropertyAttribute(name = "isneedreason")
	public Boolean isNeedReason() {
		return dynamicObject.getBoolean("isneedreason");
	}

	@Override
	public void setNeedReason(Boolean isNeedReason) {
		this.dynamicObject.set("isneedreason", isNeedReason);
	}

	@Override
	@SimplePropertyAttribute(name = "isneedmark")
	public Boolean isNeedMark() {
		return dynamicObject.getBoolean("isneedmark");
	}

	@Override
	public void setNeedMark(Boolean isNeedMark) {
		this.dynamicObject.set("isneedmark", isNeedMark);
	}	
}

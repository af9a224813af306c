/*
 * Stores one relation between a task and a rule on a wf_ruletaskrelation dynamic object, with
 * every accessor reading or writing that object under the lowercase property constants. Changes to
 * the rule type and user id are also gathered into a per-instance map of attribute modify records,
 * which callers read and reset through the AttributeModifyRecordWare methods. getPersistentState
 * turns the current values into a map that always includes the id and otherwise only fields that
 * hold a value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

public class RuleTaskRelationEntityImpl extends AbstractEntity implements RuleTaskRelationEntity {
	public static final String TASKID = "taskid";
	public static final String RULEID = "ruleid";
	public static final String MARKID = "markid";
	public static final String USERID = "userid";
	public static final String RULETYPE = "ruletype";
	public static final String PRIORITY = "priority";
	public static final String CURRENTSUBJECT = "currentsubject";
	/**
	 * The process instance id is stored under processinstanceid, a name that differs from both the
	 * PROCINSTID constant and the getProcinstId accessor.
	 */
	public static final String PROCINSTID = "processinstanceid";

	public RuleTaskRelationEntityImpl(DynamicObject dynamicObject){
		super(dynamicObject);
	}
	public RuleTaskRelationEntityImpl(){
	}

	public String getDynObjTypeName(){
		return "wf_ruletaskrelation";
	}

	@SimplePropertyAttribute(name=TASKID)
	public Long getTaskid() {
		return dynamicObject.getLong(TASKID);
	}

	@Override
	public void setTaskid(Long taskid) {
		dynamicObject.set(TASKID,taskid);
	}

	@SimplePropertyAttribute(name=RULEID)
	public Long getRuleid() {
		return dynamicObject.getLong(RULEID);
	}

	@Override
	public void setRuleid(Long ruleid) {
		dynamicObject.set(RULEID,ruleid);
	}

	@SimplePropertyAttribute(name=RULETYPE)
	public String getRuletype() {
		return dynamicObject.getString(RULETYPE);
	}

	@Override
	public void setRuletype(String ruletype) {
		// The change record is gathered before the set, so the helper receives the dynamic object
		// while it still holds the previous rule type.
		gatherAttributeModifyRecord(RULETYPE,ruletype);
		dynamicObject.set(RULETYPE,ruletype);
	}

	@SimplePropertyAttribute(name=MARKID)
	public Long getMarkid() {
		return dynamicObject.getLong(MARKID);
	}

	@Override
	public void setMarkid(Long markid) {
		dynamicObject.set(MARKID,markid);
	}

	@SimplePropertyAttribute(name=USERID)
	public Long getUserid() {
		return dynamicObject.getLong(USERID);
	}

	@Override
	public void setUserid(Long userid) {
		// Same gather-then-set order as setRuletype; only these two setters feed the modify
		// records, so changes to any other field are not tracked.
		gatherAttributeModifyRecord(USERID,userid);
		dynamicObject.set(USERID,userid);
	}

	@Override
	@SimplePropertyAttribute(name=PRIORITY)
	public Integer getPriority_2() {
		return dynamicObject.getInt(PRIORITY);
	}

	@Override
	public void setPriority(Integer priority) {
		dynamicObject.set(PRIORITY,priority);
	}

	@Override
	public Object getPersistentState() {
		Map<String, Object> persistentState = new HashMap<String, Object>();
		// The id is put unconditionally, even when unset, while every other field passes
		// WfUtils.isNotEmpty or, for priority, a plain null check.
		persistentState.put("id", getId());
		Long taskid = getTaskid();
		if (WfUtils.isNotEmpty(taskid)) {
			persistentState.put(TASKID, taskid);
		}
		Long ruleid = getRuleid();
		if (WfUtils.isNotEmpty(ruleid)) {
			persistentState.put(RULEID, ruleid);
		}
		String ruletype = getRuletype();
		if (WfUtils.isNotEmpty(ruletype)) {
			persistentState.put(RULETYPE, ruletype);
		}
		Long markid = getMarkid();
		if (WfUtils.isNotEmpty(markid)) {
			persistentState.put(MARKID, markid);
		}
		Long userid = getUserid();
		if (WfUtils.isNotEmpty(userid)) {
			persistentState.put(USERID, userid);
		}
		Integer priority = getPriority_2();
		// Priority is checked only for null, so a priority of 0 is still written to the map.
		if (priority!=null) {
			persistentState.put(PRIORITY, priority);
		}
		ILocaleString currentSubject=getCurrentSubject();
		if (WfUtils.isNotEmpty(currentSubject)) {
			persistentState.put(CURRENTSUBJECT, currentSubject);
		}
		Long procinstId=getProcinstId();
		if (WfUtils.isNotEmpty(procinstId)) {
			persistentState.put(PROCINSTID, procinstId);
		}
		return persistentState;
	}

	@Override
	@SimplePropertyAttribute(name=CURRENTSUBJECT)
	public ILocaleString getCurrentSubject() {
		return dynamicObject.getLocaleString(CURRENTSUBJECT);
	}

	@Override
	public void setCurrentSubject(ILocaleString currentSubject) {
		dynamicObject.set(CURRENTSUBJECT,currentSubject);
	}

	@Override
	@SimplePropertyAttribute(name=PROCINSTID)
	public Long getProcinstId() {
		return dynamicObject.getLong(PROCINSTID);
	}

	@Override
	public void setProcinstId(Long procinstId) {
		dynamicObject.set(PROCINSTID,procinstId);
	}

	/**
	 * Per-instance modify-record map, returned by getAttributesModifyRecords and replaced by
	 * clearAttributesModifyRecords.
	 */
	Map<String, AttributeModifyRecord> attributeModifyRecords = new HashMap<String, AttributeModifyRecord>();
	@Override
	public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
		return attributeModifyRecords;
	}

	@Override
	public void clearAttributesModifyRecords() {
		// Replaces the map instead of clearing it, so a map obtained earlier from
		// getAttributesModifyRecords keeps its old entries.
		attributeModifyRecords = new HashMap<String, AttributeModifyRecord>();
	}

	private void gatherAttributeModifyRecord(String attribute,Object newValue) {
		// Delegates to the inherited overload, passing this entity's dynamic object.
		gatherAttributeModifyRecord(dynamicObject,attribute,newValue);
	}
}

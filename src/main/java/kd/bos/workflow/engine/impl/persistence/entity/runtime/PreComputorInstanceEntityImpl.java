/*
 * Implements the precomputed handler instance on top of the dynamicObject field inherited from
 * AbstractEntity. Each getter reads the value under its interface key and each setter writes it
 * back under the same key, with nothing cached in fields. getPersistentState reads every property
 * through those getters and returns them with the id as a map, so changing a getter also changes
 * the snapshot. Both constructors only delegate to AbstractEntity, and since every accessor
 * dereferences dynamicObject, it must be set before they are called.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class PreComputorInstanceEntityImpl extends AbstractEntity implements PreComputorInstanceEntity, Serializable  {

	private static final long serialVersionUID = -4992565783703259300L;

	/**
	 * Implicitly calls AbstractEntity's no-argument constructor; the body adds nothing.
	 */
	public PreComputorInstanceEntityImpl() {
		
	}
	
	/**
	 * Hands the record to AbstractEntity, whose dynamicObject field every accessor below uses.
	 */
	public PreComputorInstanceEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}
	
	/**
	 * Builds a snapshot with 18 entries: "id" plus the 17 properties that have accessors. The
	 * initial capacity of 18 rounds up to a 32-slot table whose resize threshold at the default
	 * 0.75 load factor is 24, so all 18 puts fit without rehashing.
	 */
	@Override
	public Object getPersistentState() {
		Map<String, Object> persistentState = new HashMap<String, Object>(18);
		Long id = this.getId();
		persistentState.put("id", id);
		Long processInstanceId = this.getProcessInstanceId();
		persistentState.put(PROCESSINSTANCEID, processInstanceId);
		Long schemeId = this.getSchemeId();
		persistentState.put(SCHEMEID, schemeId);
		String strategy = this.getStrategy();
		persistentState.put(STRATEGY, strategy);
		Boolean validity = this.getValidity();
		persistentState.put(VALIDITY, validity);
		// The primitive int from getVersion is autoboxed to Integer when stored in the map.
		int version = this.getVersion();
		persistentState.put(VERSION, version);
		String businessKey = this.getBusinessKey();
		persistentState.put(BUSINESSKEY, businessKey);
		String billNo = this.getBillNo();
		persistentState.put(BILLNO, billNo);
		Long processDefinitionId = this.getProcessDefinitionId();
		persistentState.put(PROCESSDEFINITIONID, processDefinitionId);
		String activityId = this.getActivityId();
		persistentState.put(ACTIVITYID, activityId);
		ILocaleString activityName = this.getActivityName();
		persistentState.put(ACTIVITYNAME, activityName);
		String entryNodeId = this.getEntryNodeId();
		persistentState.put(ENTRYNODEID, entryNodeId);
		ILocaleString entryNodeName = this.getEntryNodeName();
		persistentState.put(ENTRYNODENAME, entryNodeName);
		String entryAuditNumber = this.getEntryAuditNumber();
		persistentState.put(ENTRYAUDITNUMBER, entryAuditNumber);
		ILocaleString entryAuditName = this.getEntryAuditName();
		persistentState.put(ENTRYAUDITNAME, entryAuditName);
		Long entryTaskId = this.getEntryTaskId();
		persistentState.put(ENTRYTASKID, entryTaskId);
		Long executionId = this.getExecutionId();
		persistentState.put(EXECUTIONID, executionId);
		// The map holds the collection object the getter returns; no copy is made here.
		DynamicObjectCollection preComputorResult = this.getPreComputorResult();
		persistentState.put(PRECOMPUTORRESULT, preComputorResult);
		return persistentState;
	}
	
	/**
	 * The annotation name and the key the getter reads are the same constant, as in every getter
	 * of this class; keep both in step on any rename.
	 */
	@SimplePropertyAttribute(name = PROCESSINSTANCEID)
	@Override
	public Long getProcessInstanceId() {
		// The cast yields the interface's Long return type; what comes back for an absent value is
		// decided by DynamicObject.getLong.
		return (Long) dynamicObject.getLong(PROCESSINSTANCEID);
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set(PROCESSINSTANCEID, processInstanceId);
	}

	/**
	 * getter method
	 * 
	 * @see PreComputorInstanceEntity#getSchemeId
	 * 
	 */
	@SimplePropertyAttribute(name = SCHEMEID)
	@Override
	public Long getSchemeId() {
		return (Long) dynamicObject.getLong(SCHEMEID);
	}

	/**
	 * setter method
	 * 
	 * @see PreComputorInstanceEntity#setSchemeId
	 * 
	 * @param schemeId
	 *            参与者方案
	 *            
	 */
	@Override
	public void setSchemeId(Long schemeId) {
		dynamicObject.set(SCHEMEID, schemeId);
	}
	
	@SimplePropertyAttribute(name = STRATEGY)
	@Override
	public String getStrategy() {
		return dynamicObject.getString(STRATEGY);
	}

	@Override
	public void setStrategy(String strategy) {
		dynamicObject.set(STRATEGY, strategy);
	}

	@SimplePropertyAttribute(name = VALIDITY)
	@Override
	public Boolean getValidity() {
		// Cast to match the interface's Boolean wrapper type.
		return (Boolean) dynamicObject.getBoolean(VALIDITY);
	}

	@Override
	public void setValidity(Boolean validity) {
		dynamicObject.set(VALIDITY, validity);
	}

	@SimplePropertyAttribute(name = VERSION)
	@Override
	public int getVersion() {
		// Read with getInt into an int return type, so the version never comes back as null.
		return dynamicObject.getInt(VERSION);
	}

	@Override
	public void setVersion(int version) {
		dynamicObject.set(VERSION, version);
	}


	@SimplePropertyAttribute(name = BUSINESSKEY)
	@Override
	public String getBusinessKey() {
		return dynamicObject.getString(BUSINESSKEY);
	}

	@Override
	public void setBusinessKey(String businessKey) {
		dynamicObject.set(BUSINESSKEY, businessKey);
	}
	
	@SimplePropertyAttribute(name = BILLNO)
	@Override
	public String getBillNo() {
		return dynamicObject.getString(BILLNO);
	}

	@Override
	public void setBillNo(String billNo) {
		dynamicObject.set(BILLNO, billNo);
	}

	@SimplePropertyAttribute(name = PROCESSDEFINITIONID)
	@Override
	public Long getProcessDefinitionId() {
		return (Long) dynamicObject.getLong(PROCESSDEFINITIONID);
	}

	@Override
	public void setProcessDefinitionId(Long processdefinitionId) {
		dynamicObject.set(PROCESSDEFINITIONID, processdefinitionId);
	}

	@SimplePropertyAttribute(name = ACTIVITYID)
	@Override
	public String getActivityId() {
		return dynamicObject.getString(ACTIVITYID);
	}

	@Override
	public void setActivityId(String activityId) {
		dynamicObject.set(ACTIVITYID, activityId);
	}

	@SimplePropertyAttribute(name = ACTIVITYNAME)
	@Override
	public ILocaleString getActivityName() {
		// Names are read with getLocaleString rather than getString, matching the ILocaleString
		// type the interface declares.
		return dynamicObject.getLocaleString(ACTIVITYNAME);
	}

	@Override
	public void setActivityName(ILocaleString activityName) {
		dynamicObject.set(ACTIVITYNAME, activityName);
	}

	@SimplePropertyAttribute(name = ENTRYNODEID)
	@Override
	public String getEntryNodeId() {
		return dynamicObject.getString(ENTRYNODEID);
	}

	@Override
	public void setEntryNodeId(String entryNodeId) {
		dynamicObject.set(ENTRYNODEID, entryNodeId);
	}

	@SimplePropertyAttribute(name = ENTRYNODENAME)
	@Override
	public ILocaleString getEntryNodeName() {
		return dynamicObject.getLocaleString(ENTRYNODENAME);
	}

	@Override
	public void setEntryNodeName(ILocaleString entryNodeName) {
		dynamicObject.set(ENTRYNODENAME, entryNodeName);
	}

	@SimplePropertyAttribute(name = ENTRYAUDITNUMBER)
	@Override
	public String getEntryAuditNumber() {
		return dynamicObject.getString(ENTRYAUDITNUMBER);
	}

	@Override
	public void setEntryAuditNumber(String entryAuditNumber) {
		dynamicObject.set(ENTRYAUDITNUMBER, entryAuditNumber);
	}

	@SimplePropertyAttribute(name = ENTRYAUDITNAME)
	@Override
	public ILocaleString getEntryAuditName() {
		return dynamicObject.getLocaleString(ENTRYAUDITNAME);
	}

	@Override
	public void setEntryAuditName(ILocaleString entryAuditName) {
		dynamicObject.set(ENTRYAUDITNAME, entryAuditName);
	}

	@SimplePropertyAttribute(name = ENTRYTASKID)
	@Override
	public Long getEntryTaskId() {
		return (Long) dynamicObject.getLong(ENTRYTASKID);
	}

	@Override
	public void setEntryTaskId(Long entryTaskId) {
		dynamicObject.set(ENTRYTASKID, entryTaskId);
	}

	@SimplePropertyAttribute(name = EXECUTIONID)
	@Override
	public Long getExecutionId() {
		return (Long) dynamicObject.getLong(EXECUTIONID);
	}

	@Override
	public void setExecutionId(Long executionId) {
		dynamicObject.set(EXECUTIONID, executionId);
	}

	@SimplePropertyAttribute(name = PRECOMPUTORRESULT)
	@Override
	public DynamicObjectCollection getPreComputorResult() {
		// Returns the collection stored under PRECOMPUTORRESULT; setPreComputorResult below
		// replaces it as a whole.
		return dynamicObject.getDynamicObjectCollection(PRECOMPUTORRESULT);
	}

	@Override
	public void setPreComputorResult(DynamicObjectCollection preComputorResult) {
		dynamicObject.set(PRECOMPUTORRESULT, preComputorResult);
	}

}

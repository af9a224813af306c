/*
 * Backs each ProcessConfigEntity property with a field of the wrapped DynamicObject, reading and
 * writing it by the lower-case name also given in each getter's SimplePropertyAttribute.
 * getPersistentState builds a map of id and up to four further values. setStartCondition filters
 * out blank input, while every other setter writes its value straight through.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessConfigEntityImpl extends AbstractEntity implements ProcessConfigEntity, Serializable{
	private static final long serialVersionUID = 5940515771717724067L;

	/**
	 * Used where a config is assembled by hand, such as rows read by a raw SQL query in
	 * ProcessConfigEntityManagerImpl.
	 */
	public ProcessConfigEntityImpl(){
		
	}
	/**
	 * Wraps an existing DynamicObject, so getters read the values it already holds.
	 */
	public ProcessConfigEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	/**
	 * Only id, procdefid, exceptionconfig, startcondition and condruleid go into the map, and the
	 * last four only when non-null; the other properties never appear in it.
	 */
	@Override
	public Object getPersistentState() {
		Map<String,Object> persistentState = new HashMap<>();
		Long id = this.getId();
		persistentState.put("id",id);
		Long processDefinitionId = this.getProcDefId();
		// Example: a null definition id leaves the procdefid key out, so the map holds just id
		// plus whichever other fields are set.
		if (processDefinitionId != null) {
			persistentState.put("procdefid", processDefinitionId);
		}
		String exceptionConfig = this.getExceptionConfig();
		if(exceptionConfig != null){
			persistentState.put("exceptionconfig", exceptionConfig);
		}
		String startCondition = this.getStartCondition();
		if(startCondition != null){
			persistentState.put("startcondition", startCondition);
		}
		Long condRuleId = this.getCondRuleId();
		if(condRuleId != null){
			persistentState.put("condruleid", condRuleId);
		}
		return persistentState;
	}
	
	@SimplePropertyAttribute(name = "procdefid")
	public Long getProcDefId() {
		// procdefid passes through normalizeId before it is returned, while condruleid below is
		// returned as read.
		return normalizeId(dynamicObject.getLong("procdefid"));
	}

	@Override
	public void setProcDefId(Long procDefId) {
		dynamicObject.set("procdefid", procDefId);
	}

	@SimplePropertyAttribute(name = "exceptionconfig")
	public String getExceptionConfig() {
		return dynamicObject.getString("exceptionconfig");
	}
	
	@Override
	public void setExceptionConfig(String exception) {
		dynamicObject.set("exceptionconfig", exception);
	}
	@SimplePropertyAttribute(name = "startcondition")
	public String getStartCondition() {
		return dynamicObject.getString("startcondition");
	}

	@Override
	public void setStartCondition(String condition) {
		// Null is stored, clearing the condition, and non-blank text is stored as given; a string
		// that is empty after trimming, such as "  ", is ignored and the previous condition stays.
		if(condition == null || !"".equals(condition.trim())){
			dynamicObject.set("startcondition", condition);
		}
	}
	@SimplePropertyAttribute(name = "condruleid")
	public Long getCondRuleId() {
		return dynamicObject.getLong("condruleid");
	}
	@Override
	public void setCondRuleId(Long condRuleId) {
		dynamicObject.set("condruleid", condRuleId);
	}
	@SimplePropertyAttribute(name = "entitynumber")
	public String getEntityNumber() {
		return dynamicObject.getString("entitynumber");
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set("entitynumber",entityNumber);
	}
	@SimplePropertyAttribute(name = "operation")
	public String getOperation() {
		return dynamicObject.getString("operation");
	}

	@Override
	public void setOperation(String operation) {
		dynamicObject.set("operation",operation);
	}
    @SimplePropertyAttribute(name = "isallownextperson")
	public boolean isAllowNextPerson() {
		// Stored as isallownextperson, the column name used in the managers' select field list.
		return dynamicObject.getBoolean("isallownextperson");
	}

	@Override
	public void setAllowNextPerson(boolean allowNextPerson) {
		dynamicObject.set("isallownextperson",allowNextPerson);
	}

	@Override
	@SimplePropertyAttribute(name = "enable")
	public boolean isEnable() {
		return dynamicObject.getBoolean("enable");
	}

	@Override
	public void setEnable(boolean enable) {
		dynamicObject.set("enable",enable);
	}

	@Override
	@SimplePropertyAttribute(name = "allowstart")
	public boolean isAllowStart() {
		return dynamicObject.getBoolean("allowstart");
	}

	@Override
	public void setAllowStart(boolean allowStart) {
		dynamicObject.set("allowstart",allowStart);
	}

	@Override
	@SimplePropertyAttribute(name = "batchnumber")
	public String getBatchNumber() {
		return dynamicObject.getString("batchnumber");
	}

	@Override
	public void setBatchNumber(String batchNumber) {
		dynamicObject.set("batchnumber",batchNumber);
	}

	@Override
	@SimplePropertyAttribute(name = "batchnumname")
	public String getBatchNumName() {
		return dynamicObject.getString("batchnumname");
	}

	@Override
	public void setBatchNumName(String batchNumName) {
		dynamicObject.set("batchnumname",batchNumName);
	}

	@Override
	@SimplePropertyAttribute(name = "starttype")
	public String getStartType() {
		return dynamicObject.getString("starttype");
	}

	@Override
	public void setStartType(String startType) {
		dynamicObject.set("starttype",startType);
	}

	/**
	 * Read by the event lookup query in ProcessConfigEntityManagerImpl as feventnumber, together
	 * with starttype 'event'.
	 */
	@Override
	@SimplePropertyAttribute(name="eventnumber")
	public String getEventNumber() {
		return dynamicObject.getString("eventnumber");
	}

	@Override
	public void setEventNumber(String eventNumber) {
		dynamicObject.set("eventnumber",eventNumber);
	}

	/**
	 * Holds a process type name; ProcessConfigEntityManagerImpl writes ModelType.AuditFlow.name()
	 * here for configs built from a process definition entity.
	 */
	@Override
	@SimplePropertyAttribute(name="processtype")
	public String getProcessType() {
		return dynamicObject.getString("processtype");
	}

	@Override
	public void setProcessType(String processType) {
		dynamicObject.set("processtype", processType);
	}
}

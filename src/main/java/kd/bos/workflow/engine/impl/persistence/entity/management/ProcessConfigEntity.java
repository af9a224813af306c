/*
 * Declares the accessors of a per-process-definition configuration record: start condition and its
 * rule id, exception settings, target entity and operation, enable and allow flags, and batch,
 * start type, event and process type fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcessConfigEntity extends Entity {

	/**
	 * procDefId links the record to one process definition; the managers look records up by it.
	 */
	Long getProcDefId();
	void setProcDefId(Long procDefId);
	String getExceptionConfig();
	void setExceptionConfig(String exception);
	/**
	 * ProcessConfigEntityImpl ignores a non-null blank condition and keeps the stored value.
	 */
	String getStartCondition();
	void setStartCondition(String condition);
	Long getCondRuleId();
	void setCondRuleId(Long condRuleId);


	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	String getOperation();

	void setOperation(String operation);

	boolean isAllowNextPerson();
	void setAllowNextPerson(boolean allowNextPerson);

	boolean isEnable();

	/**
	 * 设置流程定义是否启用
	 * @param enable 是否启用
	 */
	void setEnable(boolean enable);

	boolean isAllowStart();

	void setAllowStart(boolean allowStart);

	String getBatchNumber();
	void setBatchNumber(String batchNumber);
    String getBatchNumName();
	void setBatchNumName(String batchNumName);
	String getStartType();
	void setStartType(String startType);
	String getEventNumber();
	void setEventNumber(String eventNumber);
	String getProcessType();
	void setProcessType(String processType);
}

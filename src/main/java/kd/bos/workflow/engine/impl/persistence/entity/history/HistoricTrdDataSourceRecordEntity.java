/*
 * Declares a record that ties a business object, identified by entity number and business key, and
 * a process instance to a source type and a JSON detail string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricTrdDataSourceRecordEntity extends Entity {

	public String getEntityNumber();
	
	public void setEntityNumber(String entityNumber);
	
	public String getBusinesskey();
	
	public void setBusinesskey(String businesskey);
	
	public Long getProcessInstanceId();
	
	public void setProcessInstanceId(Long processInstanceId);
	
	public String getSourceType();
	
	public void setSourceType(String sourceType);
	
	public String getSourceDetailsJson();
	
	public void setSourceDetailsJson(String sourceDetailsJson);
	
}

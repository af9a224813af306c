/*
 * Contract for a rule-task relation record. It declares accessors for task, rule, rule type, mark,
 * user, priority, current subject and process instance id, plus attribute-change tracking
 * inherited from AttributeModifyRecordWare.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;

public interface RuleTaskRelationEntity extends Entity, AttributeModifyRecordWare{

	Long getTaskid();
	
	void setTaskid(Long taskid);
	
	Long getRuleid();
	
	void setRuleid(Long ruleid);
	
	String getRuletype();
	
	void setRuletype(String ruletype);
	
	Long getMarkid();
	
	void setMarkid(Long markid);
	
	Long getUserid();
	
	void setUserid(Long userid);

	/**
	 * Priority is read through getPriority_2 but written through setPriority.
	 */
	Integer getPriority_2();

	void setPriority(Integer priority);

	ILocaleString getCurrentSubject();

	void setCurrentSubject(ILocaleString currentSubject);

	Long getProcinstId();

	void setProcinstId(Long procinstId);
}

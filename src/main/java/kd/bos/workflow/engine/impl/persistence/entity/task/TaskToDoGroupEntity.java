package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A to-do group with a number, a localized name and a rule.
 */
public interface TaskToDoGroupEntity extends Entity {

	/**
	 * 分组编号
	 * @return
	 */
	public Long getGroupNumber();
	
	/**
	 * 分组编号
	 * @param groupNumber
	 */
	public void setGroupNumber(Long groupNumber);
	
	/**
	 * 分组名称
	 * @return
	 */
	public ILocaleString getName();
	
	/**
	 * 分组名称
	 * @param name
	 */
	public void setName(ILocaleString name);
	
	/**
	 * 分组规则
	 * @return
	 */
	public String getRule();
	
	/**
	 * 分组规则
	 * @param rule
	 */
	public void setRule(String rule);
}

/*
 * Declares the task-center rule: its owner, name, number and activity state, its condition as an
 * id, an expression and a loadable model, its operations, a type and whether the next task runs
 * automatically. Operations appear twice, as raw entry rows and as TaskCenterOperationMetaEntity
 * objects.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 任务中心规则实体
 */
public interface TaskCenterRuleEntity extends Entity {
	
	/**
	 * 用户id
	 * @return
	 */
	Long getUserid();
	
	void setUserid(Long userid);
	
	/**
	 * 获取规则名称
	 * 
	 * @return
	 */
	@Override
	ILocaleString getName();

	void setName(ILocaleString name);

	/**
	 * 获取规则编号
	 * 
	 * @return
	 */
	String getNumber();

	void setNumber(String number);

	/**
	 * 活动状态
	 * 
	 * @return
	 */
	String getActivitstate();

	void setActivitstate(String activitstate);

	/**
	 * 获取规则操作
	 * 
	 * @return
	 */
	DynamicObjectCollection getEntryentity();

	void setEntryentity(DynamicObjectCollection entryentity);

	/**
	 * 获取规则条件id
	 * 
	 * @return
	 */
	Long getConditionalruleid();

	void setConditionalruleid(Long conditionalruleid);

	/**
	 * Condition expression string, kept beside conditionalruleid.
	 */
	String getExpression();

	void setExpression(String expression);

	/**
	 * 获取条件子规则
	 * 
	 * @return
	 */
	ConditionalRuleEntity getConditionalRuleModel();

	void setConditionalRuleModel(ConditionalRuleEntity conditionalRuleModel);

	/**
	 * 获取规则的操作
	 * 
	 * @return
	 */
	List<TaskCenterOperationMetaEntity> getOperationMetas();

	/**
	 * In TaskCenterRuleEntityImpl this list is built from getEntryentity rows and setting it
	 * rewrites those rows, so both views describe the same operations.
	 */
	void setOperationMetas(List<TaskCenterOperationMetaEntity> operationMetas);
	
	/**
	 * 任务规则类型
	 * @return
	 */
	String getType();
	
	void setType(String type);
	
	/**
	 * 是否自动执行后继任务
	 * @return
	 */
	boolean isAutoExeNextTask();
	
	void setAutoExeNextTask(boolean autoExeNextTask);
}

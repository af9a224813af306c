package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 *	审批节点跳过条件
 */
public interface ISupportSkipCondition {
	
	/**
	 * 	获取跳过条件设置模型
	 * @return	跳过条件设置模型	{@link kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity}
	 */
	ConditionalRuleEntity getSkipCondition();
}

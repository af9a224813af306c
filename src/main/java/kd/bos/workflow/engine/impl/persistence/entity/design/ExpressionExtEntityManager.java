package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * This manages rows of wf_expressionext, which are looked up by their number.
 */
public abstract interface ExpressionExtEntityManager extends EntityManager<ExpressionExtEntity>{
	
	/**
	 * 根据编号查询表达式扩展实体
	 * @param number 编号
	 * @return 表达式扩展实体
	 */
	public abstract ExpressionExtEntity findByNumber(String number);
	
	/**
	 * 检查当前number是否已使用
	 * @param number
	 */
	public abstract boolean hasUsed(String number);
}

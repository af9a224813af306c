/*
 * Declares a generalized conditional rule stored as an entity. It holds an expression with a
 * version and plugin, a localized description and display text, a valid time, a process definition
 * id and a modifier id, and offers a clone that returns another rule.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 泛化条件服务对象
 */
public interface BaseConditionalRuleEntity extends Entity {

	/**
	 * Redeclared with a localized-string return type, so it pairs with the setter below, which
	 * takes the same type.
	 */
	@Override
	ILocaleString getDescription();

	void setDescription(ILocaleString description);

	/**
	 * 取得条件规则的表达式
	 *
	 * @return 条件规则的表达式
	 */
	String getExpression();

	/**
	 * 设置条件规则的表达式
	 *
	 * @param expression 条件规则的表达式
	 */
	void setExpression(String expression);
	
	String getVersion();

	void setVersion(String version);

	String getPlugin();

	void setPlugin(String plugin);

	ILocaleString getShowtext();

	void setShowtext(ILocaleString showtext);

	Date getValidtime();

	void setValidtime(Date validtime);

	Long getProcdefid();

	void setProcdefid(Long procdefid);

	Long getModifierId();

	void setModifierId(Long modifierId);

	/**
	 * The covariant return type lets callers get a rule copy without a cast.
	 */
	BaseConditionalRuleEntity clone();

}

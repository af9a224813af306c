/*
 * Holds a filter attached to a flow connection: the target bill's entity number and its filter
 * condition as JSON text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 连线上的目标单过滤条件：目标单据的实体编码，以及序列化为 JSON 的过滤条件
 */
public class TargetBillsFilterCondition implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String targetEntityNumber;

	private String filterConditionJson;

	@SimplePropertyAttribute
	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	@SimplePropertyAttribute
	public String getFilterConditionJson() {
		return filterConditionJson;
	}

	public void setFilterConditionJson(String filterConditionJson) {
		this.filterConditionJson = filterConditionJson;
	}

	@Override
	public TargetBillsFilterCondition clone() {
		// Builds a new instance and copies both strings instead of calling super.clone, so no
		// CloneNotSupportedException arises. Because strings are immutable, the copy shares
		// nothing mutable.
		TargetBillsFilterCondition condition = new TargetBillsFilterCondition();
		condition.setTargetEntityNumber(targetEntityNumber);
		condition.setFilterConditionJson(filterConditionJson);
		return condition;
	}
}

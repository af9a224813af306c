/*
 * Serializable per-bill card info: the bill object, a view-permission flag and the set of
 * unreadable fields. The no-argument constructor leaves the flag true; the boolean constructor
 * sets it.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 卡片单据信息
 */
public class CardBillInfo implements Serializable {

	private static final long serialVersionUID = -1529960595450180193L;

	/** 单据详情 */
	private DynamicObject bill;

	/** 是否有查看权限 */
	private boolean hasPermission = true;

	/** 不可读字段 */
	private Set<String> canNotReadFields;

	public CardBillInfo() {
	}

	public CardBillInfo(boolean hasPermission) {
		this.hasPermission = hasPermission;
	}

	public DynamicObject getBill() {
		return bill;
	}

	public void setBill(DynamicObject bill) {
		this.bill = bill;
	}

	public boolean isHasPermission() {
		return hasPermission;
	}

	public void setHasPermission(boolean hasPermission) {
		this.hasPermission = hasPermission;
	}

	public Set<String> getCanNotReadFields() {
		return canNotReadFields;
	}

	public void setCanNotReadFields(Set<String> canNotReadFields) {
		this.canNotReadFields = canNotReadFields;
	}

}

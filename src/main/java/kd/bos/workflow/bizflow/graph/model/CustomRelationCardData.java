/*
 * Holds the bills of one custom relation type for the graph, plus a count that the two link checks
 * compare with INITMAXSIZE and SHOWMAXSIZE. The two checks are never true together, because one
 * needs count above 3 and the other count at most 3.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.model.BusinessModelImpl;

public class CustomRelationCardData implements Serializable {

	private static final long serialVersionUID = -997262025157666771L;

	public static final int INITMAXSIZE = 3;// 每个关联关系在图中最多添加INITMAXSIZE个卡片

	public static final int SHOWMAXSIZE = 10;// 每个关联关系卡片显示更多，单据列表中最多展示SHOWMAXSIZE条

	private Long relationTypeId;

	private List<BusinessModelImpl> billInfos = new ArrayList<>();

	/**
	 * Set by callers and read only by showAllLink and showMoreLink.
	 */
	private int count = 0;

	public Long getRelationTypeId() {
		return relationTypeId;
	}

	public void setRelationTypeId(Long relationTypeId) {
		this.relationTypeId = relationTypeId;
	}

	public List<BusinessModelImpl> getBillInfos() {
		return billInfos;
	}

	public void setBillInfos(List<BusinessModelImpl> billInfos) {
		this.billInfos = billInfos;
	}

	/**
	 * Appends a new entry each time, with no duplicate check.
	 */
	public void addBillInfo(String entityNumber, String businessKey) {
		BusinessModelImpl info = new BusinessModelImpl();
		info.setEntityNumber(entityNumber);
		info.setBusinessKey(businessKey);
		billInfos.add(info);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean showAllLink() {
		// For example, count 4 with 11 bills gives true, and count 4 with 10 bills gives false.
		return count > INITMAXSIZE && billInfos.size() > SHOWMAXSIZE;
	}

	public boolean showMoreLink() {
		// For example, count 3 with 4 bills gives true, and count 2 with 3 bills gives false.
		return count <= INITMAXSIZE && billInfos.size() > INITMAXSIZE;
	}

}

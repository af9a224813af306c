/*
 * Groups a node's audit points with a match flag and a title. clone makes a new list filled with
 * AuditPoint.clone of each entry, so each point is a new object, although the points still share
 * their rule entities.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 存放一个节点的审批点及其相关配置
 *
 */
public class AuditPointModel extends BaseElement {

	private static final long serialVersionUID = 459624047765194201L;

	/**
	 * Starts empty, so getAuditPoints returns a non-null list unless setAuditPoints is given null.
	 */
	private List<AuditPoint> auditPoints = new ArrayList<AuditPoint>();
	/** 是否根据条件编辑结果 */
	private boolean auditPointWhenMatch = false;
	/** 审批点标题 */
	private String auditPointTitle;

	public AuditPointModel() {

	}

	public AuditPointModel clone() {
		AuditPointModel clone = new AuditPointModel();
		List<AuditPoint> auditPointsClone = new ArrayList<>();
		// A null or empty list still gives the copy a new empty list, never null.
		if (this.getAuditPoints() != null && !this.getAuditPoints().isEmpty()) {
			for (AuditPoint auditPoint : this.getAuditPoints()) {
				auditPointsClone.add(auditPoint.clone());
			}
		}
		clone.setAuditPoints(auditPointsClone);
		clone.setAuditPointWhenMatch(this.isAuditPointWhenMatch());
		clone.setAuditPointTitle(this.getAuditPointTitle());
		return clone;
	}

	public List<AuditPoint> getAuditPoints() {
		return auditPoints;
	}

	public void setAuditPoints(List<AuditPoint> auditPoints) {
		this.auditPoints = auditPoints;
	}

	public boolean isAuditPointWhenMatch() {
		return auditPointWhenMatch;
	}

	public void setAuditPointWhenMatch(boolean auditPointWhenMatch) {
		this.auditPointWhenMatch = auditPointWhenMatch;
	}

	public String getAuditPointTitle() {
		return auditPointTitle;
	}

	public void setAuditPointTitle(String auditPointTitle) {
		this.auditPointTitle = auditPointTitle;
	}

}

/*
 * Groups a node's audit comments under a match flag. clone makes a new list filled with
 * AuditComment.clone of each entry, so the comments in the copy are separate objects.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**存放一个节点可能的多种decisionType和caption以及其他相关配置*/
public class AuditCommentModel extends BaseElement{

	/**
	 * Starts empty, so getAuditComments returns a non-null list unless setAuditComments is given
	 * null.
	 */
	private List<AuditComment> auditComments = new ArrayList<AuditComment>();
	/**是否根据条件编辑结果*/
	private boolean auditCommentWhenMatch = false;

	public AuditCommentModel() {

	}

	public AuditCommentModel clone(){
		AuditCommentModel clone = new AuditCommentModel();
		List<AuditComment> commentsClone = new ArrayList<AuditComment>();
		// A null or empty list still gives the copy a new empty list, never null.
		if(this.getAuditComments()!=null&&!this.getAuditComments().isEmpty()){
			for(AuditComment comment:this.getAuditComments()){
				commentsClone.add(comment.clone());
			}
		}
		clone.setAuditComments(commentsClone);
		clone.setAuditCommentWhenMatch(this.isAuditCommentWhenMatch());
		return clone;
	}

	public List<AuditComment> getAuditComments() {
		return auditComments;
	}

	public void setAuditComments(List<AuditComment> auditComments) {
		this.auditComments = auditComments;
	}

	public boolean isAuditCommentWhenMatch() {
		return auditCommentWhenMatch;
	}

	public void setAuditCommentWhenMatch(boolean auditCommentWhenMatch) {
		this.auditCommentWhenMatch = auditCommentWhenMatch;
	}

}

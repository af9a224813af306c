/*
 * Holds one audit comment option, made of its text, a default flag, a base-data id and a decision.
 */
package kd.bos.workflow.bpmn.model;

public class AuditComment extends BaseElement{

	private String content;
	private boolean defaudit;
	private Long basedataid;

	private String decision;

	public AuditComment clone(){
		// Every field is a String, boolean or Long, none of which can change, so the copy shares
		// nothing changeable with this comment.
		AuditComment clone = new AuditComment();
		clone.setContent(this.getContent());
		clone.setDefaudit(this.isDefaudit());
		clone.setBasedataid(this.getBasedataid());
		clone.setDecision(decision);
		return clone;
	}


	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isDefaudit() {
		return defaudit;
	}

	public void setDefaudit(boolean defaudit) {
		this.defaudit = defaudit;
	}


	public Long getBasedataid() {
		return basedataid;
	}


	public void setBasedataid(Long basedataid) {
		this.basedataid = basedataid;
	}


	public String getDecision() {
		return decision;
	}


	public void setDecision(String decision) {
		this.decision = decision;
	}
}

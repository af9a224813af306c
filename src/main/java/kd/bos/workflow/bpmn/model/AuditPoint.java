/*
 * Holds one audit point: its type, display name, instruction and error message, two
 * ConditionalRuleEntity rules, and three flags that default to false. clone copies every field,
 * but it passes rule and bizrule across as references rather than new objects.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class AuditPoint extends BaseElement {

	private static final long serialVersionUID = 3713877484713877389L;

	private String type;
	private ConditionalRuleEntity rule;
	private String displayname;
	private String instruction;
	private ConditionalRuleEntity bizrule;
	private String errormessage;
	private boolean needreason;
	private boolean needmark;
	private boolean immediately;

	/**
	 * Strings and booleans cannot change, so those values stay separate. rule and bizrule,
	 * however, end up as the same ConditionalRuleEntity instances in both objects. Editing a rule
	 * through the copy therefore changes the rule in this point as well.
	 */
	public AuditPoint clone() {
		AuditPoint clone = new AuditPoint();
		clone.setType(this.getType());
		clone.setRule(this.getRule());
		clone.setDisplayname(this.getDisplayname());
		clone.setInstruction(this.getInstruction());
		clone.setBizrule(this.getBizrule());
		clone.setErrormessage(this.getErrormessage());
		clone.setNeedreason(this.isNeedreason());
		clone.setNeedmark(this.isNeedmark());
		clone.setImmediately(this.isImmediately());
		return clone;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ConditionalRuleEntity getRule() {
		return rule;
	}

	public void setRule(ConditionalRuleEntity rule) {
		this.rule = rule;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public ConditionalRuleEntity getBizrule() {
		return bizrule;
	}

	public void setBizrule(ConditionalRuleEntity bizrule) {
		this.bizrule = bizrule;
	}

	public String getErrormessage() {
		return errormessage;
	}

	public void setErrormessage(String errormessage) {
		this.errormessage = errormessage;
	}

	public boolean isNeedreason() {
		return needreason;
	}

	public void setNeedreason(boolean needreason) {
		this.needreason = needreason;
	}

	public boolean isNeedmark() {
		return needmark;
	}

	public void setNeedmark(boolean needmark) {
		this.needmark = needmark;
	}

	public boolean isImmediately() {
		return immediately;
	}

	public void setImmediately(boolean immediately) {
		this.immediately = immediately;
	}

}

/*
 * Abstract base that holds a mandatory flag and a signature requirement string; subclasses reuse
 * setValues, which copies inherited state first and then both fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 审批选项的控制强度
 */
public abstract class ControlIntensity extends BaseElement {
	private boolean mandatory;
	private String mandatorySign;// 签名要求

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public String getMandatorySign() {
		return mandatorySign;
	}

	public void setMandatorySign(String mandatorySign) {
		this.mandatorySign = mandatorySign;
	}

	public void setValues(ControlIntensity other) {

		super.setValues(other);

		this.setMandatory(other.isMandatory());
		this.setMandatorySign(other.getMandatorySign());

	}

}

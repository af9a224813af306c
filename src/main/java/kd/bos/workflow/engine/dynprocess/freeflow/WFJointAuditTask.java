package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A joint approval node of a free-flow model: the voting model that decides it.
 */
public class WFJointAuditTask extends WFAuditTask {

	/**
	 * An unchecked string that stays null until set.
	 */
	private String businessModel;

	public String getBusinessModel() {
		return businessModel;
	}

	public void setBusinessModel(String businessModel) {
		this.businessModel = businessModel;
	}

}

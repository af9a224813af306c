package kd.bos.workflow.engine.impl.cmd.task.dto;

import java.io.Serializable;

/**
 * An entity whose approval records a plug-in filters by the viewer's rights, as the configuration lists it.
 */
public class FilterApprovalRecordPluginData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both values are stored as the configuration gives them; this class checks neither.
	 */
	private String entityNumber;
	private String type;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}

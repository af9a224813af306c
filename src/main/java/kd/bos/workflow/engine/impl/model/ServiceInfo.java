package kd.bos.workflow.engine.impl.model;

import java.io.Serializable;

/**
 * The service an automatic node calls, as stored in the node (JSON): its type (an operation ...), the
 * interface, and the bill it works on.
 */
public class ServiceInfo implements Serializable {

	/**
	 * Kept at 1, so instances serialized earlier still deserialize as long as the field changes
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String type;
	private String extItf;
	private String entityNumber;
	/**
	 * Stored as a string beside entityNumber; both refer to the bill the service works on.
	 */
	private String entityId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExtItf() {
		return extItf;
	}

	public void setExtItf(String extItf) {
		this.extItf = extItf;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

}

/*
 * Holds one participant's vote as a plain serializable bean. The four-argument constructor fills
 * every field at once, while the no-argument constructor and the setters let a bean mapper fill it
 * field by field. Instances are gathered into the votes list of JointResultInfo.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;

/**
 * One participant's vote in a joint audit: who, the decision number and type, and the opinion.
 */
public class JointAuditInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, so a vote can have no user (null), unlike a primitive id that would read as 0.
	 */
	private Long userId;
	private String resultNumber;
	private String desicisionType;
	private String message;

	public JointAuditInfo() {
	}

	public JointAuditInfo(Long userId, String resultNumber, String desicisionType, String message) {
		this.userId = userId;
		this.resultNumber = resultNumber;
		this.desicisionType = desicisionType;
		this.message = message;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getResultNumber() {
		return resultNumber;
	}

	public void setResultNumber(String resultNumber) {
		this.resultNumber = resultNumber;
	}

	public String getDesicisionType() {
		return desicisionType;
	}

	public void setDesicisionType(String desicisionType) {
		this.desicisionType = desicisionType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Prints every field, the opinion text included, so logging an instance writes out the
		// message.
		return "JointAuditInfo [userId=" + userId + ", resultNumber=" + resultNumber + ", desicisionType=" + desicisionType + ", message=" + message + "]";
	}

}

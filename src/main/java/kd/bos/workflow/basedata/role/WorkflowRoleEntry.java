package kd.bos.workflow.basedata.role;

import java.io.Serializable;

/**
 * One member line of a workflow role: the organisation, the function type, the user or approval
 * position, and whether sub-organisations are included.
 */
public class WorkflowRoleEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long org;
	private Long functiontype;
	/**
	 * Both the user and the approval position are kept on every line. Which one a line fills is
	 * left to the role type of its role.
	 */
	private Long user;
	private Long approvalPosition;
	/**
	 * Boxed, so null means not given rather than false. Unboxing it unchecked throws a
	 * NullPointerException.
	 */
	private Boolean includadminsub;

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public Long getFunctiontype() {
		return functiontype;
	}

	public void setFunctiontype(Long functiontype) {
		this.functiontype = functiontype;
	}

	public Long getUser() {
		return user;
	}

	public void setUser(Long user) {
		this.user = user;
	}

	public Long getApprovalPosition() {
		return approvalPosition;
	}

	public void setApprovalPosition(Long approvalPosition) {
		this.approvalPosition = approvalPosition;
	}

	public Boolean getIncludadminsub() {
		return includadminsub;
	}

	public void setIncludadminsub(Boolean includadminsub) {
		this.includadminsub = includadminsub;
	}

}

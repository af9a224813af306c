/*
 * Carries one workflow role as a serializable bean of seven fields with plain getters and setters,
 * holding its member lines as WorkflowRoleEntry objects.
 */
package kd.bos.workflow.basedata.role;

import java.io.Serializable;
import java.util.List;

/**
 * A workflow role as the open API hands it in: number, name, organisation, manager, description, the
 * role type (user or approval position) and its member lines.
 */
public class WorkflowRole implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private String name;
	/**
	 * orgUnit and manager are Long ids that stay null until set.
	 */
	private Long orgUnit;
	private Long manager;
	private String description;
	/**
	 * Free text; nothing here checks it against the user or approvalPosition values of the member
	 * lines.
	 */
	private String roleType;
	/**
	 * Not initialised, so getRoleEntry returns null until setRoleEntry runs, and the setter keeps
	 * the caller's list rather than a copy.
	 */
	private List<WorkflowRoleEntry> roleEntry;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getOrgUnit() {
		return orgUnit;
	}

	public void setOrgUnit(Long orgUnit) {
		this.orgUnit = orgUnit;
	}

	public Long getManager() {
		return manager;
	}

	public void setManager(Long manager) {
		this.manager = manager;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRoleType() {
		return roleType;
	}

	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}

	public List<WorkflowRoleEntry> getRoleEntry() {
		return roleEntry;
	}

	public void setRoleEntry(List<WorkflowRoleEntry> roleEntry) {
		this.roleEntry = roleEntry;
	}

}
